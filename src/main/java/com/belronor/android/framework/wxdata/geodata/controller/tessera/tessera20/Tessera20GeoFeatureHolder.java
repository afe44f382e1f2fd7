/*
 * Decides when the geo feature list must be refetched by tracking the server connector's token.
 * The token is recorded just before each fetch. A later differing or unavailable token, or an
 * empty feature list, triggers a refresh. URLs come from the feature href alone.
 */
package com.belronor.android.framework.wxdata.geodata.controller.tessera.tessera20;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.GeoFeatureHolder;
import com.belronor.android.framework.wxdata.utils.tessera.tessera20.Tessera20OverlayDataHolder;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

public class Tessera20GeoFeatureHolder extends GeoFeatureHolder {

	/**
	 * Null until the first fetch, so the first check always asks for an update.
	 */
	private String lastUsedToken;

	public Tessera20GeoFeatureHolder(MapDataSettings settings,
			Tessera20OverlayDataHolder overlayDataHolder) {
		super(settings, overlayDataHolder);
	}

	@Override
	protected void onPreGetFeaturesFromServer() throws ConnectionException {
		lastUsedToken = WSIServerConnector.getConnector().getToken(settings);
	}

	@Override
	protected boolean isFeaturesUpdateNeeded() {
		String currentToken = null;

		// A failed token lookup leaves currentToken null, which forces an update rather than
		// reusing a possibly stale list.
		try {
			currentToken = WSIServerConnector.getConnector().getToken(settings);
		} catch (ConnectionException e) {
			if (ConfigInfo.DEBUG) {
				Log.d(TAG, "updateFeaturesIfNecessary: unable to get current token", e);
			}
		}

		return currentToken == null
				|| !currentToken.equals(lastUsedToken)
				|| features.isEmpty();
	}

	@Override
	protected Tessera20GeoFeatureURLBuilder createGeoFeatureURLBuilder() {
		return new Tessera20GeoFeatureURLBuilder();
	}

}
