/*
 * Turns a current-conditions response into a CurrentConditions object on top of the shared
 * WeatherDataConnection base. Callers use the static request method, which forwards to one shared
 * instance. The base class is then expected to hand the raw response text and its location to
 * parse. parse builds a CurrentConditionsData from that text and wraps it, so the date is tied to
 * the location's time zone.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;

import org.json.JSONException;

public class CurrentConditionsConnection extends WeatherDataConnection<CurrentConditions> {
// ------------------------------ FIELDS ------------------------------

	/** How long current conditions data is good for */
	private static final int EXPIRATION_IN_MINUTES = 5;

	private static final String CACHE_ID = "CC"; //$NON-NLS-1$
	private static final String MARKER = "HiradObservation"; //$NON-NLS-1$

	/**
	 * Single shared instance that the static request method always uses, so all requests made
	 * through it share one base-class configuration.
	 */
	private static final CurrentConditionsConnection connection = new CurrentConditionsConnection();

// --------------------------- CONSTRUCTORS ---------------------------

	public CurrentConditionsConnection() {
		// Passes the five-minute expiration, the "CC" id and the marker string to the base class,
		// which is what ties this subclass to its data feed.
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	public static void request(TwcLocation location, Receiver<CurrentConditions> receiver, Object userData, boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}

	@Override
	public CurrentConditions parse(String contents, TwcLocation location) throws IOException, JSONException {
		final CurrentConditionsData data = CurrentConditionsData.newInstance(contents);
		// The location is needed here because CurrentConditions builds its date with the
		// location's time zone.
		return new CurrentConditions(data, location);
	}

}
