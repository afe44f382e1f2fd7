/*
 * Turns a geo feature plus Tessera configuration into its request URL; Tessera20 and Tessera30
 * implementations follow.
 */
package com.belronor.android.framework.wxdata.geodata.controller.tessera;

import com.belronor.android.framework.wxdata.geodata.controller.GeoFeature;
import com.belronor.android.weather.utils.settings.Tessera;

public interface GeoFeatureURLBuilder {

	String buildURL(GeoFeature feature, Tessera tesseraConfiguration);

}
