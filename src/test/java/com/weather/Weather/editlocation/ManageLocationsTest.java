/*
 * Drives the places screen, the main screen and the settings screen through Robolectric against
 * the ServerRule server. Every test then checks the saved list through a fresh
 * SavedLocationsSnapshot. Each test begins with Atlanta saved, so row and index numbers count from
 * that one place. Searches, location fixes and edits run partly off the main thread, so the
 * helpers poll with waitFor or idle the main looper before asserting. Phone and large landscape
 * layouts are both covered, the latter through a Config qualifier.
 */
package com.weather.Weather.editlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.activity.ManageLocationsActivity;
import com.weather.Weather.activity.SettingsActivity;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.LocationChangeBroadcaster;
import com.weather.dal.locations.LocationItemOptions;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.SevereNotification;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.weather.dal.util.ChangeBroadcaster.ChangeListener;

import java.util.EnumSet;

import replacement.ServerRule;
import replacement.Waiting.Condition;

/** Managing and editing the saved places, and the settings, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class ManageLocationsTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Atlanta, saved under the name "Atlanta, GA", is place 0 in every test.
     */
    @Before
    public void startsWithOnePlace() throws Exception {
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, false);
        SavedLocations.get().addLocation(TwcDataServer.searchLocations("Atlanta").getFirstLocation(), "Atlanta, GA", -1);
    }

    /**
     * A new snapshot on every call, so each assertion sees the list as it is now, not as it was at
     * an earlier call.
     */
    private static SavedLocationsSnapshot saved() {
        return SavedLocations.get().createSnapshot();
    }

    /**
     * The query arrives as a search intent on the running activity; the wait ends only when the
     * saved count reaches count, so a search that adds nothing times out.
     */
    private static void search(ActivityController<ManageLocationsActivity> controller, String query, final int count) throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitFor(new Condition() { public boolean holds() { return saved().getCount() == count; } });
    }

    /** Ticks the row's check box, which shows the delete and move bar. */
    private static void select(ManageLocationsActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.manage_locations_list);
        ManageLocationsAdapter adapter = (ManageLocationsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        adapter.getView(row, null, list).findViewById(R.id.check_box).performClick();
    }

    /**
     * Waits until the temperature view has any text, which it gets only after the weather has
     * loaded.
     */
    private static String temperatureOnTheMainScreen() throws Exception {
        final WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().get();
        final TextView temperature = (TextView) controller.findViewById(R.id.temperature);
        waitFor(new Condition() { public boolean holds() { return temperature.getText().length() > 0; } });
        return temperature.getText().toString();
    }

    @Test
    public void placesAreAddedByNameAndPostalCodeDeletedAndReordered() throws Exception {
        ActivityController<ManageLocationsActivity> controller = Robolectric.buildActivity(ManageLocationsActivity.class).setup();
        ManageLocationsActivity activity = controller.get();
        // Each search adds its first match, so the count grows to 2 and then to 3.
        search(controller, "London", 2);
        search(controller, "80202", 3);
        assertEquals("UKXX0085", saved().getLocationFromList(1).getKey());
        // The newly added place, USCO0105 found by postal code, becomes the current location.
        assertEquals("USCO0105", saved().getCurrentLocation().getKey());

        // Row 2 holds USCO0105; moving it up swaps it with London, and the current index follows
        // it from 2 to 1.
        select(activity, 2);
        activity.findViewById(R.id.move_up).performClick();
        assertEquals("USCO0105", saved().getLocationFromList(1).getKey());
        assertEquals(1, saved().getCurrentLocationIndex());

        // Deleting Atlanta at row 0 leaves 2 places and moves USCO0105 from index 1 to 0.
        select(activity, 0);
        activity.findViewById(R.id.delete_location).performClick();
        assertEquals(2, saved().getCount());
        assertEquals("USCO0105", saved().getLocationFromList(0).getKey());
        assertEquals("28\u00ba", temperatureOnTheMainScreen());
    }

    /** The device is at the position; the find-my-location row is tapped, and the app waits for the flag. */
    private static void findMeAt(ListView list, double latitude, double longitude, final LocationChange.Flags flag) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix carries the current time rather than the default of 0.
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        final EnumSet<LocationChange.Flags> seen = EnumSet.noneOf(LocationChange.Flags.class);
        // Flags may arrive on another thread, so adding and reading them both lock the set.
        ChangeListener<LocationChange> listener = new ChangeListener<LocationChange>() {
            public void onChange(LocationChange change) {
                synchronized (seen) {
                    seen.addAll(change.getFlags());
                }
            }
        };
        LocationChangeBroadcaster.get().addListener(listener);
        // Position 1 is the find-my-location row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // If a confirmation dialog is showing, its positive button accepts it, so the lookup
        // proceeds either way.
        if (ask != null && ask.isShowing()) {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(new Condition() { public boolean holds() { synchronized (seen) { return seen.contains(flag); } } });
        LocationChangeBroadcaster.get().removeListener(listener);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void findMeFarFromEveryPlaceKeepsTheListAndNearDenverPutsDenverFirst() throws Exception {
        ManageLocationsActivity activity = Robolectric.buildActivity(ManageLocationsActivity.class).setup().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.manage_locations_list);
        ManageLocationsAdapter adapter = (ManageLocationsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        ShadowLooper.idleMainLooper();

        // A point in the open Pacific is near no known place, so activation fails and the list
        // keeps its one row with Atlanta still current.
        findMeAt(list, 0.0, -150.0, LocationChange.Flags.FOLLOW_ME_ACTIVATION_FAILURE);
        assertEquals(1, adapter.getCount());
        assertEquals("Atlanta, GA", ((TextView) adapter.getView(0, null, list).findViewById(R.id.location_name)).getText().toString());
        assertEquals(0, saved().getCurrentLocationIndex());

        // A fix near Denver activates follow-me, which adds Denver as a second row placed first.
        findMeAt(list, 39.70, -105.0, LocationChange.Flags.FOLLOW_ME_ACTIVATED);
        assertEquals(2, adapter.getCount());
        assertEquals("Denver, CO", ((TextView) adapter.getView(0, null, list).findViewById(R.id.location_name)).getText().toString());
        // the main screen's drop-down: row 0 is the follow-me place
        final WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().get();
        // Selecting row 0 switches to the follow-me place, and its loaded temperature is the same
        // 28º as the USCO0105 place in the first test.
        controller.onNavigationItemSelected(0, 0);
        final TextView temperature = (TextView) controller.findViewById(R.id.temperature);
        waitFor(new Condition() { public boolean holds() { return temperature.getText().toString().equals("28\u00ba"); } });
        assertEquals("Denver, CO", saved().getCurrentLocation().getName());
    }

    @Test
    public void aPlaceIsRenamedGivenAlertsAndABlankNicknameIsRefused() throws Exception {
        // London is added as place 1, after Atlanta.
        SavedLocations.get().addLocation(TwcDataServer.searchLocations("London").getFirstLocation(), "London", -1);
        ManageLocationsActivity activity = Robolectric.buildActivity(ManageLocationsActivity.class).setup().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.manage_locations_list);
        ShadowLooper.idleMainLooper();
        // on a phone-sized screen, London is edited first and left with Back
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row + 1), row + 1, row + 1);
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        list.performItemClick(list.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
        // Opening London and backing out before opening Atlanta checks that the edit screen shows
        // the place just chosen, not the one before.
        assertEquals("Atlanta, GA", ((TextView) activity.findViewById(R.id.set_mloc_nickname)).getText().toString());

        activity.findViewById(R.id.set_mloc_nickname).performClick();
        EditText nickname = (EditText) activity.findViewById(R.id.edit_set_mloc_nickname);
        // A nickname of only spaces is refused with a dialog and leaves the saved nickname
        // unchanged.
        nickname.setText("  ");
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refusal);
        assertTrue(refusal.isShowing());
        assertEquals("Atlanta, GA", saved().getOptions(0).getNickname());

        nickname.setText("Home town");
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.findViewById(R.id.radio_home).performClick();
        activity.findViewById(R.id.temp_notification_group).performClick();
        activity.findViewById(R.id.severe_notification_group).performClick();

        LocationItemOptions options = saved().getOptions(0);
        assertEquals("Home town", options.getNickname());
        assertTrue(options.hasTemperatureNotification());
        // Turning severe alerts on creates a notification at level 0; the next click turns it off,
        // leaving null.
        assertEquals(0, options.getSevereNotification().getLevel());
        assertEquals(saved().getLocationFromList(0), saved().getHomeLocation());

        activity.findViewById(R.id.severe_notification_group).performClick();
        assertNull(saved().getOptions(0).getSevereNotification());

        // London's alert level dialog opens on its saved level, which OK keeps
        SavedLocations.get().setOptions(1, new LocationItemOptions("London", null, false, new SevereNotification(2, false, null)));
        activity.onBackPressed();
        list.performItemClick(list.getChildAt(row + 1), row + 1, row + 1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.layout_alert_level).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, saved().getOptions(1).getSevereNotification().getLevel());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void aLargeLandscapeScreenEditsBesideTheList() throws Exception {
        ManageLocationsActivity activity = Robolectric.buildActivity(ManageLocationsActivity.class).setup().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.manage_locations_list);
        ShadowLooper.idleMainLooper();
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.edit_locations) instanceof EditLocationMainFragment);
        assertEquals("Atlanta, GA", ((TextView) activity.findViewById(R.id.set_mloc_nickname)).getText().toString());
    }

    @Test
    public void theUnitsPickedInSettingsAreKeptOnLeaving() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((ListPreference) settings.get().findPreference("settings_units")).setValue("M");
        // Pausing the settings screen is the point at which the test expects the picked units to
        // be kept.
        settings.pause();
        assertEquals(DataConverter.UnitType.METRIC, DataConverter.getCurrentUnitType(RuntimeEnvironment.getApplication()));
    }
}
