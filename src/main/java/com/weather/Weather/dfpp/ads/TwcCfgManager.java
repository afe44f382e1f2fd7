/*
 * Loads, stores and refreshes configuration documents for three config kinds (ads, beacons,
 * sponsored background), each for a production or test server. Callers get parsed objects through
 * getCfgObject, which goes to one shared in-memory cache; on a miss that cache reads the body last
 * saved in the matching SharedPreferences file, falls back to a bundled raw resource, and may call
 * asyncFetch. asyncFetch downloads from a URL chosen by config kind, server type and phone or
 * tablet, and CfgReceiver passes the reply to validateAndPersist, which writes it back into the
 * same preferences file for a later cache load to read. Resource names and URLs come from string
 * resources chosen by the same three-way selection.
 */
package com.weather.Weather.dfpp.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.solveren.Weather.R;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.weather.Weather.data.Constants;
import com.weather.Weather.dfpp.ads.TwcCfgObject.ConfigType;
import com.weather.Weather.dfpp.ads.TwcCfgObject.ServerType;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.UnCachedConnection;
import com.weather.dal.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.http.HttpResponse;

public final class TwcCfgManager {
	private static final String TAG = "TwcCfgManager";
	/**
	 * Read once when the class is initialised, from the log level of the tag named by that
	 * meta-tag constant, so changing the level later has no effect until the process restarts;
	 * TwcCfgObject and TwcCfgObjectCache copy this same flag.
	 */
	public static final boolean LOG_CONFIG_FILES = Log.isLoggable(Constants.LOGGING_META_TAGS.TwcCfgFiles.name(), Log.DEBUG);

	/**
	 * The single cache behind getCfgObject; parsed config objects are held here and nowhere else
	 * in this class.
	 */
	private static final TwcCfgObjectCache cache = new TwcCfgObjectCache();

	/**
	 * Six preference file names, one for each config kind and server type pair; getConfigPrefs
	 * maps each pair to exactly one of them.
	 */
	private static final String PREFS_NAME_ADS_PROD_CONFIG = "apc";
	private static final String PREFS_NAME_ADS_TEST_CONFIG = "atc";
	private static final String PREFS_NAME_BEACONS_PROD_CONFIG = "bpc";
	private static final String PREFS_NAME_BEACONS_TEST_CONFIG = "btc";
	private static final String PREFS_NAME_SPONS_PROD_CONFIG = "spc";
	private static final String PREFS_NAME_SPONS_TEST_CONFIG = "stc";

	/**
	 * Keys used inside every config preference file: the body string and its update time in epoch
	 * milliseconds. TwcCfgObjectCache reads the same two keys, so the writer and the reader must
	 * agree on them.
	 */
	static final String PREF_KEY_BODY = "b";
	static final String PREF_KEY_UPDATE_DATE = "u";

	/**
	 * Preference handles opened lazily, one per pair, and kept for the life of the process; each
	 * stays null until getConfigPrefs first asks for its pair, and all are read and set only under
	 * lockPrefs.
	 */
	private static SharedPreferences prefsAdsProdConfig = null;
	private static SharedPreferences prefsAdsTestConfig = null;
	private static SharedPreferences prefsBeaconsProdConfig = null;
	private static SharedPreferences prefsBeaconsTestConfig = null;
	private static SharedPreferences prefsSponsProdConfig = null;
	private static SharedPreferences prefsSponsTestConfig = null;
	private static final Object lockPrefs = new Object();

	private TwcCfgManager() {
	}


	/**
	 * Returns null when the context is null or when loading fails, because the cache logs the
	 * error and returns null instead of throwing.
	 */
	@CheckForNull
	public static TwcCfgObject getCfgObject(@Nullable final Context c, final ConfigType configType, final ServerType serverType) {
		return cache.getCfgObject(c, configType, serverType);
	}

	/**
	 * An empty raw body, or an empty result from validateAndCompact, returns null and writes
	 * nothing, so a body stored earlier is kept. Only a non-empty validated body is stored, and it
	 * is stored together with dateMs, which the cache later compares against the 12-hour refresh
	 * window.
	 */
	@CheckForNull
	static String validateAndPersist(final SharedPreferences prefs, final String rawBody, final long dateMs) {
		String validatedBody;
		if (TextUtils.isEmpty(rawBody)) {
			Log.w(TAG, "validateAndPersist rawBody is null or empty");
			validatedBody = null;

		} else {
			validatedBody = TwcCfgJsonUtils.validateAndCompact(rawBody);

			if (TextUtils.isEmpty(validatedBody)) {
				Log.w(TAG, "validateAndPersist validatedBody is null or empty");
				validatedBody = null;

			} else {
				if (LOG_CONFIG_FILES) {
					Log.d(TAG, "validateAndPersist validated body len=" + validatedBody.length());
				}
				// Body and date go through one editor and one commit, so a reader never sees a new
				// body with an old date; commit writes on the calling thread and its boolean
				// result is not checked.
				final Editor editor = prefs.edit();
				editor.putString(TwcCfgManager.PREF_KEY_BODY, validatedBody);
				editor.putLong(TwcCfgManager.PREF_KEY_UPDATE_DATE, dateMs);
				editor.commit();
			}
		}
		return validatedBody;
	}

	/**
	 * Returns the preference file for the pair and opens it on first use. The null check and the
	 * assignment run under lockPrefs, so two threads cannot both open the same file.
	 * MODE_MULTI_PROCESS is passed when the file is opened. An unknown server type throws a
	 * RuntimeException.
	 */
	@SuppressLint("InlinedApi")
	static SharedPreferences getConfigPrefs(final Context context, final ConfigType configType, final ServerType serverType) {
		final SharedPreferences prefs;
		synchronized (lockPrefs) {
			switch (configType) {
	
			case CONFIG_ADS:
				if (serverType == ServerType.SERVER_PRODUCTION) {
					if (prefsAdsProdConfig == null) {
						prefsAdsProdConfig = context.getSharedPreferences(TwcCfgManager.PREFS_NAME_ADS_PROD_CONFIG, Context.MODE_MULTI_PROCESS);
					}
					prefs = prefsAdsProdConfig;
	
				} else if (serverType == ServerType.SERVER_TEST) {
					if (prefsAdsTestConfig == null) {
						prefsAdsTestConfig = context.getSharedPreferences(TwcCfgManager.PREFS_NAME_ADS_TEST_CONFIG, Context.MODE_MULTI_PROCESS);
					}
					prefs = prefsAdsTestConfig;
	
				} else {
					throw new RuntimeException("getConfigPrefs unknown: ADS, st=" + serverType);
				}
				break;
	
			case CONFIG_BEACONS:
				if (serverType == ServerType.SERVER_PRODUCTION) {
					if (prefsBeaconsProdConfig == null) {
						prefsBeaconsProdConfig = context.getSharedPreferences(TwcCfgManager.PREFS_NAME_BEACONS_PROD_CONFIG, Context.MODE_MULTI_PROCESS);
					}
					prefs = prefsBeaconsProdConfig;
	
				} else if (serverType == ServerType.SERVER_TEST) {
					if (prefsBeaconsTestConfig == null) {
						prefsBeaconsTestConfig = context.getSharedPreferences(TwcCfgManager.PREFS_NAME_BEACONS_TEST_CONFIG, Context.MODE_MULTI_PROCESS);
					}
					prefs = prefsBeaconsTestConfig;
	
				} else {
					throw new RuntimeException("getConfigPrefs unknown: BEACONS, st=" + serverType);
				}
				break;
	
			case CONFIG_SPONSORED_BACKGROUND:
				if (serverType == ServerType.SERVER_PRODUCTION) {
					if (prefsSponsProdConfig == null) {
						prefsSponsProdConfig = context.getSharedPreferences(TwcCfgManager.PREFS_NAME_SPONS_PROD_CONFIG, Context.MODE_MULTI_PROCESS);
					}
					prefs = prefsSponsProdConfig;
	
				} else if (serverType == ServerType.SERVER_TEST) {
					if (prefsSponsTestConfig == null) {
						prefsSponsTestConfig = context.getSharedPreferences(TwcCfgManager.PREFS_NAME_SPONS_TEST_CONFIG, Context.MODE_MULTI_PROCESS);
					}
					prefs = prefsSponsTestConfig;
	
				} else {
					throw new RuntimeException("getConfigPrefs unknown: SPONS, st=" + serverType);
				}
				break;
	
			// No current ConfigType reaches this branch, because all three constants have cases;
			// it throws only if a new constant is added.
			default: // unknown
				throw new RuntimeException("getConfigPrefs unknown: ct=" + configType + ", st=" + serverType);
			} // switch
		} // sync
		if (LOG_CONFIG_FILES) {
			Log.d(TAG, "cfg- getConfigPrefs configType=" + configType + ", serverType=" + serverType);
		}

		return prefs;
	}

	/**
	 * Picks one of twelve string resources by config kind, server type and UIUtil.isTablet, then
	 * removes everything from the last dot onward. For example, a value "cfg_name.json" becomes
	 * "cfg_name", and a value with no dot is returned unchanged. Because isPhone is always the
	 * negation of isTablet, each final else runs only when serverType is neither constant.
	 */
	public static String getConfigRawFilename(final Context context, final ConfigType configType, final ServerType serverType) {
		if (LOG_CONFIG_FILES) {
			Log.d(TAG, "cfg- getConfigRawFilename ct=" + configType + ", st=" + serverType);
		}
		final boolean isTablet = UIUtil.isTablet(context);
		final boolean isPhone = !isTablet;
		final String filename;
		final int stringResId;
	
		switch (configType) {	

		case CONFIG_ADS:
			if (serverType == ServerType.SERVER_PRODUCTION && isPhone) {
				stringResId = R.string.ads_prod_phone_raw;
			} else if (serverType == ServerType.SERVER_PRODUCTION && isTablet) {
				stringResId = R.string.ads_prod_tablet_raw;
			} else if (serverType == ServerType.SERVER_TEST && isPhone) {
				stringResId = R.string.ads_test_phone_raw;
			} else if (serverType == ServerType.SERVER_TEST && isTablet) {
				stringResId = R.string.ads_test_tablet_raw;
			} else {
				throw new RuntimeException("getConfigRawFilename unknown: ADS, st=" + serverType + ", isTablet=" + isTablet);
			}
			break;

		case CONFIG_BEACONS:
			if (serverType == ServerType.SERVER_PRODUCTION && isPhone) {
				stringResId = R.string.beacons_prod_phone_raw;
			} else if (serverType == ServerType.SERVER_PRODUCTION && isTablet) {
				stringResId = R.string.beacons_prod_tablet_raw;
			} else if (serverType == ServerType.SERVER_TEST && isPhone) {
				stringResId = R.string.beacons_test_phone_raw;
			} else if (serverType == ServerType.SERVER_TEST && isTablet) {
				stringResId = R.string.beacons_test_tablet_raw;
			} else {
				throw new RuntimeException("getConfigRawFilename unknown: BEACONS, st=" + serverType + ", isTablet=" + isTablet);
			}
			break;

		case CONFIG_SPONSORED_BACKGROUND:
			if (serverType == ServerType.SERVER_PRODUCTION && isPhone) {
				stringResId = R.string.spons_prod_phone_raw;
			} else if (serverType == ServerType.SERVER_PRODUCTION && isTablet) {
				stringResId = R.string.spons_prod_tablet_raw;
			} else if (serverType == ServerType.SERVER_TEST && isPhone) {
				stringResId = R.string.spons_test_phone_raw;
			} else if (serverType == ServerType.SERVER_TEST && isTablet) {
				stringResId = R.string.spons_test_tablet_raw;
			} else {
				throw new RuntimeException("getConfigRawFilename unknown: SPONS, st=" + serverType + ", isTablet=" + isTablet);
			}
			break;

		default:
			throw new RuntimeException("getConfigRawFilename unknown: ct=" + configType);
		}
	
		filename = context.getString(stringResId);
		// lastIndexOf removes only the final extension, so "a.b.json" gives "a.b"; the bare name
		// is what getIdentifier needs in order to look up a raw resource.
		final int index = filename.lastIndexOf('.');
		final String stringName = (index != -1) ? filename.substring(0, index) : filename;
	
		return stringName;
	}

	/**
	 * Turns the bare name into a raw resource id with a name lookup. A name that matches nothing
	 * gives id 0, and openRawResource in convertRawResourceToString is called before its try
	 * block, so that exception reaches the caller instead of becoming an empty string.
	 */
	static String getConfigRawFileContent(final Context context, final ConfigType configType, final ServerType serverType) {
		if (LOG_CONFIG_FILES) {
			Log.d(TAG, "cfg- getConfigRawFileContent ct=" + configType + ", st=" + serverType);
		}
		final String rawFileString = TwcCfgManager.getConfigRawFilename(context, configType, serverType);
		final int resourceId = context.getResources().getIdentifier(rawFileString, "raw", context.getPackageName());
		final String contentString = convertRawResourceToString(context, resourceId);
		if (LOG_CONFIG_FILES) {
			Log.d(TAG, "cfg- getConfigRawFileContent rawFileString=" + rawFileString);
		}

		return contentString;
	}

	/**
	 * Uses the same selection as getConfigRawFilename but reads the *_url strings and returns them
	 * unchanged; asyncFetch downloads from the result.
	 */
	public static String getConfigUrl(final Context context, final ConfigType configType, final ServerType serverType) {
		final boolean isTablet = UIUtil.isTablet(context);
		final boolean isPhone = !isTablet;
		final String url;
		final int stringResId;

		switch (configType) {

		case CONFIG_ADS:
			if (serverType == ServerType.SERVER_PRODUCTION && isPhone) {
				stringResId = R.string.ads_prod_phone_url;
			} else if (serverType == ServerType.SERVER_PRODUCTION && isTablet) {
				stringResId = R.string.ads_prod_tablet_url;
			} else if (serverType == ServerType.SERVER_TEST && isPhone) {
				stringResId = R.string.ads_test_phone_url;
			} else if (serverType == ServerType.SERVER_TEST && isTablet) {
				stringResId = R.string.ads_test_tablet_url;
			} else {
				throw new RuntimeException("getConfigUrl unknown: ADS, st=" + serverType + ", isTablet=" + isTablet);
			}
			break;

		case CONFIG_BEACONS:
			if (serverType == ServerType.SERVER_PRODUCTION && isPhone) {
				stringResId = R.string.beacons_prod_phone_url;
			} else if (serverType == ServerType.SERVER_PRODUCTION && isTablet) {
				stringResId = R.string.beacons_prod_tablet_url;
			} else if (serverType == ServerType.SERVER_TEST && isPhone) {
				stringResId = R.string.beacons_test_phone_url;
			} else if (serverType == ServerType.SERVER_TEST && isTablet) {
				stringResId = R.string.beacons_test_tablet_url;
			} else {
				throw new RuntimeException("getConfigUrl unknown: BEACONS, isTablet=" + isTablet);
			}
			break;

		case CONFIG_SPONSORED_BACKGROUND:
			if (serverType == ServerType.SERVER_PRODUCTION && isPhone) {
				stringResId = R.string.spons_prod_phone_url;
			} else if (serverType == ServerType.SERVER_PRODUCTION && isTablet) {
				stringResId = R.string.spons_prod_tablet_url;
			} else if (serverType == ServerType.SERVER_TEST && isPhone) {
				stringResId = R.string.spons_test_phone_url;
			} else if (serverType == ServerType.SERVER_TEST && isTablet) {
				stringResId = R.string.spons_test_tablet_url;
			} else {
				throw new RuntimeException("getConfigUrl unknown: SPONS, st=" + serverType + ", isTablet=" + isTablet);
			}
			break;

		default:
			throw new RuntimeException("getConfigUrl unknown: ct=" + configType);
		}

		url = context.getString(stringResId);
		if (LOG_CONFIG_FILES) {
			Log.d(TAG, "cfg- getConfigUrl ct=" + configType + ", st=" + serverType + ", url=" + url);
		}
		return url;
	}

	/**
	 * Reads the whole resource as UTF-8 with Guava's CharStreams.toString. Any exception raised
	 * while reading is logged and turned into an empty string, and the loader treats an empty
	 * string as a body to parse like any other.
	 */
	private static String convertRawResourceToString(final Context context, final int resourceId) {
		final InputStream inputStream = context.getResources().openRawResource(resourceId);
		// To use Google Guava file tools, we need to convert InputStream to a String.
		final Charset utf8Charset = Charsets.UTF_8;
		final String contentString;
		Reader contentReader = null;
		try {
			contentReader = new InputStreamReader(inputStream, utf8Charset);
			contentString = CharStreams.toString(contentReader);

		} catch (Exception e) {
			Log.e(TAG, "convertRawResourceToString ex: " + e);
			return "";

		} finally {
			// Closing the InputStreamReader also closes the resource stream it wraps, and any
			// failure during close is ignored so that the result computed above is still returned.
			if (contentReader != null) {
				try {
					contentReader.close();
				} catch (Throwable ignored) {
				}
			}
		}

		return contentString;
	}

	/**
	 * The URL and the preference file are both resolved on the calling thread before the request
	 * starts, so an unknown pair throws here and not inside the callback. The receiver is bound to
	 * that pair's preference file, so the reply is stored where the cache will look for it. The
	 * call returns without waiting for the download.
	 */
	static void asyncFetch(final Context context, final ConfigType configType, final ServerType serverType) {
		if (LOG_CONFIG_FILES) {
			Log.d(TAG, "cfg- asyncFetch ct=" + configType + ", st=" + serverType);
		}
		final String url = TwcCfgManager.getConfigUrl(context, configType, serverType);
		final SharedPreferences prefs = TwcCfgManager.getConfigPrefs(context, configType, serverType);
		new UnCachedConnection().asyncFetch(url, new CfgReceiver(url, prefs), null);
	}

	/**
	 * The URL is kept only for log messages. The result is not given back to the cache; the stored
	 * body is used the next time the cache loads this key.
	 */
	static final class CfgReceiver implements Receiver<HttpResponse> {
		private static final String TAG = CfgReceiver.class.getSimpleName();

		private final String url;
		private final SharedPreferences prefs;

		CfgReceiver(final String url, final SharedPreferences prefs) {
			this.url = url;
			this.prefs = prefs;
		}

		@Override
		public void onError(final Throwable e, @Nullable final Object userData) {
			ExceptionUtil.logExceptionWarning(TAG, "cfg- asyncFetch onError: ", e);
		}

		@Override
		public void onCompletion(final HttpResponse response, final Object userData) {
			try {
				// An IOException raised while reading the response body is sent to onError with
				// null userData, so it is logged the same way as a network failure.
				final String rawBody = NetRequest.toString(response);
				if (TextUtils.isEmpty(rawBody)) {
					Log.w(TAG, "cfg- asyncFetch onCompletion response is empty, url=" + url);

				} else {
					// The stored time is when the reply arrived, not when the request was made;
					// the cache measures its 12-hour refresh window from this value.
					final String validatedNetworkBody = TwcCfgManager.validateAndPersist(prefs, rawBody, System.currentTimeMillis());

					// A non-empty reply that fails validation is logged together with its full raw
					// text, and the previously stored body is kept because validateAndPersist
					// wrote nothing.
					if (TextUtils.isEmpty(validatedNetworkBody)) {
						Log.w(TAG, "cfg- asyncFetch onCompletion validatedNetworkBody is empty; url=" + url + ", response=" + rawBody);
					} // if validatedNetworkBody
				} // if rawBody (from response)
			} catch (IOException e) {
				onError(e, null);
			}			
		}
	} // class CfgReceiver

} // class TwcCfgManager
