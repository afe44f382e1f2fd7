/*
 * Thin static wrappers that log a message with a throwable's stack trace through Android's Log, at
 * warning or error level.
 */
package com.weather.dal.util;

import android.util.Log;

/**
 * Logs caught exceptions.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static void logExceptionWarning(String tag, String message, Throwable thrown) {
        Log.w(tag, message, thrown);
    }

    public static void logExceptionError(String tag, String message, Throwable thrown) {
        Log.e(tag, message, thrown);
    }
}
