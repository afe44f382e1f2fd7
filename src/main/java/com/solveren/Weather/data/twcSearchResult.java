/*
 * Wraps a found or saved place and loads that place's current conditions into a
 * twcCurrentConditions of its own. The outcome is sent to an Android Handler as a message whose
 * obj is this result.
 */
package com.solveren.Weather.data;

import android.content.Context;
import android.os.Handler;

import com.solveren.Weather.activities.WeatherConstants;
import com.solveren.Weather.utils.StringLocation;

/**
 * A place found by a search or saved, whose current conditions it loads: the handler then gets
 * GOT_LOADED_LOC (307) with this result, or FAILED_LOADED_LOC (309).
 */
public class twcSearchResult {

	private final StringLocation mPlace;
	/**
	 * Made once per result, so getCC returns the conditions that LoadLocation filled once the
	 * message arrives.
	 */
	private final twcCurrentConditions mCC = new twcCurrentConditions();

	public twcSearchResult(Context context, StringLocation place) {
		mPlace = place;
	}

	public void LoadLocation(final Handler handler, Context ctx) {
		// The listener is set before UpdateLocation is called. Calling again replaces it, and
		// status reports are ignored.
		mCC.setHandler(new twcBaseWeatherData.PostHandler() {
			@Override
			public void run(String response) {
				handler.obtainMessage(WeatherConstants.GOT_LOADED_LOC, twcSearchResult.this).sendToTarget();
			}

			@Override
			public void error(int code, String error) {
				handler.obtainMessage(WeatherConstants.FAILED_LOADED_LOC, twcSearchResult.this).sendToTarget();
			}

			@Override
			public void status(String status) {
			}
		});
		mCC.UpdateLocation(mPlace.getLocationID(), ctx, false);
	}

	public twcCurrentConditions getCC() {
		return mCC;
	}

	public String getLocationId() {
		return mPlace.getLocationID();
	}

	public String getDisplayName() {
		return mPlace.getDisplayName();
	}
}
