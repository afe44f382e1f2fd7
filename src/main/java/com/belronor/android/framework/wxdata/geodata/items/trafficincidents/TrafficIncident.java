package com.belronor.android.framework.wxdata.geodata.items.trafficincidents;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

/** A traffic incident at a place. */
public class TrafficIncident extends GeoObject {
}
