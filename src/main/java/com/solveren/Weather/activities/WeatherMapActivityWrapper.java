package com.solveren.Weather.activities;

import android.content.Context;
import android.content.Intent;

/**
 * This class provides a safe wrapper for the WeatherMapActivity
 * class.  It will throw an exception if WeatherMapActivity cannot
 * be used.
 */
public class WeatherMapActivityWrapper
{
	static
	{
		try
		{
			// Throws if the map class cannot be loaded, which makes loading of this wrapper class
			// fail.
			Class.forName("com.solveren.Weather.activities.WeatherMapActivity");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void checkAvailable()
	{
		// Calling this only forces the class to load.
	}
	
	static Intent getIntent(Context context)
	{
		// Only call this after checkAvailable() has succeeded.
		return new Intent(context, WeatherMapActivity.class);
	}
}
