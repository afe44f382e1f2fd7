package com.weather.dal.util;

import java.util.Locale;

/**
 * Questions about the device's settings.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** True when the locale, such as "en_US", is the device's. */
    public static boolean checkLocale(String locale) {
        // Case is ignored, so "EN_us" matches. "en-US" does not, because Locale.toString uses
        // underscores.
        return Locale.getDefault().toString().equalsIgnoreCase(locale);
    }
}
