/*
 * Turns a HiRad response into a HiRadNow object through the shared WeatherDataConnection base. The
 * static request method checks the location first. Only HiRad-capable locations are forwarded to
 * the single shared instance. parse wraps the HiRadNowData built from the raw text, and it does
 * not need the location it is given.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.data.HiRadNowData;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;

import org.json.JSONException;

public class HiRadNowConnection extends WeatherDataConnection<HiRadNow> {
// ------------------------------ FIELDS ------------------------------

	private static final int EXPIRATION_IN_MINUTES = 5;
	private static final String CACHE_ID = "HIRADNOW"; //$NON-NLS-1$
	private static final String MARKER = "NowHirad"; //$NON-NLS-1$

	/**
	 * Shared instance used by request for every capable location.
	 */
	private static final HiRadNowConnection connection = new HiRadNowConnection();

// --------------------------- CONSTRUCTORS ---------------------------

	public HiRadNowConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	public static void request(TwcLocation location, Receiver<HiRadNow> receiver, Object userData, boolean forceRequest) {
		// A location without HiRad capability never reaches requestData. Instead the receiver's
		// onError is called right away with an IllegalStateException and the caller's userData.
		if ( location.isHiRadCapable() ){
			connection.requestData(location, receiver, userData, forceRequest);
		} else {
			receiver.onError(new IllegalStateException("The requested data is invalid"), userData);
		}
	}

	@Override
	public HiRadNow parse(String contents, TwcLocation location) throws IOException, JSONException {
		HiRadNowData dataObject = HiRadNowData.newInstance(contents);
		// The location argument is ignored, since HiRadNow is built from the data alone.
		return new HiRadNow(dataObject);
	}

}
