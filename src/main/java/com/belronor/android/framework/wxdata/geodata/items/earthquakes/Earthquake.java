package com.belronor.android.framework.wxdata.geodata.items.earthquakes;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

/** An earthquake at a place. */
public class Earthquake extends GeoObject {
}
