/*
 * Describes a hurricane forecast cone as a map polygon area, and adds a display color and a
 * reference time string to the superclass data. The Parcel constructor reads refTime and then
 * color after the superclass fields, in the order writeToParcel writes them, so the two methods
 * must change in step.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;

public class HurricaneForecastCone extends GeoPolygonArea {

	private int color;
	private String refTime;

	public HurricaneForecastCone() {
	}

	public String getRefTime() {
		return refTime;
	}

	public void setRefTime(String refTime) {
		this.refTime = refTime;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/*******************************************************************************************
	 * Parcelable implementation
	 *******************************************************************************************/

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		// refTime may be null, because writeString and readString carry null across a Parcel.
		out.writeString(refTime);
		out.writeInt(color);
	}

	public static final Parcelable.Creator<HurricaneForecastCone> CREATOR = new Parcelable.Creator<HurricaneForecastCone>() {
		public HurricaneForecastCone createFromParcel(Parcel in) {
			return new HurricaneForecastCone(in);
		}

		public HurricaneForecastCone[] newArray(int size) {
			return new HurricaneForecastCone[size];
		}
	};

	private HurricaneForecastCone(Parcel in) {
		super(in);
		refTime = in.readString();
		color = in.readInt();
	}

}
