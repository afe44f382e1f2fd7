/*
 * Refetches the geo feature list when the server connector reports that Tessera30 data needs
 * updating, or when no features are held. It keeps no token and uses the Tessera30 URL builder.
 */
package com.belronor.android.framework.wxdata.geodata.controller.tessera.tessera30;

import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.GeoFeatureHolder;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.Tessera30OverlayDataHolder;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

public class Tessera30GeoFeatureHolder extends GeoFeatureHolder {

	public Tessera30GeoFeatureHolder(MapDataSettings settings,
			 Tessera30OverlayDataHolder overlayDataHolder) {
		super(settings, overlayDataHolder);
	}

	/**
	 * No pre-fetch state is kept, because the refresh decision relies on the connector flag alone.
	 */
	@Override
	protected void onPreGetFeaturesFromServer() throws ConnectionException {
		// do nothing
	}

	@Override
	protected boolean isFeaturesUpdateNeeded() {
		return WSIServerConnector.getConnector().isTessera30DataUpdateNeeded()
				|| features.isEmpty();
	}

	@Override
	protected Tessera30GeoFeatureURLBuilder createGeoFeatureURLBuilder() {
		return new Tessera30GeoFeatureURLBuilder();
	}

}
