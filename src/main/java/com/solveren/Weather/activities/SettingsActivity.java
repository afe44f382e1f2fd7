/*
 * A preference screen for units and the factoid toggle. Values are read from the "twcprefs"
 * SharedPreferences into the preference widgets when the screen is created. They are written back
 * only when the back key is pressed. It also loads a DynamicConfig asynchronously and, once that
 * succeeds, sends a page beacon using the BeaconPage values this class returns.
 */
package com.solveren.Weather.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.solveren.Weather.R;
import com.solveren.Weather.data.ads.DynamicConfig;
import com.solveren.Weather.interfaces.BeaconPage;

public class SettingsActivity extends PreferenceActivity implements BeaconPage {

	ListPreference mUnits;
	CheckBoxPreference mFactoids;

	SharedPreferences mPrefs;

	/**
	 * Static, so it holds the most recently loaded config across instances; it is set only in the
	 * success callback.
	 */
	private static DynamicConfig mDynamicConfig = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		mPrefs = this.getSharedPreferences("twcprefs",
				Context.MODE_PRIVATE);

		// These keys must exist in R.xml.preferences, because findPreference returns null for a
		// missing key.
		mUnits = (ListPreference) findPreference("settings_units");

		mFactoids = (CheckBoxPreference) findPreference("settings_factoid");

		Log.d("DEBUG", "RETRIEVING PREFS: SEVERE FILTER = "
				+ mPrefs.getString("twcSevereFilter", "-1"));

		// When nothing is stored, units default to "E" and factoids to enabled.
		mUnits.setValue(mPrefs.getString("twcUnits", "E"));

		mFactoids.setChecked(mPrefs.getBoolean("twcFactoid", true));

		DynamicConfig dynamicConfig = new DynamicConfig(this);
		// Only run acts; error and status do nothing, so a failed load sends no beacon.
		dynamicConfig.setHandler(new DynamicConfig.PostHandler() {
			@Override
			public void run(DynamicConfig dc) {
				mDynamicConfig = dc;
				mDynamicConfig.throwPageBeacon(SettingsActivity.this,
						SettingsActivity.this, null);
			}

			@Override
			public void error(int id, String msg, DynamicConfig dc) {
			}

			@Override
			public void status(String STATUS_LOADED, DynamicConfig dc) {
			}
		});
		dynamicConfig.Load(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the back key saves, so leaving the screen any other way discards the edits.
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("twcUnits", mUnits.getValue());

			// The severe filter is always stored as disabled
			edit.putString("twcSevereFilter", "-1");
			edit.putBoolean("twcFactoid", mFactoids.isChecked());

			// This flag is only ever set to true here, so unchecking factoids does not clear it.
			if (mFactoids.isChecked()) {
				edit.putBoolean("com.solverenSHOW_FACTOID", true);
			}

			Log.d("DEBUG", "STORING PREFS: SEVERE FILTER = " + "-1");

			// commit writes synchronously, so the values are stored before finish.
			edit.commit();
			finish();
			return true;
		}
		return false;
	}

	@Override
	public String adEnabled() {
		return "ads_n";
	}

	@Override
	public String getPageName() {
		return "/settings";
	}

	@Override
	public String getPageNumber() {
		return "1";
	}

	@Override
	public String getClip() {
		return "nl";
	}

	@Override
	public String getLayer() {
		return "nl";
	}

	@Override
	public String getPoints() {
		return "nl";
	}

}
