package com.solveren.Weather.activities;

import com.solveren.Weather.data.ads.AdCallHandler;

/**
 * The older generation's video player, of which only the ad handler that AdActivity reads for
 * its caller is here; nothing sets it yet, so its ad opens nothing.
 */
public class twcVideoPlayer {

	public static AdCallHandler mAdCallHander;
}
