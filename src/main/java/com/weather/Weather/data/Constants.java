package com.weather.Weather.data;

/**
 * Names shared across the app.
 */
public final class Constants {
	private Constants() {
	}

	/** Log tags, each switched on with "setprop log.tag.&lt;name&gt; DEBUG". */
	public enum LOGGING_META_TAGS {
		/**
		 * The constant names are the log tags, so renaming one changes the name to switch on.
		 */
		TwcAd,
		TwcBeacon,
		TwcCfgFiles,
		TwcLbs
	}
}
