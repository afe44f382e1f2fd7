package com.weather.dal.weatherconnections;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weather.dal.DataAccessLayer;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;

/**
 * Fetches every kind of weather data of a location again, records the time in the saved locations
 * (an UPDATED change) and sends the WEATHER_DATA_UPDATE broadcast, so that the screens and widgets
 * show the new data.
 */
public final class Refresh {

    private static final String TAG = "Refresh";

    public static final String WEATHER_DATA_UPDATE = "com.weather.Weather.WEATHER_DATA_UPDATE";
    public static final String WEATHER_DATA_UPDATE_CHANGE = "com.weather.Weather.WEATHER_DATA_UPDATE_CHANGE";

    private static final Refresh INSTANCE = new Refresh();

    private Refresh() {
    }

    public static Refresh get() {
        return INSTANCE;
    }

    /** Refreshes on a worker thread; a kind of data that fails is fetched again at its next request. */
    public void refreshLocation(final TwcLocation location) {
        // Each call starts its own thread, and nothing here keeps two refreshes of one location
        // from running at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (WeatherDataConnection<?> connection : WeatherDataConnection.CONNECTIONS) {
                    try {
                        connection.refresh(location);
                    } catch (Exception e) {
                        Log.w(TAG, "refresh failed for " + location, e);
                    }
                }
                // Runs even when every fetch failed, so each attempt is followed by the UPDATED
                // change and the broadcast.
                SavedLocations.get().setUpdated(location);
                final Context context = DataAccessLayer.getAppContext();
                // The change travels as an Intent extra, so it must stay Serializable.
                context.sendBroadcast(new Intent(WEATHER_DATA_UPDATE).putExtra(WEATHER_DATA_UPDATE_CHANGE, new WeatherDataUpdateChange(location)));
            }
        }, TAG).start();
    }
}
