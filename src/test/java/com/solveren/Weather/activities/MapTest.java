/*
 * Robolectric tests of WeatherMapActivity run against the replacement server rule: each test
 * stores Atlanta as the current place in twcprefs, opens the map, and checks the views and the
 * server's request log. Helpers read the map centre through the projection, draw the map onto an
 * offscreen bitmap, and search or count requests in the log. The map field is assigned by each
 * test after opening, and draw and tilesAsked read it, so those helpers work only after that
 * assignment.
 */
package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.solveren.Weather.R;
import com.solveren.Weather.data.twcMapOverlay;
import com.solveren.Weather.data.twcSelectLocation;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.ServerRule;

/** The older generation's weather map on the Google Maps stand-in, answered by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private ActivityController<WeatherMapActivity> open() throws InterruptedException {
        // Atlanta is stored as key;name;latitude;longitude with E units before the activity is
        // built, which is what lets open wait for the centre to reach it.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit()
                .putString("CurrentLocation", "USGA0028;Atlanta, GA;33.75;-84.39").putString("twcUnits", "E").commit();
        // The controller is also made visible so the map is laid out with a size; centre divides
        // that width and height by two.
        final ActivityController<WeatherMapActivity> controller = Robolectric.buildActivity(WeatherMapActivity.class).setup().visible();
        final MapView map = (MapView) controller.get().findViewById(R.id.twc_map);
        // getLatitudeE6 is in microdegrees, so dividing by 1E6 gives degrees, e.g. 33750000
        // becomes 33.75; anything within 1 degree of 33.75 counts as centred.
        waitFor(() -> Math.abs(centre(map).getLatitudeE6() / 1E6 - 33.75) < 1);
        return controller;
    }

    /** The position at the middle of the map view. */
    private static GeoPoint centre(MapView map) {
        // Half the view's width and height in pixels, turned back into a position by the map's
        // projection; on a 480 by 800 view that is pixel 240, 400.
        return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
    }

    private boolean tilesAsked(String layer) {
        // Draws first, then searches the whole log as one string for the layer's path segment,
        // such as radar or sat.
        draw();
        return serverRule.server().getRequestLog().toString().contains("tiles.weather.example/" + layer + "/");
    }

    /**
     * Assigned by each test right after opening; draw and tilesAsked use it.
     */
    private MapView map;

    private int pointsAsked() {
        // Counts only requests that begin with the airport points path, so a second point list
        // after re-centring brings the count to 2.
        int asked = 0;
        for (String request : serverRule.server().getRequestLog()) {
            asked += request.startsWith("points.weather.example/Airport?") ? 1 : 0;
        }
        return asked;
    }

    private void draw() {
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width or
        // height.
        map.draw(new Canvas(Bitmap.createBitmap(Math.max(map.getWidth(), 1), Math.max(map.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void opensOnThePlaceWithTheLayersTilesAnimatesAndReturnsTheChosenScreen() throws InterruptedException {
        WeatherMapActivity activity = open().get();
        map = (MapView) activity.findViewById(R.id.twc_map);
        // Longitude is held to 0.01 degree, tighter than the 1 degree that open waited for on
        // latitude.
        assertEquals(-84.39, centre(map).getLongitudeE6() / 1E6, 0.01);
        // Radar tiles are expected without any menu choice.
        waitFor(() -> tilesAsked("radar"));

        // Choosing the clouds menu item changes the layer, after which tiles under the sat path
        // must be requested.
        Shadows.shadowOf(activity).clickMenuItem(WeatherMapActivity.MENU_EM_CLOUDS);
        waitFor(() -> tilesAsked("sat"));

        TextView time = (TextView) activity.findViewById(R.id.mapSeekDate);
        // The label before play is kept; after 100 ms of main-looper time the frame label must
        // differ, and after another 500 ms differ again.
        String latest = time.getText().toString();
        activity.findViewById(R.id.mapbuttonPlay).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        String oldest = time.getText().toString();
        assertNotEquals(latest, oldest);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(oldest, time.getText().toString());
        activity.findViewById(R.id.mapbuttonPlay).performClick();

        // Back sets result code 102 on the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(102, Shadows.shadowOf(activity).getResultCode());
        View cameras = activity.findViewById(R.id.mapbuttonCams);
        // The cameras button becomes visible only after a wait; clicking it sets result code 111
        // instead.
        waitFor(() -> cameras.getVisibility() == View.VISIBLE);
        cameras.performClick();
        assertEquals(111, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void searchingMovesToTheOnePlaceFoundListsSeveralAndRefusesNone() throws InterruptedException {
        ActivityController<WeatherMapActivity> controller = open();
        WeatherMapActivity activity = controller.get();
        map = (MapView) activity.findViewById(R.id.twc_map);
        // newIntent delivers a search to the running activity; a single match for Chicago must
        // bring the centre within a degree of 41.88.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Chicago"));
        waitFor(() -> Math.abs(centre(map).getLatitudeE6() / 1E6 - 41.88) < 1);

        // A query matching several places starts a results screen for a result; the loop polls up
        // to 100 times, 50 ms apart, idling the main looper each time, until that start appears.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "o"));
        ShadowActivity.IntentForResult list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            list = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        }
        // The results screen is built from the captured intent; it must list three places with
        // London second, and clicking that row and handing its result back must centre the map
        // near 51.5.
        twcSearchResultsActivity results = Robolectric.buildActivity(twcSearchResultsActivity.class, list.intent).setup().get();
        ListView places = results.getListView();
        assertEquals(3, places.getAdapter().getCount());
        assertEquals("London, United Kingdom", places.getAdapter().getItem(1));
        Shadows.shadowOf(places).performItemClick(1);
        Shadows.shadowOf(activity).receiveResult(list.intent, Shadows.shadowOf(results).getResultCode(), Shadows.shadowOf(results).getResultIntent());
        waitFor(() -> Math.abs(centre(map).getLatitudeE6() / 1E6 - 51.5) < 1);

        // An empty query must raise the cannot_display_location toast.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
        waitFor(() -> activity.getString(R.string.cannot_display_location).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRoutersConfigGivesTheMapItsAdAndATapOpensTheAd() throws InterruptedException {
        // First use done, defaults set, ActivityState 101 and Atlanta current are stored so that
        // the router's next started screen is expected to be the map.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit().putBoolean("twcFirstUse", false)
                .putBoolean("twcDefaults", true).putInt("ActivityState", 101).putString("CurrentLocation", "USGA0028;Atlanta, GA;33.75;-84.39")
                .commit();
        WeatherMainActivity main = Robolectric.buildActivity(WeatherMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits until the router has an ad server URL before looking at what it started.
        waitFor(() -> WeatherMainActivity.getAdServerUrl(main) != null);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WeatherMapActivity.class.getName(), started.intent.getComponent().getClassName());

        // The map is built from the router's own intent, as the system would start it.
        WeatherMapActivity activity = Robolectric.buildActivity(WeatherMapActivity.class, started.intent).setup().visible().get();
        ImageView ad = (ImageView) activity.findViewById(R.id.forecast_ad);
        waitFor(() -> ad.getDrawable() != null);
        // The ad call must carry the maps section and page and Atlanta's location key.
        assertTrue(serverRule.server().getRequestLog().toString().contains("ads.weather.example/adcall?section=maps&page=/maps&loc=USGA0028&cnd="));

        // A tap on the ad starts AdActivity, which must be finishing after setup and must have
        // started a view of the ad's link.
        ad.performClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        AdActivity expanded = Robolectric.buildActivity(AdActivity.class, opened).setup().get();
        assertTrue(expanded.isFinishing());
        assertEquals("http://www.weather.example/", Shadows.shadowOf(expanded).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePlaceShowsItsBalloonAndATapOnItOpensItsTabs() throws InterruptedException {
        WeatherMapActivity activity = open().get();
        map = (MapView) activity.findViewById(R.id.twc_map);
        // Drawing sets the place balloon's screen bounds; bottom right must exceed top left on
        // both axes.
        draw();
        twcSelectLocation place = activity.getSearchResult();
        assertTrue(place.getBalloonBottomRightScreenX() > place.getBalloonTopLeftScreenX());
        assertTrue(place.getBalloonBottomRightScreenY() > place.getBalloonTopLeftScreenY());

        // top is the display height minus the map container's height, added to map pixels so the
        // touch lands in window coordinates, e.g. 800 minus 750 gives 50.
        int top = activity.getWindowManager().getDefaultDisplay().getHeight() - activity.findViewById(R.id.map_container).getHeight();
        // The touch goes 10 pixels above the place's point and must lead to result code 102.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, place.getScreenX(), place.getScreenY() - 10 + top, 0));
        assertEquals(102, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void aPointOfTheChosenLayerIsSelectedByATapAndOpensItsTabsOnTheNext() throws InterruptedException {
        WeatherMapActivity activity = open().get();
        map = (MapView) activity.findViewById(R.id.twc_map);
        // Choosing the airports layer is followed by a draw, which must lead to an airport points
        // request.
        Shadows.shadowOf(activity).clickMenuItem(WeatherMapActivity.MENU_EM_AIRPORTS);
        draw();
        waitFor(() -> serverRule.server().getRequestLog().toString().contains("points.weather.example/Airport?"));
        // Pixel position of 33.64, -84.43, written in microdegrees, taken before the map
        // re-centres.
        Point airport = map.getProjection().toPixels(new GeoPoint(33640000, -84430000), null);
        int top = activity.getWindowManager().getDefaultDisplay().getHeight() - activity.findViewById(R.id.map_container).getHeight();
        // The first overlay holds the selectable points; the wait redraws until one named
        // Hartsfield-Jackson Airport is among them.
        twcMapOverlay overlay = (twcMapOverlay) map.getOverlays().get(0);
        waitFor(() -> {
            draw();
            for (int i = 0; i < overlay.getSelectCount(); i++) {
                if ("Hartsfield-Jackson Airport".equals(overlay.getSelectObject(i).getDataPointLocation())) {
                    return true;
                }
            }
            return false;
        });
        // The first tap makes that airport the current location under the USGA0028 key.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, airport.x, airport.y - 10 + top, 0));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", Context.MODE_PRIVATE).getString("CurrentLocation", "")
                .startsWith("USGA0028;Hartsfield-Jackson Airport;"));
        // the re-centred view has its own point list; the tapped point stays selected in it
        waitFor(() -> {
            draw();
            // Redraws until the log holds at least two airport requests.
            return pointsAsked() >= 2;
        });
        // A fixed pause and a looper idle let the later reply be applied before the final draw.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        draw();
        // The airport's pixel position is taken again because re-centring moved it; a tap there
        // must give result code 102.
        Point centred = map.getProjection().toPixels(new GeoPoint(33640000, -84430000), null);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, centred.x, centred.y - 10 + top, 0));
        assertEquals(102, Shadows.shadowOf(activity).getResultCode());
    }
}
