package com.weather.Weather.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.weather.dal.DataAccessLayer;

/**
 * The application: holds the root context that the app's classes reach resources through, and
 * starts the data access layer.
 */
public class FlagshipApplication extends Application {

	/**
	 * Read once when the class loads; a later change of the log level has no effect in this
	 * process.
	 */
	public static final boolean LOG_UI = Log.isLoggable("TwcUi", Log.DEBUG);

	public static final boolean LOG_WIDGET = Log.isLoggable("TwcWidget", Log.DEBUG);

	private static Context rootContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the data layer starts, so code run from init can already reach the root
		// context.
		rootContext = getApplicationContext();
		DataAccessLayer.init(this);
	}

	/**
	 * Null until onCreate has run.
	 */
	public static Context getRootContext() {
		return rootContext;
	}

	/** True only in a debug build made by the build server; this build is not one. */
	public static boolean isBuildServerDebug() {
		return false;
	}
}
