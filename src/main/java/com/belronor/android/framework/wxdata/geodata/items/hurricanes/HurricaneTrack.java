/*
 * Holds a hurricane's track as ordered points and rebuilds it from a parcel.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;

/** The line a hurricane has followed and is forecast to follow. */
public class HurricaneTrack extends GeoPolygonArea {

	public HurricaneTrack() {
	}

	private HurricaneTrack(Parcel in) {
		super(in);
	}

	/**
	 * Reads only the point list through GeoPolygonArea's parcel constructor; bounds are not
	 * parcelled, so a rebuilt track has none.
	 */
	public static final Parcelable.Creator<HurricaneTrack> CREATOR = new Parcelable.Creator<HurricaneTrack>() {
		public HurricaneTrack createFromParcel(Parcel in) {
			return new HurricaneTrack(in);
		}

		public HurricaneTrack[] newArray(int size) {
			return new HurricaneTrack[size];
		}
	};
}
