/*
 * Holds one alert with its type, subtype, text and polygon, all fixed at construction; WSIMapAPI
 * builds one for each item of the alerts array.
 */
package com.belronor.android.framework.wxdata.geodata.items.ww;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;

/** A weather alert over an area: its type, subtype, text and polygon. */
public class WatchWarningBox extends GeoObject {

	private final String type;
	private final String subType;
	private final String desc;
	private final GeoPolygonArea polygon;

	/**
	 * Sets no inherited point, so getGeoPoint returns null and the position comes only from the
	 * polygon.
	 */
	public WatchWarningBox(String type, String subType, String desc, GeoPolygonArea polygon) {
		this.type = type;
		this.subType = subType;
		this.desc = desc;
		this.polygon = polygon;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public String getDesc() {
		return desc;
	}

	public GeoPolygonArea getPolygon() {
		return polygon;
	}
}
