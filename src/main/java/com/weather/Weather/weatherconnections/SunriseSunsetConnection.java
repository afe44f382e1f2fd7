/*
 * Fetches sunrise and sunset data for a place through one static weather data connection, and
 * parses each reply into a SunriseSunset.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public final class SunriseSunsetConnection extends WeatherDataConnection<SunriseSunset> {

	/**
	 * Passed with the cache id and the marker to the base connection.
	 */
	private static final int EXPIRATION_IN_MINUTES = 60;
	private static final String CACHE_ID = "SS";
	private static final String MARKER = "SunriseSunset";

	private static final SunriseSunsetConnection connection = new SunriseSunsetConnection();

	public SunriseSunsetConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	/**
	 * Every request goes through the one static instance, with the force flag passed on.
	 */
	public static void request(TwcLocation location, Receiver<SunriseSunset> receiver, Object userData, boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}

	@Override
	public SunriseSunset parse(String json, TwcLocation location) throws IOException, JSONException {
		// The whole reply must be a JSON array, or JSONException is thrown.
		return new SunriseSunset(new JSONArray(json), location);
	}
}
