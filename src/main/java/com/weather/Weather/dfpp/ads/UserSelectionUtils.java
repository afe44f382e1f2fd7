package com.weather.Weather.dfpp.ads;

import android.content.Context;

import com.weather.Weather.util.FlagshipApplication;

/**
 * Whether the configs, ads and beacons of the production or the test servers are used; production
 * unless the hidden settings switch chose test.
 */
public final class UserSelectionUtils {
	private static final String PREFS = "userselection";
	private static final String SERVER_TYPE = "serverType";

	private UserSelectionUtils() {
	}

	/** The chosen server; the context may be null, the application's is used then. */
	public static TwcCfgObject.ServerType getServerType(Context context) {
		final Context c = context == null ? FlagshipApplication.getRootContext() : context;
		// valueOf throws for a stored string that is not a ServerType name, so only enum names may
		// be stored under this key.
		return TwcCfgObject.ServerType.valueOf(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString(SERVER_TYPE, TwcCfgObject.ServerType.SERVER_PRODUCTION.name()));
	}

	public static void setServerType(Context context, TwcCfgObject.ServerType serverType) {
		// Unlike getServerType, this method needs a non-null context.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(SERVER_TYPE, serverType.name()).commit();
	}
}
