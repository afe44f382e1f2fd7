/*
 * Fetches hourly forecast JSON through the shared WeatherDataConnection machinery and builds an
 * HourlyForecast from it. Callers use the static request method, which forwards to a single shared
 * instance configured with this type's expiration, cache id and marker. The parse override reads a
 * JSON array of objects, turns each object into an HourlyForecastData record in array order, and
 * hands the whole list to HourlyForecast, which applies its own cap.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.data.HourlyForecastData;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HourlyForecastConnection extends WeatherDataConnection<HourlyForecast> {

	private static final int EXPIRATION_IN_MINUTES = 20;
	private static final String CACHE_ID = "HF";
	private static final String MARKER = "HourlyForecasts";

	/**
	 * Single instance behind the static request method, so every caller goes through the same
	 * configured connection.
	 */
	private static final HourlyForecastConnection connection = new HourlyForecastConnection();

	public HourlyForecastConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	public static void request(final TwcLocation location, final Receiver<HourlyForecast> receiver, final Object userData,
			boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}

	@Override
	public HourlyForecast parse(String json, TwcLocation twcLocation) throws IOException, JSONException {
		// The response must be a top-level JSON array; otherwise the org.json constructor throws
		// JSONException.
		JSONArray jsonData = new JSONArray(json);
		List<HourlyForecastData> data = new ArrayList<HourlyForecastData>();
		for (int i = 0, n = jsonData.length(); i < n; i++) {
			// Throws JSONException if an element is not an object, which aborts the whole parse.
			JSONObject jsonObj = jsonData.getJSONObject(i);
			HourlyForecastData weatherDataObject = HourlyForecastData.newInstance(jsonObj);
			data.add(weatherDataObject);
		}
		return new HourlyForecast(data, twcLocation);
	}

}
