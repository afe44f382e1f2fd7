/*
 * Shared constant values for the app's activities, services and broadcasts, grouped as activity
 * result codes, menu item ids, handler message codes, intent action and extra names, preference
 * keys, file paths, URLs and timing values. Being an interface, every field is implicitly public,
 * static and final, so classes can implement it or refer to the names directly. The integer groups
 * reuse the same numbers across groups, so a value only has meaning inside the group it is
 * compared against.
 */
package com.solveren.Weather.activities;

public interface WeatherConstants
{
	public static final String FOLLOW_ME = "***FOLLOWME***";
	
    //
    // Activity result codes
    //
	
	public static final int ACTIVITY_CLOSE = 100; 	
	/**
	 * Codes run from 100 to 113 with 110 unused; TrafficCameraDisplayActivity returns the literal
	 * 101, which equals ACTIVITY_MAP.
	 */
	public static final int ACTIVITY_MAP = 101; 	
	public static final int ACTIVITY_TABS = 102;
	public static final int ACTIVITY_SUMMARY = 103;
	public static final int ACTIVITY_LICENSE = 104;
	public static final int ACTIVITY_ABOUT = 105;
	public static final int ACTIVITY_EULA = 106;
	public static final int ACTIVITY_SUMMARY_EDIT = 107;
	public static final int ACTIVITY_SETTINGS = 108;
	public static final int ACTIVITY_HELP = 109;
	public static final int ACTIVITY_CAMERAS = 111;
	public static final int ACTIVITY_ADS = 112;
	public static final int ACTIVITY_VIDEO = 113;

    //
    // Summary menu ids
    //
	
	public static final int MENU_SUMMARY_EDIT = 101;
	/**
	 * Menu ids 101 to 109 take the same numbers as ACTIVITY_MAP through ACTIVITY_HELP, so a value
	 * from one group must not be tested against the other.
	 */
	public static final int MENU_SUMMARY_ADD_NEW = 102;
	public static final int MENU_SUMMARY_SEARCH = 103;
	public static final int MENU_SUMMARY_MAP = 104;
	public static final int MENU_SUMMARY_CX_NICKNAME = 105;
	public static final int MENU_SUMMARY_CX_SETASHOME = 106;
	public static final int MENU_SUMMARY_CX_SHARE = 107;
	public static final int MENU_SUMMARY_CX_EDITPLACE = 108;
	public static final int MENU_SUMMARY_CX_DELETEPLACE = 109;
	
    //
    // Message codes
    //
	
	public static final int FAILED_LOADED_LOC = 309;
	/**
	 * All values in this message block differ from one another, spread over the 300s, 400 and 401,
	 * 870 to 893, 998 and 999, plus 1 and 2, so a single handler can switch on any of them.
	 */
	public static final int GOT_LOADED_LOC = 307;
	public static final int GOT_LOCID = 308;
	public static final int THROW_FTL = 312;
	public static final int THROW_FTLPRE =313;
	public static final int CCUPDATE = 314;
	public static final int FCUPDATE = 315;
	public static final int CCDATA_RECV = 998;
	public static final int FCDATA_RECV = 999;

	public static final int LAUNCH_ACTIVITY = 1;
	public static final int LAUNCH_ACTIVITY_AFTERMARKET = 2;

	public static final int DO_SEARCH = 310;
	
	public static final int GOT_FACTOID = 311;
	public static final int DOWNLOAD_DYNAMIC_CONFIG = 301;
	public static final int DOWNLOAD_AD_CREATIVE = 302;
	public static final int GOT_AD_CREATIVE = 303;
	public static final int UPDATE_AD_CREATIVE = 304;	
	public static final int UPDATE_LOCATION = 305;
	public static final int UPDATE_MAP_LOCATION = 306;
	public static final int SLIDE_ANIM_DONE = 401;
	
	public static final int GOT_NOWCAST = 400;
	
	public static final int CURRENT_LOCATION_CHANGED = 870;
	public static final int CHANGE_LOCATION_NEXT = 890;
	/**
	 * The animated variants are 892 and 893, two above their plain counterparts 890 and 891.
	 */
	public static final int CHANGE_LOCATION_NEXT_ANIM = 892;
	public static final int CHANGE_LOCATION_PREVIOUS = 891;
	public static final int CHANGE_LOCATION_PREVIOUS_ANIM = 893;
	
    //
    // String Constants -- used to pass values across a variety of events and containers
    //
	
	public static final String ACTION_WEATHER_DATA = "com.solverenGOT_DATA";
	/**
	 * Action names for intents and broadcasts; sender and receiver must use the same constant for
	 * a match.
	 */
	public static final String ACTION_WEATHER_ALL_DATA = "com.solverenGOT_ALL_DATA";

	/**
	 * GPS Location Update
	 */
	public static final String ACTION_LBS_UPDATE = "com.solverenLBS_UPDATE";
	
	/**
	 * GPS Location Update
	 * Request handler to send fresh location.
	 */
	public static final String ACTION_WEATHER_GET_LOCATION = "com.solverenGET_LOCATION";
	public static final String ACTION_WEATHER_GOT_LOCATION = "com.solverenGOT_LOCATION";
	
	public static final String SERVICE_INACTIVE_FETCH = "com.solveren.Weather_SERVICE_INACTIVE_FETCH";
	
	public static final String SERVICE_ACTIVE_FETCH = "com.solveren.Weather_SERVICE_ACTIVE_FETCH";
	public static final String ACTION_WEATHER_SERVICE_GETDATA_ACTIVE = "com.solveren.Weather_SERVICE_GETDATA_ACTIVE";
	
	/**
	 * Keys for values carried in intent extras and bundles; a value stored under one key can only
	 * be read back under the same key.
	 */
	public static final String LOCATION_EXTRA = "twcLocExtra";
	public static final String LOCDISP_KEY = "locDisp";
	public static final String LOC_KEY = "locid";
	public static final String INIT_KEY = "init";
	public static final String DONE_KEY = "done";
	public static final String EXTRA_CC = "com.dishweathertwcCurrentConditions";
	
	public static final String PREF_MAP_MODE = "MapMade";
	public static final String PREF_MAP_POINTS = "MapPoints";
	public static final String PREF_MAP_LAYER = "MapLayer";
	public static final String PREF_MAP_TRAFFIC = "MapTraffic";
	
	public static final String PREF_USE_GPS = "UseGPS";
	public static final String PREF_ALERTS = "twcALerts";
	public static final String PREF_UNITS = "twcUnits";
	public static final String PREF_DEVICE_WAKEUP = "twcDeviceWakeup";
	public static final String PREF_DEFAULTS = "twcDefaults";
	public static final String PREF_VOICE_TOKEN = "twcVoiceToken";
	public static final String PREF_VOICE_AUDIO = "twcVoiceAudio";
	public static final String PREF_SEVERE_FILTER = "twcSevereFilter";
	public static final String PREF_CHIME = "twcChime";
	public static final String PREF_ADTESTMODE = "twcAdTestMode";
	/**
	 * Key of the saved places list that TrafficCameraDisplayActivity reads in initData and
	 * rewrites in savePrefs.
	 */
	public static final String PREF_MYLOCATIONS = "twcMyLocations";
	public static final String PREF_MANAGE_MYLOC = "twcManageMyloc";
	/**
	 * Holds the current location string; TrafficCameraDisplayActivity compares it on each resume
	 * to decide whether to reload cameras.
	 */
	public static final String PREF_CURRENT_LOCATION = "CurrentLocation";
	public static final String PREF_FACTOID = "twcFactoid";
	public static final String PREF_FACTOID_LAST_DL = "twcFactoidLastDL";
	public static final String PREF_FACTOID_LAST_TRIGGER = "twcFactoidLastTrigger";
	public static final String PREF_AD_CREATIVE_LAST_DL = "twcAdCreativeLastDL";
	public static final String PREF_ACTIVITY_STATE = "ActivityState";	
	public static final String PREF_FIRST = "twcFirstUse";
	public static final String PREF_TWC_CACHE_LOCATION = "twcCacheLocation";
	public static final String PREF_DYNAMIC_CONFIG_LAST_DL = "twcDynamicConfigLastDL";
	public static final String PREF_DYNAMIC_CONFIG = "twcDynamicConfig";
	public static final String PREF_NAG_TIMESTAMP = "twcNagTimeStamp";
	public static final String PREF_REQUEST_BUNDLE_COUNT = "twcReqBundleCount";
	/**
	 * File name passed to getSharedPreferences with MODE_PRIVATE; the keys
	 * TrafficCameraDisplayActivity reads are looked up in this file.
	 */
	public static final String PREF_NAME = "twcprefs";
	
	public static final String AD_DEFAULT_CREATIVE_FILE = "twcAdDefaultCreative";
	public static final String AD_CREATIVE_FILE = "twcAdCreative";
	public static final String AD_CREATIVE_EXTRA = "twcAddExtra";
	/**
	 * Fixed absolute paths; the ad cache path lies under the files directory named by
	 * AD_CREATIVE_PATH.
	 */
	public static final String AD_CREATIVE_PATH = "/data/data/com.solveren.Weather/files";

	public static final String DEFAULT_CACHE_PATH = "/sdcard/twc-cache/";
	public static final String DEFAULT_ADCACHE_PATH = "/data/data/com.solveren.Weather/files/twc-adcache/";
	public static final String FACTOIDS_BASE_URL = "http://xml.weather.com/mobile/android/factoids/delivery/";
	public static final String FACTOIDS_TEST_URL = "http://xml.weather.com/mobile/android/factoids/testing/";
	public static final String DYNAMIC_CONFIG_PATH = "twcDynamicConfig";
	public static final int FACTOID_DELAY = 1000;
	
	/**
	 * Loaded directly into the WebView by WeatherHelpActivity.
	 */
	public static final String HELP_BASE_URL = "http://image.weather.com/wireless/google/help/help_2_03.html";

	public static final String MAP_LAYER_DEFAULT = "Radar";
	public static final String MAP_POINTS_DEFAULT = "City";
	/**
	 * Defaults for the map preferences keyed by PREF_MAP_LAYER, PREF_MAP_POINTS and PREF_MAP_MODE.
	 */
	public static final boolean MAP_MODE_DEFAULT = false;
		
	public static final String EULA_NEXT = "EULA_NEXT_ACTIVITY";
	
	public static final String ACTION_SHOW_SEARCH_RESULTS = "com.solverenSHOW_SEARCH_RESULTS";
	public static final String EXTRA_SEARCH_XML = "com.solverenSEARCH_XML";
	public static final String ACTION_OPEN_FROM_NOTIFICATION = "com.solverenOPEN_FROM_NOTIFICATION";
	public static final String ACTION_OPEN_FROM_WIDGET = "com.solverenOPEN_FROM_WIDGET";
	public static final String ACTION_SHOW_FACTOID = "com.solverenSHOW_FACTOID";
	public static final String ACTION_WEATHER_SERVICE_UPDATE = "com.solveren.Weather_SERVICE_UPDATE";
	public static final String ACTION_WEATHER_SERVICE_DAILY_UPDATE = "com.solveren.Weather_SERVICE_DAILY_UPDATE";
	public static final String ACTION_WEATHER_SERVICE_LOC_UPDATE = "com.solveren.Weather_SERVICE_LOC_UPDATE";
	public static final String ACTION_WEATHER_SERVICE_GETDATA = "com.solveren.Weather_SERVICE_GETDATA";
	
	public static final String APIKEY = "YOUR_API_KEY";
	/**
	 * 5 * 60 * 1000 = 300,000 ms, five minutes.
	 */
	public static final long INITIAL_FIX_FREQUENCY = 5 * 60 * 1000; // In milliseconds
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, thirty minutes; the product is computed as int before
	 * widening to long, which fits far below the int limit.
	 */
	public static final long TRACKING_FREQUENCY = 1000 * 60 * 30; // In milliseconds
	/**
	 * 16,090 meters, roughly 16 km.
	 */
	public static final long TRACKING_DISTANCE = 16090; // Meters

	/**
	 * Same 300,000 ms, five minutes, as INITIAL_FIX_FREQUENCY.
	 */
	public static final long UPDATE_DELAY = 5 * 60 * 1000; // In milliseconds	
}
