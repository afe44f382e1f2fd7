package com.weather.dal.weatherconnections;

import com.weather.dal.locations.TwcLocation;

import java.io.Serializable;

/**
 * Tells that a location's weather data was fetched again; sent as the extra
 * "com.weather.Weather.WEATHER_DATA_UPDATE_CHANGE" of the WEATHER_DATA_UPDATE broadcast.
 */
public final class WeatherDataUpdateChange implements Serializable {

    /**
     * Kept fixed so that a serialized change still reads back after the class is edited.
     */
    private static final long serialVersionUID = -6033934306542402712L;

    /**
     * Must be serializable itself for the broadcast extra to be written.
     */
    private final TwcLocation location;

    public WeatherDataUpdateChange(TwcLocation location) {
        this.location = location;
    }

    public TwcLocation getLocation() {
        return location;
    }
}
