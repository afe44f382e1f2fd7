package com.weather.Weather.util;

import android.content.Context;
import android.content.Intent;

/**
 * The units the user shows weather in. They are kept where the older generation keeps them, the
 * "twcUnits" value of the "twcprefs" preferences: "E" is English, "H" hybrid (Celsius, wind in mph),
 * anything else metric.
 */
public final class DataConverter {

	/** The unit systems. */
	public enum UnitType {
		ENGLISH,
		METRIC,
		HYBRID
	}

	public static final String UNIT_CHANGE = "com.weather.Weather.UNIT_CHANGE";

	private static final String PREFS = "twcprefs";
	private static final String UNITS = "twcUnits";

	private DataConverter() {
	}

	public static String getUnits(Context context) {
		// With nothing stored yet, the units read as "E", English.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(UNITS, "E");
	}

	public static UnitType getCurrentUnitType(Context context) {
		final String units = getUnits(context);
		// Only exactly "E" and "H" are told apart; every other stored value reads as metric.
		return "E".equals(units) ? UnitType.ENGLISH : "H".equals(units) ? UnitType.HYBRID : UnitType.METRIC;
	}

	/** Keeps the units and, when they changed, sends the UNIT_CHANGE broadcast. */
	public static void setUnits(String units, Context context) {
		// Comparing first keeps an unchanged value from being written or broadcast again; a null
		// units throws here.
		if (!units.equals(getUnits(context))) {
			// commit() returns only once the value is written, so it is stored before the
			// broadcast goes out.
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(UNITS, units).commit();
			context.sendBroadcast(new Intent(UNIT_CHANGE));
		}
	}
}
