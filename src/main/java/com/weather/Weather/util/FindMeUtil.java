package com.weather.Weather.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.solveren.Weather.R;
import com.weather.Weather.editlocation.ManageLocationsFragment;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.system.SystemUtils;

/**
 * Turns "find me" on: asks for the use of location where the user has not allowed it yet, and
 * sends the user to the device's location settings where location is off.
 */
public final class FindMeUtil {
	private FindMeUtil() {
	}

	/** Turns follow-me on when the user allows location use, the device has it, and it is off. */
	public static void activateLBSIfNeeded(SavedLocationsSnapshot snapshot) {
		// Acts only when follow-me has no status yet, the user has allowed location use, and the
		// device offers it.
		if (snapshot.getFollowMeStatus() == null && TwcPrefs.get().getBoolean(TwcPrefs.Keys.USE_LBS, false) && SystemUtils.lbsIsAvailable()) {
			SavedLocations.get().activateLbs(-1);
		}
	}

	/** The "find my location" row: asks for location use when needed, then turns follow-me on. */
	public static void showLBSDialog(final FragmentActivity activity, ManageLocationsFragment fragment) {
		if (TwcPrefs.get().getBoolean(TwcPrefs.Keys.USE_LBS, false)) {
			enable(activity);
			return;
		}
		// Declining only closes the dialog; USE_LBS stays false, so the question comes again on
		// the next call.
		new AlertDialog.Builder(activity).setMessage(R.string.lbs_dialog_text)
				.setPositiveButton(R.string.dialog_enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The allowance is stored before enable runs, so later calls skip this
						// dialog even when the device has location off.
						TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, true);
						enable(activity);
					}
				})
				.setNegativeButton(R.string.dialog_disable, null).show();
	}

	private static void enable(Activity activity) {
		if (SystemUtils.lbsIsAvailable()) {
			SavedLocations.get().activateLbs(-1);
		} else {
			// Nothing is turned on here; follow-me waits until a later call finds location on.
			showLBSDisabledDialogFragment(activity);
		}
	}

	/** Offers the device's location settings, where location is turned off. */
	public static void showLBSDisabledDialogFragment(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.lbs_disabled_dialog_text)
				.setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nothing is checked when the user comes back from the settings screen.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.dialog_later, null).show();
	}
}
