package com.weather.Weather.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Questions about the device and the screen.
 */
public final class UIUtil {
	private UIUtil() {
	}

	/** A large or extra large screen. */
	public static boolean isTablet(Context context) {
		// Size values rise small, normal, large, xlarge, so this covers large and xlarge; an
		// undefined size does not count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The first Kindle Fire, which has no location services. */
	public static boolean isOGKindle() {
		// Both fields must match exactly, case included.
		return "Amazon".equals(Build.MANUFACTURER) && "Kindle Fire".equals(Build.MODEL);
	}

	public static boolean isInLandscape(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Android 4.0 or later. */
	public static boolean isIceCreamSandwich(Context context) {
		// The context is not used.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
