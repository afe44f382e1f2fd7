package com.solveren.Weather.activities;

import com.solveren.Weather.data.ads.AdCallHandler;

/**
 * The older generation's severe weather alert screen, of which only the ad handler that AdActivity reads for
 * its caller is here; nothing sets it yet, so its ad opens nothing.
 */
public class twcSWAActivity {

	/**
	 * Static, so every caller shares one handler; null until set.
	 */
	public static AdCallHandler mAdCallHander;
}
