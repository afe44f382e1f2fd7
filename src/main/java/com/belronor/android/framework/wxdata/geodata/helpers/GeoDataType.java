package com.belronor.android.framework.wxdata.geodata.helpers;

/** The kinds of geo data a map can show. */
public enum GeoDataType {
    /**
     * WSIMapAPI fetches only WEATHER_ALERT, STORM_CELL and HURRICANE, in that order.
     */
    EARTHQUAKE, STORM_CELL, HURRICANE, TRAFFIC_INCIDENT, WEATHER_ALERT
}
