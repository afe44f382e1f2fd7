package com.belronor.android.framework.wxdata.geodata.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.map.TwcGeoPoint;
import com.belronor.android.framework.ui.utils.MapRect;

import java.util.ArrayList;

/**
 * An area, or a line, given by its points in order; its bounds are set by whoever computes them.
 */
public class GeoPolygonArea implements Parcelable {

	private final ArrayList<TwcGeoPoint> geoPoints = new ArrayList<TwcGeoPoint>();
	private MapRect bounds;

	public GeoPolygonArea() {
	}

	protected GeoPolygonArea(Parcel in) {
		// The count comes first; a count of zero or less reads no points.
		for (int i = in.readInt(); i > 0; i--) {
			geoPoints.add(new TwcGeoPoint(in.readInt(), in.readInt()));
		}
	}

	/** The live list of points. */
	public ArrayList<TwcGeoPoint> getGeoPoints() {
		return geoPoints;
	}

	public void setBounds(MapRect bounds) {
		this.bounds = bounds;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Bounds are not written, so an unparcelled area has none until set again.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(geoPoints.size());
		for (TwcGeoPoint point : geoPoints) {
			out.writeInt(point.getLatitudeE6());
			out.writeInt(point.getLongitudeE6());
		}
	}
}
