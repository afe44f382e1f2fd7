package com.weather.Weather.dfpp.ads;

import android.content.Context;

import com.weather.dal.cache.SimpleKey;

/**
 * The key of one config object: the context it is loaded with, its type and its server.
 */
final class CompositeTypeKey extends SimpleKey {

	CompositeTypeKey(Context context, TwcCfgObject.ConfigType configType, TwcCfgObject.ServerType serverType) {
		// The getters read the parts back by position, so the arguments must stay in this order:
		// context, config type, server type.
		super(context, configType, serverType);
	}

	Context getContext() {
		return (Context) get(0);
	}

	TwcCfgObject.ConfigType getConfigType() {
		return (TwcCfgObject.ConfigType) get(1);
	}

	TwcCfgObject.ServerType getServerType() {
		return (TwcCfgObject.ServerType) get(2);
	}
}
