/*
 * Requests pollen data through WeatherDataConnection, configured with this type's expiration
 * setting, the POLLEN cache id and its marker. It then parses the JSON array response into a
 * Pollen. The static request method delegates to one shared instance. parse converts each element
 * with PollenData.newInstance and keeps array order, which matters because Pollen samples records
 * by index.
 */
package com.weather.Weather.weatherconnections;

import com.weather.dal.data.PollenData;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.weatherconnections.WeatherDataConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PollenConnection extends WeatherDataConnection<Pollen> {

	private static final int EXPIRATION_IN_MINUTES = 60;
	private static final String CACHE_ID = "POLLEN";
	private static final String MARKER = "Pollen";

	private static final PollenConnection connection = new PollenConnection();

	public PollenConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
		
	}


	public static void request(final TwcLocation location, final Receiver<Pollen> receiver, final Object userData, boolean forceRequest) {
		connection.requestData(location, receiver, userData, forceRequest);
	}

	@Override
	public Pollen parse(String json, TwcLocation twcLocation) throws IOException, JSONException {
		List<PollenData> data = new ArrayList<PollenData>();
		// The text must be a top-level JSON array, or JSONException is thrown; a non-object
		// element also throws inside the loop.
		JSONArray jsonData = new JSONArray(json);
		for(int i = 0, n = jsonData.length(); i < n; i++){
			JSONObject jsonObj = jsonData.getJSONObject(i);
			PollenData pollenDataObject = PollenData.newInstance(jsonObj);
			data.add(pollenDataObject);
		}
		// Every record is passed on, and Pollen keeps only every fourth one, so the order built
		// here decides which records are sampled.
		return new Pollen(data, twcLocation);
	}
	
	
}
