/*
 * Every static getter and done go through prefs, which opens the file "gadget_" plus the id, and
 * onCreate points the PreferenceManager at the same file, so the screen's controls write exactly
 * where the getters read. The screen is built in code: a place list with "follow me" first, a
 * display name, units, alert filter, tone and vibration, then an OK item. The result stays
 * cancelled until done marks the gadget finished, redraws it and returns the id with RESULT_OK.
 */
package com.solveren.Weather.activities.gadget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.solveren.Weather.R;
import com.solveren.Weather.utils.StringPlaces;
import com.solveren.service.WeatherGadgetProvider;

/**
 * Configures one gadget: its place ("follow me" or a saved place), the name it shows, its units,
 * the severe alerts it announces, their tone and vibration. The settings of gadget n are kept in
 * the preferences "gadget_n"; the static getters read them.
 */
public class WeatherGadgetConfigurePreferences extends PreferenceActivity {

	/** The place of a gadget that follows the device. */
	public static final String FOLLOW_ME = "***FOLLOWME***";

	/**
	 * Key names shared by the screen's controls and the static getters; renaming one orphans
	 * values already stored.
	 */
	private static final String LOC = "loc";
	private static final String DISP = "disp";
	private static final String UNITS = "units";
	private static final String FILTER = "filter";
	private static final String RINGTONE = "ringtone";
	private static final String VIBRATE = "vibrate";
	private static final String DONE = "done";

	/**
	 * The host's widget id from the intent; it picks the preferences file.
	 */
	private int gadgetId;

	private static SharedPreferences prefs(Context c, int gadgetId) {
		return c.getSharedPreferences("gadget_" + gadgetId, Context.MODE_PRIVATE);
	}

	public static void deleteGadgetPref(Context c, int gadgetId) {
		// clear drops every key, so afterwards doesGadgetHaveConfig and isGadgetConfigDone both
		// return false.
		prefs(c, gadgetId).edit().clear().commit();
	}

	public static boolean doesGadgetHaveConfig(Context c, int gadgetId) {
		// Only the stored place counts here, not the finished mark.
		return prefs(c, gadgetId).contains(LOC);
	}

	public static boolean isGadgetConfigDone(Context c, int gadgetId) {
		return prefs(c, gadgetId).getBoolean(DONE, false);
	}

	/** A location id, or FOLLOW_ME. */
	public static String getGadgetLoc(Context c, int gadgetId) {
		return prefs(c, gadgetId).getString(LOC, FOLLOW_ME);
	}

	public static String getGadgetDisp(Context c, int gadgetId) {
		return prefs(c, gadgetId).getString(DISP, "");
	}

	/** "E" for English, else metric. */
	public static String getGadgetUnits(Context c, int gadgetId) {
		return prefs(c, gadgetId).getString(UNITS, "E");
	}

	/** The lowest urgency announced, "-1" for none. */
	public static String getGadgetNotificationFilter(Context c, int gadgetId) {
		return prefs(c, gadgetId).getString(FILTER, "-1");
	}

	public static String getGadgetRingtone(Context c, int gadgetId) {
		return prefs(c, gadgetId).getString(RINGTONE, "");
	}

	public static boolean getGadgetVibrate(Context c, int gadgetId) {
		return prefs(c, gadgetId).getBoolean(VIBRATE, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gadgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Set first so leaving by back reports cancellation, which a widget host takes as not to
		// add the gadget.
		setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gadgetId));
		// Must come before the controls below so their values land in this gadget's file.
		getPreferenceManager().setSharedPreferencesName("gadget_" + gadgetId);

		// Reads the saved places from the app's main preferences.
		final StringPlaces places = new StringPlaces(getSharedPreferences("twcprefs", MODE_PRIVATE).getString("twcMyLocations", ""), false);
		// One extra slot: index 0 is follow me, so two saved places give three entries with the
		// places at 1 and 2.
		final CharSequence[] names = new CharSequence[places.size() + 1];
		final CharSequence[] ids = new CharSequence[places.size() + 1];
		names[0] = getString(R.string.gadget_follow_me);
		ids[0] = FOLLOW_ME;
		for (int i = 0; i < places.size(); i++) {
			names[i + 1] = places.getLocation(i).getDisplayName();
			ids[i + 1] = places.getLocation(i).getLocationID();
		}

		final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.addPreference(list(LOC, R.string.gadget_location, names, ids, FOLLOW_ME));
		final EditTextPreference disp = new EditTextPreference(this);
		disp.setKey(DISP);
		disp.setTitle(R.string.gadget_display_name);
		screen.addPreference(disp);
		screen.addPreference(list(UNITS, R.string.settings_units, getResources().getStringArray(R.array.gadget_units_entries),
				new CharSequence[] {"E", "M"}, "E"));
		// These values must line up in order with the labels of the entries array.
		screen.addPreference(list(FILTER, R.string.gadget_alerts, getResources().getStringArray(R.array.gadget_filter_entries),
				new CharSequence[] {"-1", "3", "2", "1"}, "-1"));
		final RingtonePreference ringtone = new RingtonePreference(this);
		ringtone.setKey(RINGTONE);
		ringtone.setTitle(R.string.ringtone);
		ringtone.setRingtoneType(android.media.RingtoneManager.TYPE_NOTIFICATION);
		screen.addPreference(ringtone);
		final CheckBoxPreference vibrate = new CheckBoxPreference(this);
		vibrate.setKey(VIBRATE);
		vibrate.setTitle(R.string.vibrate);
		screen.addPreference(vibrate);
		// Has no key, so it stores nothing and only runs done when tapped.
		final Preference done = new Preference(this);
		done.setTitle(R.string.ok);
		done.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				done();
				return true;
			}
		});
		screen.addPreference(done);
		setPreferenceScreen(screen);
	}

	private ListPreference list(String key, int title, CharSequence[] entries, CharSequence[] values, String defaultValue) {
		final ListPreference list = new ListPreference(this);
		list.setKey(key);
		list.setTitle(title);
		list.setEntries(entries);
		list.setEntryValues(values);
		list.setDefaultValue(defaultValue);
		return list;
	}

	/** Keeps the settings, has the gadget drawn and hands its id back to the host. */
	public void done() {
		final SharedPreferences.Editor editor = prefs(this, gadgetId).edit();
		// Writes back the place read, or FOLLOW_ME when none, so the place key surely exists and
		// doesGadgetHaveConfig turns true; commit lands before the redraw reads it.
		editor.putString(LOC, getGadgetLoc(this, gadgetId)).putBoolean(DONE, true).commit();
		// The last argument says whether the gadget follows the device.
		WeatherGadgetProvider.refreshGadget(this, gadgetId, FOLLOW_ME.equals(getGadgetLoc(this, gadgetId)));
		// RESULT_OK with the id tells the host to keep the gadget.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gadgetId));
		finish();
	}
}
