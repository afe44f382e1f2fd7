package com.belronor.android.framework.wxdata.geodata.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.map.TwcGeoPoint;

/**
 * Something the map shows at a place; subclasses add their own fields to the parcel after these.
 */
public abstract class GeoObject implements Parcelable {

	protected TwcGeoPoint geoPoint;

	public GeoObject() {
	}

	protected GeoObject(Parcel in) {
		// A flag of 1 means a point follows; the arguments are read left to right, latitude first.
		if (in.readInt() == 1) {
			geoPoint = new TwcGeoPoint(in.readInt(), in.readInt());
		}
	}

	public TwcGeoPoint getGeoPoint() {
		return geoPoint;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Must match the reading constructor's order.
		out.writeInt(geoPoint == null ? 0 : 1);
		if (geoPoint != null) {
			out.writeInt(geoPoint.getLatitudeE6());
			out.writeInt(geoPoint.getLongitudeE6());
		}
	}
}
