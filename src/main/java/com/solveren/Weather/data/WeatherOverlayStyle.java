package com.solveren.Weather.data;

/**
 * The weather layers of the map. Their names are kept in the preferences.
 */
public enum WeatherOverlayStyle {
	Radar, Sat, SatRad, EuroRad, Traffic, None, Temp, Rain, Snow, WindSpeed, FeelsLike, UV
}
