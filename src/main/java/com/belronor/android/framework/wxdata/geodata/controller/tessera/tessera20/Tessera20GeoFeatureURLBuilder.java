/*
 * Uses each feature's href unchanged as its URL; the Tessera configuration argument is ignored.
 */
package com.belronor.android.framework.wxdata.geodata.controller.tessera.tessera20;

import com.belronor.android.framework.wxdata.geodata.controller.GeoFeature;
import com.belronor.android.framework.wxdata.geodata.controller.tessera.GeoFeatureURLBuilder;
import com.belronor.android.weather.utils.settings.Tessera;

class Tessera20GeoFeatureURLBuilder implements GeoFeatureURLBuilder {

	@Override
	public String buildURL(GeoFeature feature, Tessera tesseraConfiguration) {
		return feature.getHref();
	}

}
