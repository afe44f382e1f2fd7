/*
 * Turns a daily-forecast response into a DailyForecast through the shared WeatherDataConnection
 * base. The static request method forwards to one shared instance, and parse is the conversion
 * step the base class is expected to call. The response body must be a JSON array of per-day
 * objects. Each object becomes a DailyForecastData in array order, and the list is handed to
 * DailyForecast together with the location.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.data.DailyForecastData;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyForecastConnection extends WeatherDataConnection<DailyForecast> {

	/** How long daily forecasts are good for in minutes */
	private static final int EXPIRATION_IN_MINUTES = 20;

	private static final String CACHE_ID = "DF"; //$NON-NLS-1$
	private static final String MARKER = "DailyForecasts"; //$NON-NLS-1$

	/**
	 * Shared instance behind every call to the static request method.
	 */
	private static final DailyForecastConnection connection = new DailyForecastConnection();

	public DailyForecastConnection() {
		// Registers the twenty-minute expiration, the "DF" id and the marker with the base class.
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	public static void request(TwcLocation location, Receiver<DailyForecast> receiver, Object userData, boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}

	@Override
	public DailyForecast parse(String contents, TwcLocation location) throws IOException, JSONException {
		// Throws JSONException when the text is not a JSON array.
		JSONArray array = new JSONArray(contents);

		List<DailyForecastData> data = new ArrayList<DailyForecastData>();
		for (int i = 0, n = array.length(); i < n; ++i) {
			// Each element must itself be a JSON object, or getJSONObject throws JSONException.
			JSONObject obj = array.getJSONObject(i);
			DailyForecastData weatherDataObject = DailyForecastData.newInstance(obj);
			data.add(weatherDataObject);
		}

		// An empty array reaches DailyForecast with no items, and its constructor then throws
		// IndexOutOfBoundsException.
		DailyForecast ret = new DailyForecast(data, location);
		return ret;
	}

}
