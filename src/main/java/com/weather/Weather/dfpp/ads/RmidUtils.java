package com.weather.Weather.dfpp.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.weather.Weather.util.FlagshipApplication;

import java.util.UUID;

/**
 * The random id of this install, made on first use and kept in the app's preferences.
 */
public final class RmidUtils {
	private static final String PREFS = "rmid";
	private static final String KEY = "rmid";

	private RmidUtils() {
	}

	/**
	 * Synchronized so that two first calls cannot each make and store a different id.
	 */
	public static synchronized String getRmid() {
		final SharedPreferences prefs = FlagshipApplication.getRootContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String rmid = prefs.getString(KEY, null);
		if (rmid == null) {
			// 32 hex digits: a random UUID with its four dashes taken out.
			rmid = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is stored before it is returned.
			prefs.edit().putString(KEY, rmid).commit();
		}
		return rmid;
	}
}
