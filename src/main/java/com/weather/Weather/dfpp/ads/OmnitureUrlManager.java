package com.weather.Weather.dfpp.ads;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;

/**
 * The beacon URLs of the beacons config, by beacon name. A URL may hold the macros %%MAP_LAYER%%,
 * %%VIDEO_CATEGORY%%, %%VIDEO_CONTENT%% and %%VIDEO_ID%%, filled with the values last set when the
 * URL is asked for.
 */
public final class OmnitureUrlManager {

	private static final OmnitureUrlManager INSTANCE = new OmnitureUrlManager();

	/**
	 * Static and volatile, so the static setters may run on any thread and the next URL sees their
	 * values. Each is empty until set, so an unset macro is simply removed from the URL.
	 */
	private static volatile String mapLayerName = "";
	private static volatile String videoCategory = "";
	private static volatile String videoContent = "";
	private static volatile String videoId = "";

	/**
	 * A ConcurrentHashMap lets the config be read in while URLs are asked for on other threads. It
	 * takes no null key or value.
	 */
	private final Map<String, String> urls = new ConcurrentHashMap<String, String>();

	private OmnitureUrlManager() {
	}

	public static OmnitureUrlManager getInstance() {
		return INSTANCE;
	}

	/** Keeps the URL template of a beacon. */
	void putUrl(String beaconName, String url) {
		// A beacon without a name or url attribute makes this throw, because the map takes no
		// nulls. A repeated name replaces the earlier URL.
		urls.put(beaconName, url);
	}

	/** The beacon's URL with its macros filled, or null for an unknown beacon. */
	@CheckForNull
	public String getUrlForBeaconName(Context context, String beaconName) {
		final String url = urls.get(beaconName);
		return url == null ? null : url.replace("%%MAP_LAYER%%", mapLayerName).replace("%%VIDEO_CATEGORY%%", videoCategory)
				.replace("%%VIDEO_CONTENT%%", videoContent).replace("%%VIDEO_ID%%", videoId);
	}

	public static void setVideoIdentifier(String category, String content, String id) {
		videoCategory = category;
		videoContent = content;
		videoId = id;
	}

	public static void setMapLayerName(String name) {
		mapLayerName = name;
	}
}
