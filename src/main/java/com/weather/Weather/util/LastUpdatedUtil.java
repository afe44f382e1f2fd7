package com.weather.Weather.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.solveren.Weather.R;

import java.util.concurrent.TimeUnit;

/**
 * The text that tells how long ago data was fetched, and when that text will change.
 */
public final class LastUpdatedUtil {

	private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
	private static final long HOUR = TimeUnit.HOURS.toMillis(1);

	private LastUpdatedUtil() {
	}

	/**
	 * "Updated just now" in the first minute, "Updated 5 min ago" in the first hour, then the time
	 * of day; empty when there was no update.
	 */
	public static String calculateLastUpdatedString(Context context, long lastUpdatedMs) {
		if (lastUpdatedMs <= 0) {
			return "";
		}
		final long age = System.currentTimeMillis() - lastUpdatedMs;
		// A last update in the future gives a negative age, which reads as just now.
		if (age < MINUTE) {
			return context.getString(R.string.last_updated_now);
		}
		if (age < HOUR) {
			// Integer division rounds down: an age of 5 min 59 s reads as 5 min.
			return context.getString(R.string.last_updated_minutes, age / MINUTE);
		}
		return context.getString(R.string.last_updated_at, DateFormat.getTimeFormat(context).format(lastUpdatedMs));
	}

	/** Milliseconds until the text changes; 0 when it no longer does. */
	public static long calculateDelayBeforeNextUpdate(long lastUpdatedMs) {
		final long age = System.currentTimeMillis() - lastUpdatedMs;
		// From an hour on the text shows a fixed time, so no further refresh is needed.
		if (lastUpdatedMs <= 0 || age >= HOUR) {
			return 0;
		}
		// Waits until the age reaches the next whole minute: an age of 90 s gives 30 s.
		return MINUTE - age % MINUTE;
	}
}
