package com.weather.Weather.sessionm;

/**
 * The timing of the achievement overlay: how long after an achievement it appears, and how long it
 * stays, in milliseconds. The remote rating config may override both.
 */
public final class CustomAchievement {
	/**
	 * Milliseconds as strings: 1000 is one second and 5000 is five seconds.
	 */
	public static final String DEFAULT_TRANSITION_DELAY_STRING = "1000";
	public static final String DEFAULT_DISMISS_TIME_STRING = "5000";

	private CustomAchievement() {
	}
}
