package com.weather.dal.system;

import android.content.Context;
import android.location.LocationManager;

import com.weather.dal.DataAccessLayer;

/**
 * Questions about the device.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /** True when the network or the GPS location provider is turned on. */
    public static boolean lbsIsAvailable() {
        // A missing location service counts as unavailable.
        final LocationManager manager = (LocationManager) DataAccessLayer.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough. Being turned on does not mean a position is known.
        return manager != null && (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }
}
