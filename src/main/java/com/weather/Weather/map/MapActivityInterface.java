/*
 * Declares one accessor through which implementers expose a WSIMapAPI instance.
 */
package com.weather.Weather.map;

import com.belronor.android.weather.utils.settings.WSIMapAPI;

public interface MapActivityInterface {
    WSIMapAPI getMapAPI();
}
