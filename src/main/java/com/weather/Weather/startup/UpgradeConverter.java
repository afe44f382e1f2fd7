package com.weather.Weather.startup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.startup.OldPrefs.OldKeys;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.DataAccessLayer;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the data of an older install once: its locations from the LocationListProvider into
 * the saved locations, and its settings from the old preferences file. What is converted is
 * removed from the old stores, so a second call finds nothing to do.
 */
public final class UpgradeConverter {
	private static final String TAG = "UpgradeConverter";

	private UpgradeConverter() {
	}

	/**
	 * Saves the old locations in their order, skipping the follow-me one, then makes the old
	 * current and home locations current and home again.
	 */
	public static void convertLocations() {
		final ContentResolver resolver = DataAccessLayer.getAppContext().getContentResolver();
		final SavedLocations savedLocations = SavedLocations.get();
		final Map<Long, Integer> indexById = new HashMap<Long, Integer>();
		// Sorted by the old "idx" column, so locations are added in their old order.
		final Cursor locations = resolver.query(LocationListProvider.CONTENT_URI_LOCATIONS, null, null, null, "idx");
		// Without the old provider nothing is converted and nothing is deleted.
		if (locations == null) {
			return;
		}
		try {
			final CursorHelper row = new CursorHelper(locations);
			while (locations.moveToNext()) {
				// A bad row is logged and skipped, and the other rows are still converted.
				try {
					if ("true".equalsIgnoreCase(row.getString(LocationListProvider.FROM_FOLLOWME))
							|| OldLocationType.getMember(row.getInt(LocationListProvider.TYPE)) == OldLocationType.eLocationEmpty) {
						continue;
					}
					final TwcLocation location = toLocation(row);
					if (location.isValid()) {
						final String nickname = row.getString(LocationListProvider.NICKNAME);
						savedLocations.addLocation(location, nickname != null ? nickname : location.getName(), -1);
						// Maps the old row id to the new index, for the home and current ids read
						// below. A row that was not saved has no entry.
						indexById.put(row.getLong(LocationListProvider._ID), savedLocations.createSnapshot().findUserIndex(location));
					}
				} catch (Exception e) {
					Log.w(TAG, "old location skipped", e);
				}
			}
		} finally {
			locations.close();
		}
		final Cursor weatherData = resolver.query(LocationListProvider.CONTENT_URI_WEATHERDATA, null, null, null, null);
		if (weatherData != null) {
			try {
				final CursorHelper row = new CursorHelper(weatherData);
				if (weatherData.moveToFirst()) {
					// An id with no entry, such as the follow-me location's, gives null and leaves
					// that setting as it was.
					final Integer home = indexById.get(row.getLong(LocationListProvider.HOME_LOCATION));
					if (home != null) {
						savedLocations.setHomeLocation(home);
					}
					final Integer current = indexById.get(row.getLong(LocationListProvider.CURRENT_LOCATION));
					if (current != null) {
						savedLocations.setCurrentLocation(current);
					}
				}
			} finally {
				weatherData.close();
			}
		}
		// Deleting the old rows makes a second call do nothing. This runs only after the home and
		// current ids were read.
		resolver.delete(LocationListProvider.CONTENT_URI_LOCATIONS, null, null);
	}

	/** An old row as a location; the old time zone is an offset from GMT in hours. */
	private static TwcLocation toLocation(CursorHelper row) throws JSONException {
		final JSONObject json = new JSONObject();
		for (String column : new String[] { "key", "name", "city", "state", "country", "countryCode", "zip" }) {
			json.put(column, row.getString(column));
		}
		json.put("lat", row.getBigDecimal("lat")).put("lng", row.getBigDecimal("lng"));
		final String offset = row.getString("tz");
		if (offset != null) {
			// Hours become whole minutes: "-3.5" gives -210 minutes and "GMT-03:30", and "5.75"
			// gives "GMT+05:45". A tz that is not a number throws, and the row is skipped.
			final int minutes = Math.round(Float.parseFloat(offset) * 60);
			json.put("tz", String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
		}
		return new TwcLocation(json);
	}

	/** Takes over the old units and location-use settings. */
	public static void convertSettings(Context context) {
		final String units = OldPrefs.get().getString(OldKeys.UNITS, null);
		if (units != null && units.length() > 0) {
			// Only the first letter is kept, in upper case: "metric" becomes "M".
			DataConverter.setUnits(units.substring(0, 1).toUpperCase(Locale.US), context);
			// Removed only after it was taken over, so a failure before this point leaves it for
			// the next call.
			OldPrefs.get().remove(OldKeys.UNITS);
		}
		// contains is checked first, so a missing old value does not write false into the new
		// settings.
		if (OldPrefs.get().contains(OldKeys.USE_LBS)) {
			TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, OldPrefs.get().getBoolean(OldKeys.USE_LBS, false));
			OldPrefs.get().remove(OldKeys.USE_LBS);
		}
	}
}
