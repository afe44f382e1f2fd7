/*
 * Keeps up to MAXIMUM_SIZE (6) TwcCfgObject values in memory, keyed by application context, config
 * kind and server type, passing EXPIRATION_IN_MINUTES (720) to MemCache; six matches the three
 * kinds times two server types. On a miss the loader reads the stored body and date from the
 * pair's preferences, falls back to the bundled raw resource with date 0, starts a download when
 * the date is 0 or more than 12 hours old, and then parses whatever it already has. A download
 * therefore never changes the object returned by the load that started it; its result is seen only
 * when the key is loaded again.
 */
package com.weather.Weather.dfpp.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.common.cache.CacheLoader;
import com.weather.Weather.dfpp.ads.TwcCfgObject.ConfigType;
import com.weather.Weather.dfpp.ads.TwcCfgObject.ServerType;
import com.weather.dal.cache.BaseCache;
import com.weather.dal.cache.MemCache;
import com.weather.dal.util.ExceptionUtil;

import java.util.EnumSet;

import javax.annotation.CheckForNull;

final class TwcCfgObjectCache extends MemCache<CompositeTypeKey, TwcCfgObject> {
	private static final String TAG = TwcCfgObjectCache.class.getSimpleName();
	private static final boolean LOG_CONFIG_FILES = TwcCfgManager.LOG_CONFIG_FILES;

	private static final int MAXIMUM_SIZE = 6;
	private static final int EXPIRATION_IN_MINUTES = 720;

	TwcCfgObjectCache() {
		super(new CacheLoader<CompositeTypeKey, TwcCfgObject>() {
			@Override
			public TwcCfgObject load(final CompositeTypeKey key) {
				String cfgFileContent;
				long updateDateInMs;
				if (LOG_CONFIG_FILES) {
					Log.d(TAG, "cfg- load- cache miss for key=" + key + ", ct=" + key.getConfigType() + ", st=" + key.getServerType());
				}
				final SharedPreferences prefs = TwcCfgManager.getConfigPrefs(key.getContext(), key.getConfigType(), key.getServerType());
				cfgFileContent = prefs.getString(TwcCfgManager.PREF_KEY_BODY, "");
				updateDateInMs = prefs.getLong(TwcCfgManager.PREF_KEY_UPDATE_DATE, 0L);

				if (TextUtils.isEmpty(cfgFileContent)) {
					// Shared prefs file is empty; get the cfg content from the bundled raw file.
					cfgFileContent = TwcCfgManager.getConfigRawFileContent(key.getContext(), key.getConfigType(), key.getServerType());
					// Setting the date to 0 ensures the check below always starts a download when
					// the bundled fallback is being used.
					updateDateInMs = 0L;
					if (LOG_CONFIG_FILES) {
						Log.d(TAG, "cfg- load- document from raw resource");
					}
				}
				// A date of 0 always starts a fetch. Otherwise, with a body stored at time T, a
				// load at T+13h finds T+12h earlier than now and fetches, while a load at T+11h
				// does not. Either way the stored body is parsed and returned, however old it is.
				if ((updateDateInMs == 0L) || (updateDateInMs + DateUtils.HOUR_IN_MILLIS * 12L < System.currentTimeMillis())) {
					TwcCfgManager.asyncFetch(key.getContext(), key.getConfigType(), key.getServerType());
					if (LOG_CONFIG_FILES) {
						Log.d(TAG, "cfg- load- requesting asyncFetch");
					}
				}
				final TwcCfgObject cfgObject = TwcCfgObject.newCfgObject(cfgFileContent, key.getConfigType(), key.getServerType());
				return cfgObject;
			};
		}, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES, EnumSet.noneOf(BaseCache.Policy.class), null);
	}

	/**
	 * Synchronized, so two threads cannot load a key at the same moment. The key holds the
	 * application context rather than the caller's context. A null context returns null, and any
	 * Throwable from fetch or the loader is logged and also becomes null.
	 */
	@CheckForNull
	synchronized TwcCfgObject getCfgObject(@CheckForNull final Context c, final ConfigType configType, final ServerType serverType) {
		final TwcCfgObject cfgObject;
		if (c == null) {
			Log.w(TAG, "getCfgObject: c null");
			cfgObject = null;

		} else {
			try {
				cfgObject = super.fetch(new CompositeTypeKey(c.getApplicationContext(), configType, serverType), false);
			} catch (Throwable e) {
				ExceptionUtil.logExceptionWarning(TAG, "getCfgObject.fetch: ", e);
				return null;
			}
		}
		return cfgObject;
	}


} // class TwcCfgObjectCache
