/*
 * Gives every caller one shared Prefs object for the legacy preferences file, read and written
 * through the OldKeys constants.
 */
package com.weather.Weather.startup;

import com.weather.Weather.prefs.Prefs;

/**
 * Access to the legacy shared preferences file.
 */
public class OldPrefs {
    private OldPrefs() {
    }

    public static Prefs<OldKeys> get() {
        return INSTANCE;
    }

    private static final String FILE_NAME = "TWC_PREFS";
    /**
     * Built once when the class loads; get() returns this same object every time.
     */
    private static final Prefs<OldKeys> INSTANCE = new Prefs<>(FILE_NAME);

    public enum OldKeys {
        MAPS_LAYER,
        MAPS_POINTS,
        MAPS_MODE,
        UNITS,
        HEADER,
        POLLEN_NOTIFICATION,
        POLLEN_TONE,
        SEVERE_TONE,
        SEVERE_VIBRATE,
        POLLEN_VIBRATE,
        USE_LBS
    }
}
