/*
 * Robolectric test of WeatherTabsActivity reached through the router with two saved places and
 * Atlanta current. It checks the factoid, the current conditions and forecast rows from the
 * replacement server, the banner ad and its tap, and swipes on the forecast list that move between
 * places. waitForWeather treats a non-empty tabs_now label as loaded, and swipe feeds a
 * three-event stroke straight to the list.
 */
package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.Factoid.FactoidDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import replacement.ServerRule;

/** The older generation's place screen, opened by the router, answered by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private static String text(WeatherTabsActivity tabs, int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    private static void waitForWeather(WeatherTabsActivity tabs) throws InterruptedException {
        // An empty now label means the conditions have not been shown yet.
        waitFor(() -> !text(tabs, R.id.tabs_now).isEmpty());
    }

    /** A quick horizontal stroke across the list, right to left when dx is negative. */
    private static void swipe(ListView list, int dx) {
        // Down, a move halfway and up over 20 ms, all at y 100; with dx -150 the stroke runs from
        // x 200 through 125 to 50.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 100, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
    }

    @Test
    public void theRouterOpensTheSavedPlaceWithTheFactoidDaysAndAdAndSwipesThroughThePlaces() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE);
        prefs.edit().putString("twcMyLocations", "USGA0028;Atlanta, GA;33.75;-84.39;home\nUSIL0225;Chicago, IL;41.88;-87.63\n")
                .putString("CurrentLocation", "USGA0028;Atlanta, GA;33.75;-84.39").putString("twcUnits", "E").putBoolean("twcFirstUse", false)
                .putBoolean("twcDefaults", true).putBoolean("com.solverenSHOW_FACTOID", true).commit();
        FactoidDB factoids = new FactoidDB(context).open();
        factoids.insertFactoid("Did you know?", "Lightning is hotter than the sun's surface.");
        factoids.close();
        WeatherMainActivity main = Robolectric.buildActivity(WeatherMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits for the router's ad server URL before reading what it started.
        waitFor(() -> WeatherMainActivity.getAdServerUrl(main) != null);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WeatherTabsActivity.class.getName(), started.intent.getComponent().getClassName());

        WeatherTabsActivity tabs = Robolectric.buildActivity(WeatherTabsActivity.class, started.intent).setup().visible().get();
        // The factoid is checked before waiting for the weather, so it must already be shown.
        assertTrue(text(tabs, R.id.tabs_factoid).contains("Lightning"));
        waitForWeather(tabs);
        assertEquals("Atlanta, GA", text(tabs, R.id.tabs_place));
        assertEquals("72°F  Partly Cloudy", text(tabs, R.id.tabs_now));
        ListView days = (ListView) tabs.findViewById(R.id.tabs_forecast);
        // Item 0 is not checked; items 1 and 2 must end with the high/low pair and the condition.
        assertTrue(String.valueOf(days.getAdapter().getItem(1)).endsWith("69°/56°  Cloudy"));
        assertTrue(String.valueOf(days.getAdapter().getItem(2)).endsWith("75°/59°  Mostly Sunny"));

        // the banner, asked for with the tabs' section; a tap opens the ad's link
        ImageView ad = (ImageView) tabs.findViewById(R.id.forecast_ad);
        waitFor(() -> ad.getDrawable() != null);
        // The ad call must carry the tabs section and page and Atlanta's location key.
        assertTrue(serverRule.server().getRequestLog().toString().contains("ads.weather.example/adcall?section=tabs&page=/tabs&loc=USGA0028&cnd="));
        ad.performClick();
        // The tap must start AdActivity, which finishes during setup after starting a view of the
        // ad's link.
        AdActivity expanded = Robolectric.buildActivity(AdActivity.class, Shadows.shadowOf(tabs).getNextStartedActivity()).setup().get();
        assertTrue(expanded.isFinishing());
        assertEquals("http://www.weather.example/", Shadows.shadowOf(expanded).getNextStartedActivity().getDataString());

        // A right-to-left swipe moves to Chicago and makes it the current location; a second comes
        // round to Atlanta and a left-to-right one goes back to Chicago.
        swipe(days, -150);
        waitForWeather(tabs);
        assertEquals("Chicago, IL", text(tabs, R.id.tabs_place));
        assertTrue(prefs.getString("CurrentLocation", "").startsWith("USIL0225;"));
        swipe(days, -150);
        // Only the place name is checked after these swipes, with no wait for the weather.
        assertEquals("Atlanta, GA", text(tabs, R.id.tabs_place));
        swipe(days, 150);
        assertEquals("Chicago, IL", text(tabs, R.id.tabs_place));

        tabs.onBackPressed();
        // Back must set result code 103 for the router.
        assertEquals(103, Shadows.shadowOf(tabs).getResultCode());
    }
}
