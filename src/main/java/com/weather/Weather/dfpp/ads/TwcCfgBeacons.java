/*
 * Fires analytics beacon requests, either by beacon name, with the URL looked up in the beacon
 * configuration for the user's selected server type, or from a ready-made URL. Each request
 * becomes a runnable added to a shared pending list, and flush moves the whole list onto a small
 * low-priority thread pool. On a pool thread the runnable resolves its URL, fills in random and
 * hashed-device-id macros, opens the connection with five-second timeouts and drains the body.
 * Failures are logged, not thrown. prepopulateCache only resolves the launch-from-icon URL and
 * sends nothing; most other members are beacon-name constants.
 */
package com.weather.Weather.dfpp.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.weather.Weather.data.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * only [facility].equals(ConfigType.CONFIG_BEACONS)
 *
 */
public final class TwcCfgBeacons {
	/**
	 * Chunk size for draining responses; it matches the length of BUF, which consumeResponse
	 * relies on.
	 */
	static final int BUF_SIZE = 1024;
	private static final String TAG = "TwcCfgBeacons";
	/**
	 * Evaluated once when the class loads, so changing the log level for that tag afterwards does
	 * not change this flag.
	 */
	public static final boolean LOG_BEACON = Log.isLoggable(Constants.LOGGING_META_TAGS.TwcBeacon.name(), Log.DEBUG);
	/**
	 * Beacons queued but not yet handed to the executor; adds and the drain in flush synchronize
	 * on this list itself.
	 */
	private static final ArrayList<BeaconRunnable> beacons = new ArrayList<BeaconRunnable>();
	/**
	 * Scratch buffer whose contents are thrown away; it is static, so every runnable reads into
	 * the same array.
	 */
	static final byte[] BUF = new byte[BUF_SIZE];
	/**
	 * Beacon placeholders that get substituted with a random value. Put
	 * others here if they are discovered.
	 */
	static final String[] RANDOM_PLACEHOLDERS = {"%%CACHEBUSTER%%", "timestamp"};

	private TwcCfgBeacons() {
		// Empty Bag of Statics Private Constructor
	}

	/**
	 * Launch use case
	 */
	@CheckForNull
	public static String prepopulateCache(@Nullable final Context context) {
		if (LOG_BEACON) {
			Log.d(TAG, "cfg- prepopulateCache start");
		}
		// The server type selects which configuration variant is read; getBeaconUrl repeats the
		// same lookup, so both resolve names against the same configuration.
		final TwcCfgObject.ServerType serverType = UserSelectionUtils.getServerType(context);
		final TwcCfgObject bco = TwcCfgManager
				.getCfgObject(context, TwcCfgObject.ConfigType.CONFIG_BEACONS, serverType);
		// Returns null instead of throwing when no beacon configuration is available, so callers
		// must handle null.
		if (bco == null) {
			Log.w(TAG, "cfg- prepopulateCache bco null");
			return null;
		}
		final OmnitureUrlManager oum = bco.getBeacons();
		if (oum == null) {
			Log.w(TAG, "cfg- prepopulateCache oum null");
			return null;
		}
		// Only resolves the URL and sends nothing, so any cache-buster or device-id macros stay
		// unsubstituted; substitution happens only in BeaconRunnable.run.
		final String bn = oum.getUrlForBeaconName(context, BEACON_LAUNCH_APP_ICON);
		if (LOG_BEACON) {
			Log.d(TAG, "cfg- prepopulateCache bn.len=" + (bn == null ? 0 : bn.length()) + ", bn=" + bn);
		}
		return bn;
	}

	public static final String BEACON_VIDEO_END = "video-finished";
	public static final String BEACON_VIDEO_MID = "video-mid";
	public static final String BEACON_VIDEO_START = "video-started";

	/**
	 * Stores the identifiers in static state of the URL manager class; nothing in this class reads
	 * them back.
	 */
	public static void setVideoIdentifier(final String category, final String content, final String id) {
		OmnitureUrlManager.setVideoIdentifier(category, content, id);
	}

	public static final String BEACON_WEATHER_SHARE = "weather-share";

	public static final String BEACON_TYPEHEAD_LOCATION = "typeahead-location-selected";
	public static final String BEACON_PICK_LOCATION_FAVORITE_DROPDOWN = "location-selected-from-list";
	/**
	 * Launch use case
	 */
	public static final String BEACON_LAUNCH_INSTALL_NEW = "first-time-launch";
	public static final String BEACON_LAUNCH_INSTALL_UPGRADE = "launch-after-upgrade";
	public static final String BEACON_LAUNCH_AFTER_CRASH = "launch-after-crash";
	public static final String BEACON_LAUNCH_APP_ICON = "launch-from-icon";
	public static final String BEACON_LAUNCH_PUSH_NOTIFICATION = "launch-from-push-notification";
	public static final String BEACON_LAUNCH_WIDGET = "launch-from-widget";
	public static final String BEACON_LAUNCH_TEMP_NOTIFICATION = "launch-from-ongoing";
	public static final String BEACON_LAUNCH_ALERT_NOTIFICATION = "launch-from-alert";

	public static final String BEACON_RETURN_BACKGROUND = "return-from-background";
	public static final String BEACON_ORIENTATION_PORTRAIT = "orientation-set-to-portrait";
	public static final String BEACON_ORIENTATION_LANDSCAPE = "orientation-set-to-landscape";
	public static final String BEACON_SESSION_M_ON = "session-m-on";
	public static final String BEACON_SESSION_M_OFF = "session-m-off";
	public static final String BEACON_SESSION_M_QAB_TAP = "session-m-qab-tap";
	public static final String BEACON_SESSION_M_ACHIEVEMENT_TAP = "session-m-achievement-tap";
	public static final String BEACON_SESSION_M_VIEW_TAP = "session-m-view-tap";
	public static final String BEACON_DISPLAY_NOW = "display-page:now";
	public static final String BEACON_TAP_EXPAND_NOW = "tap-to-daily-detail";
	public static final String BEACON_DISPLAY_SEVERE_ALERT = "display-page:severe-alert";
	public static final String BEACON_TAP_SEVERE_ALERT = "tap-to-severe-alert";
	public static final String BEACON_DISPLAY_FORECAST_10DAY = "display-page:weather:10day";
	public static final String BEACON_DISPLAY_FORECAST_HOURLY = "display-page:weather:detail";
	public static final String BEACON_DISPLAY_FORECAST_HOURLY_DETAIL = "expand-weather-detail";
	public static final String BEACON_TAP_LOCATION_FAVORITE = "locations-pressed";
	public static final String BEACON_TAP_MANAGE_LOCATION = "manage-locations-pressed";
	public static final String BEACON_TAP_HELP_MENU = "help-selected";
	public static final String BEACON_TAP_FEEDBACK_MENU = "feedback-selected";
	public static final String BEACON_TAP_REFRESH_MENU = "refresh-selected";
	public static final String BEACON_TAP_SETTING_MENU = "settings-selected";
	public static final String BEACON_TAP_ALERT_LOCATION_ON = "push-alert-location-on";
	public static final String BEACON_TAP_ALERT_LOCATION_OFF = "push-alert-location-off";
	public static final String BEACON_TAP_TRUPOINT = "trupoint-find-me-pressed";
	public static final String BEACON_TAP_FIND_ME = "find-me-pressed";
	public static final String BEACON_TAP_WXREADY = "tap-to-wxready";
	public static final String BEACON_TAP_REDCROSS = "tap-to-redcross";
	public static final String BEACON_MAP_EVENT = "interactive-map-weather-event";
	public static final String BEACON_MAP_LAYER = "interactive-map-layer";
	public static final String BEACON_MAP_THUMBNAIL = "interactive-map-thumbnail";
	public static final String BEACON_MAP_PAN = "interactive-map-pan";
	public static final String BEACON_MAP_ZOOM = "interactive-map-zoom";
	public static final String BEACON_MAP_LONG_PRESS = "interactive-map-long-press";

	public static final String BEACON_MAP_ANIMATION_PAST = "interactive-map-animations-past";
	public static final String BEACON_MAP_ANIMATION_PAUSE = "interactive-map-animations-pause";
	public static final String BEACON_MAP_ANIMATION_FUTURE = "interactive-map-animations-future";
	public static final String BEACON_MAP_SCRUB = "interactive-map-animations-scrub";
	public static final String BEACON_HC_EVENT = "hurricane-map-weather-event";
	public static final String BEACON_HC_LAYER = "hurricane-map-layer";
	public static final String BEACON_HC_THUMBNAIL = "hurricane-map-thumbnail";
	public static final String BEACON_HC_PAN = "hurricane-map-pan";
	public static final String BEACON_HC_ZOOM = "hurricane-map-zoom";
	public static final String BEACON_HC_LONG_PRESS = "hurricane-map-long-press";
	public static final String BEACON_HC_ANIMATION_PAST = "hurricane-map-animations-past";
	public static final String BEACON_HC_ANIMATION_PAUSE = "hurricane-map-animations-pause";
	public static final String BEACON_HC_ANIMATION_FUTURE = "hurricane-map-animations-future";
	public static final String BEACON_HC_ANIMATION_SCRUB = "hurricane-map-animations-scrub";
	public static final String BEACON_DISPLAY_HC = "display-page:map:hurricane";
	public static final String BEACON_DISPLAY_MAP_LANDING = "display-page:map:landing";
	public static final String BEACON_DISPLAY_MAP_INTERACTIVE = "display-page:map:interactive";
	public static final String BEACON_DISPLAY_VIDEO = "display-page:video";
	public static final String BEACON_DISPLAY_VIDEO_LOCAL = "display-page:video:local";
	public static final String BEACON_DISPLAY_VIDEO_GLOBAL = "display-page:video:global";
	public static final String BEACON_DISPLAY_VIDEO_MUST = "display-page:video:mustsee";
	public static final String BEACON_DISPLAY_VIDEO_TV = "display-page:video:tv";
	public static final String BEACON_TAP_VIDEO_THUMBNAIL = "tap-video-thumbnail";
	public static final String BEACON_TAP_TUTORIAL_MENNU = "tutorial-selected";
	/**
	 * Travel
	 */
	public static final String BEACON_TRAVEL_ADD_ROUTE = "travel:add-route";
	public static final String BEACON_TRAVEL_CANCEL_ROUTE = "travel:canceled-route";
	public static final String BEACON_TRAVEL_MENU_OPEN = "travel:route-menu-open";
	public static final String BEACON_TRAVEL_MENU_CLOSE = "travel:route-menu-close";
	public static final String BEACON_TRAVEL_DELETE_ROUTE = "travel:delete-route";
	public static final String BEACON_DISPLAY_TRAVEL = "display-page:map:travel";
	public static final String BEACON_TAP_SEVERE = "tab-selected:severe";

	/**
	 * Works in one of two modes set by its constructors: a direct URL, or a beacon name resolved
	 * through the configuration when run. Exactly one of directBeaconUrl and beaconName is
	 * non-null.
	 */
	private static final class BeaconRunnable implements Runnable {
		@CheckForNull
		private final String directBeaconUrl;
		@CheckForNull
		private final Context context;
		@CheckForNull
		private final String beaconName;

		BeaconRunnable(@Nonnull final String url) {
			directBeaconUrl = url;
			context = null;
			beaconName = null;
		}

		BeaconRunnable(@Nonnull final Context c, @Nonnull final String bn) {
			// Keeps the application context, so a runnable waiting in the queue does not hold on
			// to an activity.
			context = c.getApplicationContext();
			beaconName = bn;
			directBeaconUrl = null;
		}

		/**
		 * Reads until end of stream and sums the byte counts of each read. For example, a
		 * 2500-byte body read as 1024, 1024 and 452 returns 2500. The count is used only for
		 * logging.
		 */
		private static int consumeResponse(@Nonnull final HttpURLConnection urlConnection) throws IOException {
			int j = 0;
			final InputStream in = urlConnection.getInputStream();
			for (int i; (i = in.read(BUF, 0, BUF_SIZE)) != -1; j += i) {
			}
			in.close();
			return j;
		}

		private static void doBlockingRequest(@Nonnull final String url) {
			HttpURLConnection urlConnection = null;
			try {
				final URL urlObj = new URL(url);
				urlConnection = (HttpURLConnection) urlObj.openConnection();
				// Connect and read each wait at most 5000 ms, which bounds how long a pool thread
				// stays blocked on one beacon.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				final int bc = consumeResponse(urlConnection);
				if (LOG_BEACON) {
					Log.d(TAG, "sendBeacon.doBlockingRequest: Thread.t=" + Thread.currentThread() + ", size=" + bc
							+ ", url=" + url);
				}
			} catch (final Throwable e) {
				// Any Throwable is caught, including a malformed URL or the IOException
				// getInputStream raises for error statuses. The beacon is then dropped with no
				// retry.
				Log.w(TAG, "sendBeacon.doBlockingRequest ex=" + e);
			} finally {
				if (urlConnection != null) {
					// Runs in finally, so the connection is released even when opening or reading
					// fails.
					urlConnection.disconnect();
				}
			}
		}

		@CheckForNull
		private String getBeaconUrl() {
			if (LOG_BEACON) {
				Log.d(TAG, "getBeaconUrl beaconName=" + beaconName);
			}
			String url;
			// A direct URL skips the configuration and the server-type lookup entirely.
			if (directBeaconUrl != null) {
				url = directBeaconUrl;
			} else {
				final TwcCfgObject.ServerType serverType = UserSelectionUtils.getServerType(context);
				final TwcCfgObject bco = TwcCfgManager.getCfgObject(context, TwcCfgObject.ConfigType.CONFIG_BEACONS,
						serverType);
				final OmnitureUrlManager beaconCfg = bco == null ? null : bco.getBeacons();
				if (beaconCfg == null) {
					Log.w(TAG, "cfg- sendBeacon beaconCfg null; exit");
					return null;
				}
				// May yield null or empty; run checks for that and drops the beacon.
				url = beaconCfg.getUrlForBeaconName(context, beaconName);
				if (LOG_BEACON) {
					Log.d(TAG, "getBeaconUrl beaconName=" + beaconName + ", url=" + url);
				}
			}
			return url;
		}

		@Override
		public void run() {
			if (LOG_BEACON) {
				Log.d(TAG, "sendBeacon.run start: Thread.ct=" + Thread.currentThread() + ", beaconName=" + beaconName);
			}
			final String url = getBeaconUrl();
			// A null or empty URL ends the run with only a warning; no request is made.
			if (TextUtils.isEmpty(url)) {
				Log.w(TAG, "cfg- sendBeacon url empty; exit");
				return;
			}

			String random = null;
			String beaconurl = url;
			// One random value is generated lazily, only when a placeholder is present, and reused
			// for every placeholder in the URL. For "a?cb=%%CACHEBUSTER%%&t=timestamp" both spots
			// get the same value. Matching is a plain substring search, so every occurrence of the
			// word timestamp is replaced.
			for (final String placeholder : RANDOM_PLACEHOLDERS) {
				if (beaconurl.contains(placeholder)) {
					if (random == null) {
						random = MacroValueUtils.getRandomString();
					}
					beaconurl = beaconurl.replace(placeholder, random);
				}
			}
			// The hashed Android ID is fetched only when the URL actually contains the macro.
			if (beaconurl.contains("%%UDID%%")) {
				beaconurl = beaconurl.replace("%%UDID%%", AndroidIdUtils.getHashedAndroidId());
			}
			doBlockingRequest(beaconurl);
		}
	}

	/**
	 * Follows the default factory's naming scheme, but forces non-daemon threads at minimum
	 * priority so beacon traffic yields to other work.
	 */
	private static class BeaconThreadFactory implements ThreadFactory {
		/**
		 * Static, so each factory instance gets a distinct pool number. Only one instance is
		 * created here, so threads are named beaconpool-1-thread-N.
		 */
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;

		BeaconThreadFactory() {
			final SecurityManager smgr = System.getSecurityManager();
			group = smgr != null ? smgr.getThreadGroup() : Thread.currentThread().getThreadGroup();
			namePrefix = "beaconpool-" + poolNumber.getAndIncrement() + "-thread-";
		}

		@Override
		public Thread newThread(final Runnable r) {
			// A stack size of 0 tells Thread to use the VM default.
			final Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.MIN_PRIORITY) {
				t.setPriority(Thread.MIN_PRIORITY);
			}
			return t;
		}
	}

	private static final ThreadFactory beaconThreadFactory = new BeaconThreadFactory();
	/**
	 * ThreadPoolExecutor only adds threads beyond the core size of 1 when the queue refuses a
	 * task. This LinkedBlockingQueue has no capacity bound, so beacons run one at a time in
	 * submission order. The 15-second keep-alive applies to threads above the core size.
	 */
	private static final ThreadPoolExecutor beaconExecutorService = new ThreadPoolExecutor(1, 2, 15, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), beaconThreadFactory);

	/**
	 * A null context or name drops the beacon with a warning. Otherwise it is queued and flush
	 * runs at once, so each call submits right away.
	 */
	public static void sendBeacon(@CheckForNull final Context context, @CheckForNull final String beaconName) {
		if (context == null || beaconName == null) {
			Log.w(TAG, "cfg- sendBeacon c/bn null; exit");
			return;
		}
		final BeaconRunnable tr = new BeaconRunnable(context, beaconName);
		synchronized (beacons) {
			beacons.add(tr);
		}
		flush();
	}

	/**
	 * Null and empty strings are both rejected here.
	 */
	public static void sendBeacon(@CheckForNull final String directBeaconUrl) {
		if (TextUtils.isEmpty(directBeaconUrl)) {
			Log.w(TAG, "cfg- sendBeacon directBeaconUrl isEmpty; exit");
			return;
		}
		final BeaconRunnable tr = new BeaconRunnable(directBeaconUrl);
		synchronized (beacons) {
			beacons.add(tr);
		}
		flush();
	}

	/**
	 * Drains the pending list and submits each beacon to the pool. It returns early when the list
	 * looks empty, and it calls execute outside the lock so enqueuers are not held up.
	 */
	public static void flush() {
		if (LOG_BEACON) {
			Log.d(TAG, "cfg- flush beacons");
		}
		if (beacons.isEmpty()) {
			return;
		}
		final ArrayList<BeaconRunnable> copy;
		synchronized (beacons) {
			// Clone and clear happen under the same lock. A beacon added concurrently either lands
			// in this copy or stays for the next flush, so none is submitted twice.
			copy = (ArrayList<BeaconRunnable>) beacons.clone();
			beacons.clear();
		}
		for (final BeaconRunnable runnable : copy) {
			beaconExecutorService.execute(runnable);
		}
	}

	/**
	 * Stores the layer name in static state of the URL manager class; this class does not read it
	 * back.
	 */
	public static void setMapLayerName(final String mapLayerName) {
		OmnitureUrlManager.setMapLayerName(mapLayerName);
	}
}
