package com.weather.Weather.dag;

import java.util.EnumSet;
import java.util.Set;

/**
 * Receives, in one ComboWeatherResponse, every kind of weather data that it asks for.
 */
public abstract class ComboWeatherReceiver {

	private final Set<WeatherType> weatherTypes;

	protected ComboWeatherReceiver(Set<WeatherType> weatherTypes) {
		// Copied, so later changes to the caller's set do not change what is asked for.
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet.
		this.weatherTypes = EnumSet.copyOf(weatherTypes);
	}

	Set<WeatherType> getWeatherTypes() {
		return weatherTypes;
	}

	/** Called once per request, on a worker thread, when every kind has answered. */
	public abstract void onFinished(ComboWeatherResponse response);
}
