/*
 * Requests narrative forecast data through WeatherDataConnection, configured with this type's
 * expiration setting, the NF cache id and its marker. It then parses the returned JSON array into
 * a NarrativeForecast. The static request method forwards to one shared instance. parse wraps each
 * array element with NarrativeForecastData.newInstance, in order, and hands the full list to
 * NarrativeForecast, which keeps at most twelve entries.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.data.NarrativeForecastData;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NarrativeForecastConnection extends WeatherDataConnection<NarrativeForecast> {

	private static final int EXPIRATION_IN_MINUTES = 20;
	private static final String CACHE_ID = "NF";
	private static final String MARKER = "NarrativeForecasts";

	/**
	 * Shared instance used by the static request method.
	 */
	private static final NarrativeForecastConnection connection = new NarrativeForecastConnection();

	public NarrativeForecastConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	public static void request(final TwcLocation location, final Receiver<NarrativeForecast> receiver, final Object userData,
			boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}


	@Override
	public NarrativeForecast parse(String json, TwcLocation twcLocation) throws IOException, JSONException {
		// The text must be a top-level JSON array, or JSONException is thrown; a non-object
		// element also throws during the loop.
		JSONArray jsonData = new JSONArray(json);
		List<NarrativeForecastData> data = new ArrayList<NarrativeForecastData>();
		for (int i = 0, n = jsonData.length(); i < n; i++) {
			JSONObject jsonObj = jsonData.getJSONObject(i);
			NarrativeForecastData weatherDataObject = NarrativeForecastData.newInstance(jsonObj);
			data.add(weatherDataObject);
		}
		// Every parsed record is passed on; truncation to COUNT_MAX happens inside
		// NarrativeForecast.
		return new NarrativeForecast(data, twcLocation);
	}
}
