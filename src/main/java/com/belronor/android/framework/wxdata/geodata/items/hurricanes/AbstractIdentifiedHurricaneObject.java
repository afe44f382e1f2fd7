package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

/**
 * A hurricane or one of its positions: the storm's id and name, and a place in degrees (x the
 * longitude, y the latitude).
 */
public abstract class AbstractIdentifiedHurricaneObject extends GeoObject {

	private String id;
	private String name;
	private float geoX;
	private float geoY;

	public AbstractIdentifiedHurricaneObject() {
	}

	protected AbstractIdentifiedHurricaneObject(Parcel in) {
		// The point comes first, then id, name, x and y, in the order writeToParcel writes them.
		super(in);
		id = in.readString();
		name = in.readString();
		geoX = in.readFloat();
		geoY = in.readFloat();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getGeoX() {
		return geoX;
	}

	public float getGeoY() {
		return geoY;
	}

	/**
	 * Longitude first: WSIMapAPI passes lng then lat. These are degrees, unlike the point's
	 * millionths.
	 */
	public void setGeo(float geoX, float geoY) {
		this.geoX = geoX;
		this.geoY = geoY;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(id);
		out.writeString(name);
		out.writeFloat(geoX);
		out.writeFloat(geoY);
	}
}
