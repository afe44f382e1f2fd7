/*
 * Holds the parsed configuration for one config kind and server type. newCfgObject hands the
 * document string to TwcCfgJsonUtils: for ads it stores prefixes, slots, timers and the Unicorn
 * URL in SparseArrays keyed by the server type's ordinal; for beacons it sets only the beacon
 * container; for sponsored background it parses nothing. The getters read those fields back, so
 * they return null for any field the config kind did not fill.
 */
package com.weather.Weather.dfpp.ads;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Map;

public final class TwcCfgObject {
	private static final String TAG = "TwcCfgObject";
	private static final boolean LOG_CONFIG_FILES = TwcCfgManager.LOG_CONFIG_FILES;

	public enum ServerType {
		SERVER_PRODUCTION,
		SERVER_TEST
	};

	public enum ConfigType {
		CONFIG_ADS,
		CONFIG_BEACONS,
		CONFIG_SPONSORED_BACKGROUND
	};

	public enum Unicorn { URL };

	public enum TimerKey {
		MIN_REFRESH_SEC,
		AUTO_REFRESH_AFTER_SEC
	};

	private final ServerType serverType;
	private final ConfigType configType;

	/**
	 * Set only when the config kind is CONFIG_BEACONS; getBeacons returns null for every other
	 * kind.
	 */
	private OmnitureUrlManager omnitureBeaconContainer = null;
	/**
	 * Each array holds at most one entry, at the ordinal of the server type this object was built
	 * for.
	 */
	private final SparseArray<Map<String, String>> adsPrefixesArray = new SparseArray<Map<String, String>>();
	private final SparseArray<Map<String, TwcAdSlot>> adsSlotsArray = new SparseArray<Map<String, TwcAdSlot>>();
	private final SparseArray<SparseIntArray> adsTimersArray = new SparseArray<SparseIntArray>();
	private final SparseArray<String> adsUnicornUrlArray = new SparseArray<String>();

	TwcCfgObject(final ConfigType configType, final ServerType serverType) {
		super();
		this.configType = configType;
		this.serverType = serverType;
	}

	static TwcCfgObject newCfgObject(final String json, final ConfigType ct, final ServerType st) {
		if (LOG_CONFIG_FILES) {
			Log.d(TAG, "cfg- newCfgObject ct=" + ct + ", st=" + st);
		}
		final TwcCfgObject cfg = new TwcCfgObject(ct, st);
		if (ct == ConfigType.CONFIG_ADS) {
			// The ordinal is the SparseArray key, and the getters look up by the ordinal of the
			// type they are passed. For example, an object built for SERVER_PRODUCTION fills index
			// 0, so getAdsSlots(SERVER_TEST) returns null.
			final int i = st.ordinal();
			cfg.adsPrefixesArray.put(i, TwcCfgJsonUtils.parsePrefixesFromAdJson(json));
			cfg.adsSlotsArray.put(i, TwcCfgJsonUtils.parseSlotsFromAdJson(json));
			cfg.adsTimersArray.put(i, TwcCfgJsonUtils.parseTimersFromAdJson(json));
			cfg.adsUnicornUrlArray.put(i, TwcCfgJsonUtils.parseUnicornUrlFromAdJson(json));

		} else if (ct == ConfigType.CONFIG_BEACONS) {
			// The beacon parser receives the same document string that the ads branch parses as
			// JSON.
			cfg.omnitureBeaconContainer = TwcCfgJsonUtils.parseBeaconsFromBeaconXml(json);

		} else if (ct == ConfigType.CONFIG_SPONSORED_BACKGROUND) {
			if (LOG_CONFIG_FILES) {
				Log.d(TAG, "cfg- newCfgObject sponsored");
			}
		}
		return cfg;
	}

	OmnitureUrlManager getBeacons() {
		return omnitureBeaconContainer;
	}

	Map<String, String> getAdsPrefixes(final ServerType st) {
		final int i = st.ordinal();
		return adsPrefixesArray.get(i);
	}

	Map<String, TwcAdSlot> getAdsSlots(final ServerType st) {
		final int i = st.ordinal();
		return adsSlotsArray.get(i);
	}

	public SparseIntArray getAdsTimers(final ServerType st) {
		final int i = st.ordinal();
		return adsTimersArray.get(i);
	}

	String getAdsUnicornUrl(final ServerType st) {
		final int i = st.ordinal();
		return adsUnicornUrlArray.get(i);
	}

	ConfigType getConfigType() {
		return configType;
	}

	ServerType getServerType() {
		return serverType;
	}

} // class TwcCfgObject
