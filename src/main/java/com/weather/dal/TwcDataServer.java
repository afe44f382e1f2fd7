package com.weather.dal;

import android.content.Context;
import android.preference.PreferenceManager;

import com.solveren.Weather.R;
import com.weather.dal.exceptions.DalException;
import com.weather.dal.net.JsonErrorResult;

/**
 * The weather data server: where requests go, the key they carry, and how an error body looks.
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
        if (contents.trim().startsWith("{")) {
            final JsonErrorResult error = JsonErrorResult.newInstance(contents);
            if (error != null && error.getType() != 0) {
                throw new DalException("Server error " + error.getType() + " (" + error.getText() + ") for " + url);
            }
        }
    }
}
