package com.solveren.Weather.activities;

import android.app.Activity;

/**
 * The base of the place tabs, as ListViewWithSideSwipe sees its context: a side swipe moves to
 * the next or the previous saved place.
 */
public abstract class WeatherTabActivity extends Activity {

	/**
	 * WeatherTabsActivity wraps past the last place to the first.
	 */
	public abstract void nextLocation();

	public abstract void previousLocation();
}
