package com.weather.Weather.activity;

/**
 * A screen that shows how long ago its data was fetched.
 */
public interface UpdateTimeable {
	/** Shows the time again and schedules the next showing when the text will change. */
	void updateLastUpdateTime();
}
