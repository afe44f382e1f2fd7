/*
 * Tests SavedLocations, the singleton holding the user's places, while listeners on
 * LocationChangeBroadcaster record each announced change. reloaded() clears the singleton's static
 * field by reflection, so the next get() builds a new instance from what was stored; this shows
 * that changes persist. The follow-me test feeds a last-known GPS fix to the shadow
 * LocationManager and waits on a latch for the broadcast that reports the place as determined.
 */
package com.weather.dal.locations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.weather.Weather.prefs.TwcPrefs;
import com.weather.dal.locations.LocationChange.Flags;
import com.weather.dal.util.ChangeBroadcaster.ChangeListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import replacement.ServerRule;

/** The user's places: kept, changed, announced, and the follow-me place found from the device's position. */
@RunWith(RobolectricTestRunner.class)
public class SavedLocationsTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Fixed places with the same coordinates and UTC zone; the assertions compare them by equality
     * with what SavedLocations returns.
     */
    static final TwcLocation ATLANTA = place("USGA0028", "Atlanta, GA");
    static final TwcLocation CHICAGO = place("USIL0225", "Chicago, IL");
    static final TwcLocation LONDON = place("UKXX0085", "London, United Kingdom");

    private final List<LocationChange> changes = new ArrayList<LocationChange>();
    /**
     * Records every announced change in the order it arrives.
     */
    private final ChangeListener<LocationChange> listener = new ChangeListener<LocationChange>() {
        @Override
        public void onChange(LocationChange change) {
            changes.add(change);
        }
    };

    /**
     * The broadcaster is a shared singleton, so the listener is removed after each test to stop it
     * from collecting later tests' changes.
     */
    @After
    public void removeListener() {
        LocationChangeBroadcaster.get().removeListener(listener);
    }

    /**
     * Wraps the checked JSON exception so the helper can initialise static fields.
     */
    static TwcLocation place(String key, String name) {
        try {
            return new TwcLocation(new JSONObject().put("key", key).put("name", name).put("lat", 1).put("lng", 2).put("tz", "UTC"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SavedLocations reloaded() throws Exception {
        // The private static field must be named "instance". Clearing it makes get() create a new
        // object that loads from storage.
        Field instance = SavedLocations.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SavedLocations.get();
    }

    @Test
    public void changesAreKeptAndAnnouncedInitialFirst() throws Exception {
        LocationChangeBroadcaster.get().addListener(listener);
        SavedLocations saved = SavedLocations.get();
        // -1 is the widget id recorded for a place added to the list itself, as getWidgetIds shows
        // in listRules.
        saved.addLocation(ATLANTA, "Home town", -1);
        saved.addLocation(CHICAGO, "Work", -1);
        // Chicago became current when it was added, so Atlanta is made current again before
        // Chicago is removed.
        saved.setCurrentLocation(0);
        saved.removeLocation(1);

        SavedLocationsSnapshot snapshot = reloaded().createSnapshot();
        assertEquals(1, snapshot.getCount());
        assertEquals(ATLANTA, snapshot.getCurrentLocation());
        assertEquals("Home town", snapshot.getOptions(0).getNickname());

        // Five changes in order: INITIAL on registering, the Atlanta add (flag CURRENT only), the
        // Chicago add (Chicago current), the switch back to Atlanta, and the removal of Chicago at
        // index 1.
        assertEquals(5, changes.size());
        assertEquals(EnumSet.of(Flags.INITIAL), changes.get(0).getFlags());
        // The initial announcement comes before any place is added, so its snapshot has no current
        // place.
        assertNull(changes.get(0).getSnapshot().getCurrentLocation());
        assertEquals(EnumSet.of(Flags.CURRENT), changes.get(1).getFlags());
        assertEquals(CHICAGO, changes.get(2).getSnapshot().getCurrentLocation());
        assertEquals(ATLANTA, changes.get(3).getLocation());
        assertEquals(1, changes.get(4).getIndex());
        assertEquals(CHICAGO, changes.get(4).getLocation());
    }

    @Test
    public void listRules() throws Exception {
        SavedLocations saved = SavedLocations.get();
        saved.addLocation(ATLANTA, "A", -1);
        saved.addLocation(CHICAGO, "C", -1);
        saved.addLocation(LONDON, "L", -1);
        // Adding a saved place again returns ALREADY_SAVED but still records widget 7 against it,
        // giving widget ids [-1, 7].
        assertEquals(AddResult.ALREADY_SAVED, saved.addLocation(ATLANTA, 7));
        // Denver is added for widget 9 only. London, the last place added with -1, stays current.
        assertEquals(AddResult.ADDED, saved.addLocation(place("USCO0105", "Denver, CO"), 9));
        SavedLocationsSnapshot snapshot = saved.createSnapshot();
        assertEquals(4, snapshot.getCount());
        assertEquals(LONDON, snapshot.getCurrentLocation());
        assertEquals(Arrays.asList(-1, 7), snapshot.getWidgetIds(0));
        assertEquals(ATLANTA, snapshot.getLocationByWidgetId(7));

        // moving keeps the current place current
        saved.moveWithinList(2, 0);
        snapshot = saved.createSnapshot();
        assertEquals(LONDON, snapshot.getLocationFromList(0));
        assertEquals(0, snapshot.getCurrentLocationIndex());
        assertEquals(ATLANTA, snapshot.getLocationFromList(1));

        // removing the current place makes the first one current; a widget-only place goes with its widget
        saved.setHomeLocation(1);
        saved.removeLocation(0);
        // Denver had only widget 9, so it leaves with that widget. Removing widget 7 keeps
        // Atlanta, which is also in the list.
        saved.removeWidget(9);
        saved.removeWidget(7);
        snapshot = saved.createSnapshot();
        assertEquals(Arrays.asList(ATLANTA, CHICAGO), snapshot.getAllLocations());
        assertEquals(ATLANTA, snapshot.getCurrentLocation());
        assertEquals(ATLANTA, snapshot.getHomeLocation());

        // one index per notification that is on
        saved.setOptions(1, new LocationItemOptions("C", null, true, new SevereNotification(0, true, "tone")));
        // With Chicago's options set, index 1 appears twice in the result.
        assertArrayEquals(new int[] {1, 1}, saved.createSnapshot().getNotificationIndexes());
    }

    @Test
    public void findMeMakesTheNearestPlaceTheFollowMeLocation() throws Exception {
        // Location services are turned on before the follow-me place is looked for.
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, true);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.70);
        fix.setLongitude(-105.0);
        fix.setTime(System.currentTimeMillis());
        // The fix at 39.70, -105.0 makes Denver (USCO0105) the place expected from the stub data.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        final CountDownLatch determined = new CountDownLatch(1);
        // The listener removes itself and releases the latch on the first change whose follow-me
        // status is LOCATION_DETERMINED.
        LocationChangeBroadcaster.get().addListener(new ChangeListener<LocationChange>() {
            @Override
            public void onChange(LocationChange change) {
                FollowMeStatus status = change.getSnapshot().getFollowMeStatus();
                if (status != null && status.getState() == FollowMeStatus.State.LOCATION_DETERMINED) {
                    LocationChangeBroadcaster.get().removeListener(this);
                    determined.countDown();
                }
            }
        });
        SavedLocations.get().activateLbs(-1);
        // If the place is not found, the latch times out after 20 seconds and the test fails.
        assertTrue(determined.await(20, TimeUnit.SECONDS));

        SavedLocationsSnapshot snapshot = SavedLocations.get().createSnapshot();
        assertEquals("USCO0105", snapshot.getFollowMeStatus().getLocation().getKey());
        // The follow-me place is reported at index -2, both as the current index and by
        // findFirstIndex.
        assertEquals(-2, snapshot.getCurrentLocationIndex());
        assertEquals(-2, snapshot.findFirstIndex(snapshot.getCurrentLocation()));
    }
}
