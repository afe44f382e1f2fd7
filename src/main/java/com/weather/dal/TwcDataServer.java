package com.weather.dal;

import android.content.Context;
import android.preference.PreferenceManager;

import android.net.Uri;

import com.solveren.Weather.R;
import com.weather.dal.exceptions.DalException;
import com.weather.dal.locations.TwcLocations;
import com.weather.dal.net.JsonErrorResult;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.UnCachedConnection;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The weather data server: where requests go, the key they carry, how an error body looks, and the
 * location look-ups, which answer {"errors":[...],"results":[location, ...]}.
 * The base URL is the string resource twc_data_server_url, which the preference of the same name
 * overrides.
 */
public final class TwcDataServer {

    /** Preference key that overrides the base URL of the data server. */
    public static final String PREF_SERVER_URL = "twc_data_server_url";

    private static final String DS2_KEY = "flagship";

    private TwcDataServer() {
    }

    /** The base URL of the data server, without a trailing slash. */
    public static String getServerUrl() {
        final Context context = DataAccessLayer.getAppContext();
        // The preference, when set, wins over the string resource. Both must omit the trailing
        // slash, since paths start with "/".
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SERVER_URL, context.getString(R.string.twc_data_server_url));
    }

    /** The key put into every data server URL. */
    public static String getDs2Key() {
        return DS2_KEY;
    }

    /**
     * Throws when the body is the server's error document, {"type":code,"text":message} with a
     * non-zero type.
     */
    public static void detectServerError(String contents, String url) throws DalException {
        // Leading whitespace is trimmed first. Only object bodies are checked, so an array body
        // passes untouched.
        if (contents.trim().startsWith("{")) {
            final JsonErrorResult error = JsonErrorResult.newInstance(contents);
            // A body that is not an error document (null) or has type 0 is treated as data.
            if (error != null && error.getType() != 0) {
                throw new DalException("Server error " + error.getType() + " (" + error.getText() + ") for " + url);
            }
        }
    }

    /** The places whose name or postal code matches the query, on the calling thread. */
    public static TwcLocations searchLocations(String query) throws Exception {
        // Uri.encode escapes the query, so "New York" is sent as "New%20York".
        return fetchLocations(getServerUrl() + "/wxdata/search/get.js?where=" + Uri.encode(query) + "&key=" + DS2_KEY);
    }

    /** The place at a position, nearest first, on the calling thread. */
    public static TwcLocations findLocations(double lat, double lng) throws Exception {
        // Locale.US keeps a decimal point whatever the device locale, and %.4f rounds lat 40.71278
        // to "40.7128".
        return fetchLocations(String.format(Locale.US, "%s/wxdata/locations/get.js?lat=%.4f&lng=%.4f&key=%s", getServerUrl(), lat, lng, DS2_KEY));
    }

    private static TwcLocations fetchLocations(String url) throws Exception {
        // Goes past every cache. A body that is not a JSON object throws JSONException.
        return new TwcLocations(new JSONObject(NetRequest.toString(new UnCachedConnection().fetch(url))));
    }
}
