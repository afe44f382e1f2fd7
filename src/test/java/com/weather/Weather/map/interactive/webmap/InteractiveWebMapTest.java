/*
 * Robolectric tests that drive the interactive web map activity through its "android" JavaScript
 * bridge and check what the app sends back to the page. A shadow WebView appends every loaded URL
 * to one static list, which is cleared before each test and again mid-test, so each check reads
 * only the commands sent since the last clear. open() must run before call(), because it stores
 * the bridge that call() invokes by reflection. The page would call onInit and then report its
 * bounds, and these tests keep that order. sent() filters the recorded "javascript:" commands by
 * prefix, and ids() parses the item ids out of them.
 */
package com.weather.Weather.map.interactive.webmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.solveren.Weather.R;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.SavedLocations;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import replacement.ServerRule;

/**
 * The web map with the replacement server's geo data. The page's script does not run here, so the
 * tests call the "android" bridge as the page would and read the commands the app sends the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InteractiveWebMapTest.RecordingWebView.class)
public class InteractiveWebMapTest {

    /** Keeps every URL and script command the app loads, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so the tests can read it after the shadow instance is gone. A
         * CopyOnWriteArrayList lets sent() iterate while another load is appended, without a
         * ConcurrentModificationException.
         */
        static final List<String> loaded = new CopyOnWriteArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records the URL before delegating, so the base shadow still tracks the last URL as
            // usual.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Null until open() runs, so calling call() earlier throws a NullPointerException.
     */
    private Object bridge;

    @Before
    public void saveAtlanta() throws Exception {
        // The list is static and outlives each test, so it is emptied here to keep earlier tests'
        // commands out of the checks.
        RecordingWebView.loaded.clear();
        // Saves Atlanta as a location so the map has a place to centre on; the first test expects
        // lat 33.75, lon -84.39 from it.
        SavedLocations.get().addLocation(TwcDataServer.searchLocations("Atlanta").getFirstLocation(), "Atlanta", -1);
    }

    private InteractiveWebMapActivity open() {
        final InteractiveWebMapActivity activity = Robolectric.buildActivity(InteractiveWebMapActivity.class).setup().visible().get();
        // Takes the object the activity registered on the map WebView under the name "android", as
        // the page's script would see it.
        bridge = ((ShadowWebView) Shadow.extract(activity.findViewById(R.id.mapview))).getJavascriptInterface("android");
        return activity;
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            // Matches only by name and argument count, taking the first declared match; arguments
            // are passed as given, so their boxed types must fit the parameters.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                // Lets the method be invoked even when the bridge class or method is not public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The commands sent since the last clear that start with the prefix. */
    private static List<String> sent(String prefix) {
        final List<String> found = new ArrayList<String>();
        for (String url : RecordingWebView.loaded) {
            // The prefix is matched right after "javascript:", so sent("zoomIn()") finds only that
            // exact call.
            if (url.startsWith("javascript:" + prefix)) {
                found.add(url);
            }
        }
        return found;
    }

    /** The ids of the items that commands named, such as addAlert("[{\"id\":..}]") or clearAlert("id"). */
    private static Set<String> ids(String command) {
        final Set<String> ids = new TreeSet<String>();
        for (String url : sent(command + "(")) {
            try {
                // The 12 skipped characters are "javascript:" (11) plus "(", and the last
                // character dropped is ")". For clearAlert("x") this cuts from index 22 and leaves
                // "x" in quotes, which nextValue decodes. An argument that is not a quoted string
                // fails the String cast.
                final String value = (String) new JSONTokener(url.substring(command.length() + 12, url.length() - 1)).nextValue();
                // A value starting with "[" is a JSON array, and only its first object's id is
                // taken. The TreeSet sorts the ids and counts a repeated id once.
                ids.add(value.startsWith("[") ? new JSONArray(value).getJSONObject(0).getString("id") : value);
            } catch (JSONException e) {
                // Fails the test with the offending command as its message.
                throw new AssertionError(url, e);
            }
        }
        return ids;
    }

    /** The page reports its box: east, north, west, south in millionths of a degree, and the zoom. */
    private void bounds(double east, double north, double west, double south, int zoom) throws Exception {
        // The coordinates go to the bridge as strings, while the zoom goes as an int.
        call("boundsChanged", e6(east), e6(north), e6(west), e6(south), zoom);
    }

    private static String e6(double degrees) {
        // Truncates toward zero: -84.39 becomes -84390000. This fits in an int only for values
        // within about ±2147 degrees.
        return Integer.toString((int) (degrees * 1E6));
    }

    @Test
    public void startsOnTheCurrentPlaceWithItsTutorialZoomAndTheLayersTiles() throws Exception {
        // Checks that the activity resolves through the package manager.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent().setClassName(RuntimeEnvironment.getApplication(), InteractiveWebMapActivity.class.getName()), 0));
        final InteractiveWebMapActivity activity = open();
        ShadowLooper.idleMainLooper();
        // The first load is the page itself, carrying the saved place's coordinates and the map
        // type.
        assertEquals("https://webmaps.example/mobile/android/maps4_1/webmaps.html?lat=33.75&lon=-84.39&type=roadmap", RecordingWebView.loaded.get(0));
        waitFor(() -> activity.findViewById(R.id.tutorial_interactive_map) != null);

        call("onInit");
        ShadowLooper.idleMainLooper();
        // onInit should centre on the place and start the layers exactly once each.
        assertEquals(1, sent("centerAt(33.75,-84.39)").size());
        assertEquals(1, sent("initLayers(1)").size());
        final ZoomControls zoom = (ZoomControls) activity.findViewById(R.id.map_zoom);
        // The test expects the second child of the zoom controls to send zoomIn().
        zoom.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent("zoomIn()").size());
        // the page's rows count from the top; the tile server's from the bottom
        final String tile = (String) call("getTileUrl", 5, 1, 3, 0);
        assertTrue(tile, tile.matches("http://tiles\\.weather\\.example/radar/\\d+/3/5/6\\.png"));
        // Splitting on "/" puts the timestamp at index 4 (after "http:", "", host, "radar"), and
        // it must fall on a 15-minute boundary: 900000 ms.
        assertEquals(0, Long.parseLong(tile.split("/")[4]) % (15 * 60 * 1000L));
        call("setCurrentTile", 0);
        ShadowLooper.idleMainLooper();
        assertFalse(((TextView) activity.findViewById(R.id.map_timestamp)).getText().toString().isEmpty());
    }

    /** Opens the map and reports a box around Atlanta, which holds one alert and one storm cell. */
    private void openOnAtlanta() throws Exception {
        open();
        call("onInit");
        // Box from -86 to -83 degrees of longitude and 33 to 35 of latitude, at zoom 8.
        bounds(-83, 35, -86, 33, 8);
        waitFor(() -> ids("addAlert").size() == 1 && ids("addStorm").size() == 1 && ids("addHurricane").size() == 1);
    }

    @Test
    public void boundsChangesDrawTheGeoDataInsideAndClearWhatLeaves() throws Exception {
        openOnAtlanta();
        // a map opened again has nothing drawn on its new page
        RecordingWebView.loaded.clear();
        // A second activity gets a fresh page, so its alert, storm and hurricane must be added
        // again even though the first page already had them.
        openOnAtlanta();
        final String tornado = ids("addAlert").iterator().next();
        assertTrue(tornado.contains("Tornado warning"));
        // The quotes are escaped because the JSON array travels inside a JSON string literal in
        // the command.
        assertTrue(sent("addAlert").get(0).contains("\\\"fillColor\\\":\\\"#ff0000\\\""));
        assertEquals(Collections.singleton("ATL1"), ids("addStorm"));
        // hurricanes are drawn whatever the box
        assertEquals(Collections.singleton("AL07"), ids("addHurricane"));
        // a parceled hurricane keeps its forecast cone
        final Hurricane gert = GeoDataManager.HurricaneSetManipulator.getHurricane("AL07");
        final Parcel parcel = Parcel.obtain();
        gert.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        assertEquals(gert.getForecastCone().getGeoPoints().size(), Hurricane.CREATOR.createFromParcel(parcel).getForecastCone().getGeoPoints().size());

        RecordingWebView.loaded.clear();
        // Moving the box to -106 through -86.5 and 38 through 43 at zoom 6 should add two alerts,
        // clear the tornado and bring in the DEN1 storm.
        bounds(-86.5, 43, -106, 38, 6);
        waitFor(() -> ids("addAlert").size() == 2 && ids("addStorm").size() == 1 && ids("clearAlert").size() == 1);
        assertTrue(ids("addAlert").toString().contains("Flash flood watch"));
        assertTrue(ids("addAlert").toString().contains("Winter storm warning"));
        assertEquals(Collections.singleton(tornado), ids("clearAlert"));
        assertEquals(Collections.singleton("DEN1"), ids("addStorm"));
        // another zoom level has its own storm cells
        assertEquals(1, sent("clearStorms()").size());
    }

    @Test
    public void tapsShowTheCalloutOfTheAlertStormOrHurricane() throws Exception {
        openOnAtlanta();

        // inside the tornado area's box, west of its slanted edge: no alert there
        Thread.sleep(1100);
        // Tap arguments are latitude then longitude, unlike bounds(), which starts with east.
        call("onAlertClick", e6(33.7), e6(-84.5));
        ShadowLooper.idleMainLooper();
        // No dialog at all means no callout was shown.
        assertNull(ShadowDialog.getLatestDialog());

        Thread.sleep(1100);
        call("onAlertClick", e6(33.8), e6(-84.3));
        ShadowLooper.idleMainLooper();
        Dialog callout = ShadowDialog.getLatestDialog();
        assertEquals("Weather alerts", ((TextView) callout.findViewById(R.id.title)).getText().toString());
        final ListView alerts = (ListView) callout.findViewById(R.id.ww_list_view);
        assertEquals(1, alerts.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row to inspect.
        final android.view.View row = alerts.getAdapter().getView(0, null, alerts);
        assertEquals("Tornado Warning", ((TextView) row.findViewById(R.id.ww_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.ww_description)).getText().toString().startsWith("Tornado warning for north Fulton"));
        callout.dismiss();

        Thread.sleep(1100);
        call("onStormClick", "ATL1");
        ShadowLooper.idleMainLooper();
        callout = ShadowDialog.getLatestDialog();
        assertEquals("Storm cell", ((TextView) callout.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) callout.findViewById(R.id.descrip)).getText().toString().startsWith("Speed: 30 mph\nDirection: 45"));
        callout.dismiss();

        Thread.sleep(1100);
        call("onHurricaneClick", "AL07", 1);
        ShadowLooper.idleMainLooper();
        callout = ShadowDialog.getLatestDialog();
        assertEquals("Tropical Storm Gert", ((TextView) callout.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) callout.findViewById(R.id.descrip)).getText().toString().startsWith("Strength: Category 2\nDirection: NNW"));
        callout.dismiss();

        // a storm or hurricane that is no longer drawn has no callout
        Thread.sleep(1100);
        call("onStormClick", "ATL2");
        Thread.sleep(1100);
        call("onHurricaneClick", "AL08", 1);
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the one dismissed above, so neither tap opened a new callout.
        assertEquals(callout, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aViewAcrossTheDateLineHoldsBothSides() {
        // With 170e6 as the first longitude and -170e6 as the third, the box wraps through 180
        // degrees instead of spanning the middle.
        final MapRect view = new MapRect(170000000, 10000000, -170000000, -10000000);
        // contains takes latitude then longitude, so 175 and -175 degrees both fall inside the
        // wrapped box.
        assertTrue(view.contains(0, 175000000));
        assertTrue(view.contains(0, -175000000));
        // Longitude 0 lies outside the wrap.
        assertFalse(view.contains(0, 0));
        // A box between -178 and -172 degrees overlaps the wrapped part.
        assertTrue(view.intersects(new MapRect(-178000000, 5000000, -172000000, 0)));
        assertFalse(view.intersects(new MapRect(-160000000, 5000000, -150000000, 0)));
        // These boxes share their longitudes, but latitudes -10 to 10 and 20 to 30 do not overlap,
        // so they do not intersect.
        assertFalse(new MapRect(-10, 10, 10, -10).intersects(new MapRect(-10, 30, 10, 20)));
    }
}
