/*
 * Starts from the feature href and fills each Tessera30URLParameters placeholder in turn: the next
 * server index, culture, cipher, layer id, version, first iteration, zoom, x, y and extension.
 * Each setURLParameter call returns a new string that becomes the input to the next call.
 */
package com.belronor.android.framework.wxdata.geodata.controller.tessera.tessera30;

import com.belronor.android.framework.wxdata.geodata.controller.GeoFeature;
import com.belronor.android.framework.wxdata.geodata.controller.tessera.GeoFeatureURLBuilder;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.Tessera30URLParameters;
import com.belronor.android.weather.utils.settings.Tessera;

public class Tessera30GeoFeatureURLBuilder implements GeoFeatureURLBuilder {

	@Override
	public String buildURL(GeoFeature feature, Tessera tesseraConfiguration) {
		String url = feature.getHref();

		url = Tessera30URLParameters.CACHE_MODIFIER.setURLParameter(url,
				String.valueOf(feature.getNextServerIndex()));
		url = Tessera30URLParameters.CULTURE.setURLParameter(url,
				tesseraConfiguration.getCulture());
		url = Tessera30URLParameters.CIPHER.setURLParameter(url,
				feature.getCipher());
		url = Tessera30URLParameters.LAYER_ID.setURLParameter(url,
				String.valueOf(feature.getTesseraFeatureId()));
		url = Tessera30URLParameters.VALID_TIME.setURLParameter(url,
				feature.getVersion());
		// Only the first iteration is used, so an empty iterations array throws
		// ArrayIndexOutOfBoundsException.
		url = Tessera30URLParameters.ITERATION.setURLParameter(url,
				String.valueOf(feature.getIterations()[0]));
		// Zoom, x and y are all fixed at 0 rather than taken from the feature.
		url = Tessera30URLParameters.ZOOM.setURLParameter(url,
				String.valueOf(0));
		url = Tessera30URLParameters.X_COORDINATE.setURLParameter(url,
				String.valueOf(0));
		url = Tessera30URLParameters.Y_COORDINATE.setURLParameter(url,
				String.valueOf(0));
		url = Tessera30URLParameters.EXTENSION.setURLParameter(url,
				feature.getExtension());

		return url;
	}

}
