/*
 * Holds each day's sunrise and sunset from the JSON array as pairs of milliseconds, and formats
 * them as HTML times in the place's time zone.
 */
package com.weather.Weather.weatherconnections;

import com.google.common.base.Preconditions;
import com.weather.dal.data.WeatherData;
import com.weather.dal.locations.TwcLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sunrise and sunset of the coming days, day 0 being today:
 * [{"sunrise":epochSeconds,"sunset":epochSeconds}, ...].
 */
public final class SunriseSunset implements WeatherData {

	/** The hour and minute, with a small am/pm marker, as HTML. */
	private static final String TIME_FORMAT = "h:mm'<small>'a'</small>'";

	/**
	 * Indexed by day; each pair is {sunrise, sunset} in milliseconds.
	 */
	private final List<long[]> days = new ArrayList<long[]>();
	private final SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);

	public SunriseSunset(JSONArray jsonData, TwcLocation location) throws JSONException {
		for (int i = 0, n = jsonData.length(); i < n; i++) {
			JSONObject day = jsonData.getJSONObject(i);
			// Seconds are multiplied by 1000. A missing key makes getLong throw, so no object is
			// built.
			days.add(new long[] { day.getLong("sunrise") * 1000, day.getLong("sunset") * 1000 });
		}
		// Times are shown in the place's zone, not the device's.
		format.setTimeZone(location.getTimeZone());
	}

	public long getSunriseMs(int day) {
		// A day below 0, or at or past the number of days, throws IndexOutOfBoundsException.
		Preconditions.checkElementIndex(day, days.size(), "getSunriseMs");
		return days.get(day)[0];
	}

	public long getSunsetMs(int day) {
		Preconditions.checkElementIndex(day, days.size(), "getSunsetMs");
		return days.get(day)[1];
	}

	public String getSunriseFormatted(int day) {
		// SimpleDateFormat keeps state while it formats, so the shared instance is locked.
		synchronized (format) {
			return format.format(getSunriseMs(day));
		}
	}

	public String getSunsetFormatted(int day) {
		synchronized (format) {
			return format.format(getSunsetMs(day));
		}
	}
}
