package com.weather.dal;

import android.content.Context;

/**
 * Holds the application context that the data access layer reads files, resources and the network
 * state through. The application initialises it before anything else runs.
 */
public final class DataAccessLayer {

    private static Context appContext;

    private DataAccessLayer() {
    }

    /** Keeps the application context of the given context. */
    public static void init(Context context) {
        // The application context lives as long as the process, so holding it keeps no activity
        // alive.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until init has run.
        return appContext;
    }
}
