package com.weather.Weather.weatherconnections;

import com.google.common.base.Joiner;
import com.weather.dal.data.WeatherData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The severe weather alerts in force at a location, most severe first:
 * [{"textId":int,"severity":int,"headline":String,"text":String}, ...]. Severity 1 is the most
 * severe; the text id names one alert text, so that it is announced once.
 */
public final class WeatherAlerts implements WeatherData {

	/** Parts of the red alert line. */
	private static final String SEPARATOR = "  -  ";

	private final List<Alert> alerts = new ArrayList<Alert>();

	public WeatherAlerts(JSONArray jsonData) throws JSONException {
		for (int i = 0, n = jsonData.length(); i < n; i++) {
			// A non-object element throws JSONException, and then no alert of the array is kept.
			alerts.add(new Alert(jsonData.getJSONObject(i)));
		}
		Collections.sort(alerts, new Comparator<Alert>() {
			@Override
			public int compare(Alert a, Alert b) {
				// Ascending severity, so severity 1 comes first. Collections.sort is stable, so
				// alerts of equal severity keep the feed's order.
				return a.severity - b.severity;
			}
		});
	}

	public int size() {
		return alerts.size();
	}

	/** The severity of the most severe alert, or Integer.MAX_VALUE when there is none. */
	public int getLowestSeverity() {
		// MAX_VALUE ranks "no alert" below every real severity, so comparisons against it need no
		// empty check.
		return alerts.isEmpty() ? Integer.MAX_VALUE : getSeverity(0);
	}

	public int getSeverity(int index) {
		return alerts.get(index).severity;
	}

	public int getTextId(int index) {
		return alerts.get(index).textId;
	}

	public List<Integer> getTextIdList() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < alerts.size(); i++) {
			list.add(getTextId(i));
		}
		return list;
	}

	public List<String> getHeadlineList() {
		List<String> list = new ArrayList<String>();
		for (Alert alert : alerts) {
			list.add(alert.headline);
		}
		return list;
	}

	/** The full text of the alert. */
	public String getText(int index) {
		return alerts.get(index).text;
	}

	/** The headlines on one line, most severe first; empty when there is no alert. */
	public String getRedAlertString() {
		// For example, headlines "Flood Warning" and "Wind Advisory" give "Flood Warning  -  Wind
		// Advisory".
		return Joiner.on(SEPARATOR).join(getHeadlineList());
	}

	private static final class Alert {
		final int textId;
		final int severity;
		final String headline;
		final String text;

		Alert(JSONObject jsonObject) throws JSONException {
			textId = jsonObject.getInt("textId");
			severity = jsonObject.getInt("severity");
			headline = jsonObject.getString("headline");
			// textId, severity and headline are required. A missing text becomes the empty string.
			text = jsonObject.optString("text");
		}
	}
}
