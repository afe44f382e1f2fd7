package com.weather.dal.data;

/**
 * Marks the parsed results of the weather data connections.
 */
public interface WeatherData {
}
