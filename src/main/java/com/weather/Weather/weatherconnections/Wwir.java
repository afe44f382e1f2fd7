package com.weather.Weather.weatherconnections;

import com.weather.dal.data.WeatherData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "will it rain" outlook of a location: {"bluntPhrase":String}.
 */
public final class Wwir implements WeatherData {

	private final String bluntPhrase;

	public Wwir(JSONObject jsonObject) throws JSONException {
		// Required: a missing bluntPhrase throws JSONException and no Wwir is built.
		bluntPhrase = jsonObject.getString("bluntPhrase");
	}

	public String getBluntPhrase() {
		return bluntPhrase;
	}
}
