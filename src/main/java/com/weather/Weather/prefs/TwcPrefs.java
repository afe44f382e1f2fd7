/*
 * Gives the whole app one shared Prefs over the TWC_FLAGSHIP_PREFS file, keyed by the Keys
 * constants.
 */
package com.weather.Weather.prefs;

/**
 * The app's own settings and one-time flags.
 */
public final class TwcPrefs {
	private TwcPrefs() {
	}

	public static Prefs<Keys> get() {
		return INSTANCE;
	}

	private static final String FILE_NAME = "TWC_FLAGSHIP_PREFS";

	private static final Prefs<Keys> INSTANCE = new Prefs<Keys>(FILE_NAME);

	/**
	 * Values are stored under each constant's name, so renaming a constant loses its saved value.
	 */
	public enum Keys {
		ACCEPTED_LEGAL_AGREEMENTS,
		SESSIONM_DISMISS_TIME,
		SESSIONM_KILL,
		SESSIONM_OPTED_OUT,
		SESSIONM_TRANSITION_DELAY,
		TUTORIAL_FORECAST_HOURLY,
		TUTORIAL_FORECAST_TEN_DAY,
		TUTORIAL_INTERACTIVE_MAP,
		TUTORIAL_NOW,
		TUTORIAL_STATIC_MAP,
		USE_LBS
	}
}
