/*
 * Checks that an older install's places and settings are taken over when the launcher first
 * starts. The test fills the LocationListProvider tables and two old preference files, then starts
 * WeatherController under Robolectric. It then calls both UpgradeConverter conversions again and
 * checks that the converted list and settings are as the first run left them. The server rule
 * points the app's data server setting at the local stub server before the launcher runs.
 */
package com.weather.Weather.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ServerRule;

/** The data of an older install is converted once, when the launcher first starts. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeConverterTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one old location row. Every row gets the same coordinates and a tz of -5.0 hours,
     * which the test later expects as a raw offset of -5 * 3600 * 1000 = -18,000,000 ms.
     * fromFollowMe is stored as the string "true" or "false", not as a boolean.
     */
    private static ContentValues row(String key, String name, int idx, int type, String fromFollowMe) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("name", name);
        values.put("city", name);
        values.put("idx", idx);
        values.put("type", type);
        values.put("lat", 40.0);
        values.put("lng", -75.5);
        values.put("tz", -5.0);
        values.put("fromFollowMe", fromFollowMe);
        return values;
    }

    @Test
    public void oldLocationsAndSettingsAreConvertedOnce() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // The returned Uri is kept because its last path segment is the new row's id, which is
        // then stored as both the current and the home place.
        Uri first = resolver.insert(LocationListProvider.CONTENT_URI_LOCATIONS, row("USPA1290", "Philadelphia", 1, 1, "false"));
        resolver.insert(LocationListProvider.CONTENT_URI_LOCATIONS, row("USNY0996", "New York", 2, 1, "false"));
        // Newark is a follow-me row and Nowhere has type 0. The count of 2 asserted below expects
        // only Philadelphia and New York to be carried over.
        resolver.insert(LocationListProvider.CONTENT_URI_LOCATIONS, row("USNJ0355", "Newark", 0, 1, "true"));
        resolver.insert(LocationListProvider.CONTENT_URI_LOCATIONS, row("USXX0000", "Nowhere", 3, 0, "false"));
        ContentValues weatherData = new ContentValues();
        long firstId = Long.parseLong(first.getLastPathSegment());
        weatherData.put(LocationListProvider.CURRENT_LOCATION, firstId);
        weatherData.put(LocationListProvider.HOME_LOCATION, firstId);
        // A null selection updates the weatherdata rows as a whole, so Philadelphia's id becomes
        // both the current and the home place.
        resolver.update(LocationListProvider.CONTENT_URI_WEATHERDATA, weatherData, null, null);
        // commit() writes synchronously, so the old units and location settings are stored before
        // the launcher reads them.
        context.getSharedPreferences("TWC_PREFS", Context.MODE_PRIVATE).edit().putString("UNITS", "METRIC").putBoolean("USE_LBS", true).commit();

        // Sets the old generation's privacy flag; the launcher must then show no "legal" fragment.
        context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit().putBoolean("agreedToPrivacyPolicy", true).commit();

        WeatherController launcher = Robolectric.buildActivity(WeatherController.class).setup().get();
        assertNull(launcher.getSupportFragmentManager().findFragmentByTag("legal"));
        // the widget set-up converts again; nothing is left to take over
        UpgradeConverter.convertLocations();
        UpgradeConverter.convertSettings(context);

        SavedLocationsSnapshot snapshot = SavedLocations.get().createSnapshot();
        assertEquals(2, snapshot.getCount());
        assertEquals("Philadelphia", snapshot.getCurrentLocation().getName());
        assertEquals("Philadelphia", snapshot.getHomeLocation().getName());
        assertEquals("New York", snapshot.getLocationFromList(1).getName());
        // The -5.0 hours from the row become a raw offset of -18,000,000 ms.
        assertEquals(-5 * 3600 * 1000, snapshot.getCurrentLocation().getTimeZone().getRawOffset());
        assertEquals(DataConverter.UnitType.METRIC, DataConverter.getCurrentUnitType(context));
        assertTrue(TwcPrefs.get().getBoolean(TwcPrefs.Keys.USE_LBS, false));
        // After conversion the old file no longer holds the UNITS key.
        assertFalse(context.getSharedPreferences("TWC_PREFS", Context.MODE_PRIVATE).contains("UNITS"));
    }
}
