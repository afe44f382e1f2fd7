/*
 * Fetches the "will it rain" outlook for a location through the WeatherDataConnection base and
 * parses the reply into Wwir, using one shared instance that the static request method calls.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WwirConnection extends WeatherDataConnection<Wwir> {

	private static final int EXPIRATION_IN_MINUTES = 20;
	private static final String CACHE_ID = "WWIR";
	private static final String MARKER = "Wwir";

	/**
	 * The single instance behind request, so every caller goes through the same connection object.
	 */
	private static final WwirConnection connection = new WwirConnection();

	public WwirConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	public static void request(TwcLocation location, Receiver<Wwir> receiver, Object userData, boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}

	@Override
	public Wwir parse(String json, TwcLocation location) throws IOException, JSONException {
		// The body must be a JSON object with a bluntPhrase string; otherwise JSONException is
		// thrown.
		return new Wwir(new JSONObject(json));
	}
}
