/*
 * Fetches the severe weather alerts for a location through the WeatherDataConnection base and
 * parses the reply into WeatherAlerts, using one shared instance that the static request method
 * calls.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public final class WeatherAlertsConnection extends WeatherDataConnection<WeatherAlerts> {

	private static final int EXPIRATION_IN_MINUTES = 5;
	private static final String CACHE_ID = "ALERTS";
	private static final String MARKER = "WeatherAlerts";

	/**
	 * The single instance behind request, so every caller goes through the same connection object.
	 */
	private static final WeatherAlertsConnection connection = new WeatherAlertsConnection();

	public WeatherAlertsConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	public static void request(TwcLocation location, Receiver<WeatherAlerts> receiver, Object userData, boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}

	@Override
	public WeatherAlerts parse(String json, TwcLocation location) throws IOException, JSONException {
		// The body must be a JSON array, which WeatherAlerts sorts most severe first; any other
		// text makes the JSONArray constructor throw JSONException.
		return new WeatherAlerts(new JSONArray(json));
	}
}
