/*
 * Gathers each kind's result or error, sent from several answering threads, into two maps keyed by
 * WeatherType. Every access to the maps is synchronized on the response, so readers see what the
 * parts have filed.
 */
package com.weather.Weather.dag;

import com.weather.dal.data.WeatherData;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * The results and errors of one ComboWeatherConnection request, by kind of data.
 */
public final class ComboWeatherResponse {

	/**
	 * EnumMap iterates in declaration order, which getFirstError relies on.
	 */
	private final Map<WeatherType, WeatherData> responses = new EnumMap<WeatherType, WeatherData>(WeatherType.class);
	private final Map<WeatherType, Throwable> errors = new EnumMap<WeatherType, Throwable>(WeatherType.class);
	private final Object userData;

	ComboWeatherResponse(Object userData) {
		this.userData = userData;
	}

	synchronized void putResponse(WeatherType type, WeatherData data) {
		responses.put(type, data);
	}

	synchronized void putError(WeatherType type, Throwable error) {
		errors.put(type, error);
	}

	public synchronized boolean hasErrors() {
		return !errors.isEmpty();
	}

	/** The error of the first kind, in WeatherType order, that failed; null when none did. */
	@CheckForNull
	public synchronized Throwable getFirstError() {
		// For example, if Pollen and HourlyForecast both failed, HourlyForecast's error is
		// returned because it is declared first.
		return errors.isEmpty() ? null : errors.values().iterator().next();
	}

	public synchronized boolean hasResponse(WeatherType type) {
		return responses.containsKey(type);
	}

	@CheckForNull
	public synchronized WeatherData getResponse(WeatherType type) {
		return responses.get(type);
	}

	@CheckForNull
	public synchronized Throwable getError(WeatherType type) {
		return errors.get(type);
	}

	/**
	 * Not synchronized, because userData is final and set in the constructor.
	 */
	public Object getUserData() {
		return userData;
	}
}
