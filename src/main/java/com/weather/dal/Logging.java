package com.weather.dal;

import android.util.Log;

/**
 * Log switches of the data access layer, on when the "DAL" tag is loggable at debug level.
 */
public final class Logging {

    /**
     * Read once, when the class loads. Changing the DAL log level later takes effect only in a new
     * process.
     */
    public static final boolean LOG_ALL = Log.isLoggable("DAL", Log.DEBUG);

    public static final boolean LOG_FILE_CACHE = LOG_ALL;

    private Logging() {
    }
}
