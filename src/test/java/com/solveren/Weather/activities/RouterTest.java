/*
 * Robolectric tests that walk WeatherMainActivity through its screens. Each step takes the intent
 * the router last started for a result, builds that child from it, drives the child, and feeds the
 * child's result code back with receiveResult. The router's choices depend on twcprefs, which the
 * tests edit between steps, and the first-launch beacon is checked in the replacement server's
 * request log. Every answer idles the main looper so the router has started its next screen before
 * next looks for it.
 */
package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.solveren.Weather.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;

/** The older generation's launcher routes from screen to screen by the result codes they return. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE);

    private static WeatherMainActivity launch() {
        WeatherMainActivity main = Robolectric.buildActivity(WeatherMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Idling runs the work the router posted during setup before the test looks at what it
        // started.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The screen the router started last, checked to be the expected one. */
    private static Intent next(WeatherMainActivity main, Class<? extends Activity> screen) {
        // getNextStartedActivityForResult removes the entry it returns, so each call sees the
        // following start.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** Hands the child's answer back to the router, as the system does when the child finishes. */
    private static void answer(WeatherMainActivity main, Intent request, Activity child) {
        // Only the result code goes back; the result data is null.
        Shadows.shadowOf(main).receiveResult(request, Shadows.shadowOf(child).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    private static twcEULAActivity agreement(Intent request, int button) {
        twcEULAActivity eula = Robolectric.buildActivity(twcEULAActivity.class, request).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return eula;
    }

    @Test
    public void firstUseThrowsTheFirstLaunchBeaconAgreesThenSummaryTabsAndBackToSummary() throws InterruptedException {
        WeatherMainActivity main = launch();
        Intent request = next(main, twcEULAActivity.class);
        // The router passes the agreement screen its next step in the EULA_NEXT_ACTIVITY extra,
        // expected to be 103.
        assertEquals(103, request.getIntExtra("EULA_NEXT_ACTIVITY", 0));
        // Agreeing must set twcFirstUse to false and lead to a first-launch beacon request with
        // stage first and entry icon.
        answer(main, request, agreement(request, DialogInterface.BUTTON_POSITIVE));
        assertEquals(false, prefs.getBoolean("twcFirstUse", true));
        waitFor(100, () -> serverRule.server().getRequestLog().toString().contains("beacons.weather.example/ftl?stage=first&entry=icon&os="));

        // Two places in newline-separated key;name;latitude;longitude records, the first marked
        // home, are stored before the summary is built so it lists them.
        prefs.edit().putString("twcMyLocations", "USGA0028;Atlanta, GA;33.75;-84.39;home\nUSIL0225;Chicago, IL;41.88;-87.63\n").putString("twcUnits", "E").commit();
        request = next(main, WeatherSummaryActivity.class);
        WeatherSummaryActivity summary = Robolectric.buildActivity(WeatherSummaryActivity.class, request).setup().get();
        ListView places = (ListView) summary.findViewById(R.id.summary_list);
        // Waits until both rows carry a degree sign, meaning both places have their temperatures;
        // Atlanta's reads 72.
        waitFor(() -> (String.valueOf(places.getAdapter().getItem(0)) + places.getAdapter().getItem(1)).matches(".*°.*°.*"));
        assertTrue(String.valueOf(places.getAdapter().getItem(0)).startsWith("Atlanta, GA  72°"));
        assertTrue(String.valueOf(places.getAdapter().getItem(1)).startsWith("Chicago, IL  "));
        // Clicking Chicago must make it the current location before the summary's result goes
        // back.
        Shadows.shadowOf(places).performItemClick(1);
        assertTrue(prefs.getString("CurrentLocation", "").startsWith("USIL0225;Chicago, IL"));
        answer(main, request, summary);

        request = next(main, WeatherTabsActivity.class);
        WeatherTabsActivity tabs = Robolectric.buildActivity(WeatherTabsActivity.class, request).setup().get();
        // Back from the tabs must send the router to the summary again.
        tabs.onBackPressed();
        answer(main, request, tabs);
        next(main, WeatherSummaryActivity.class);
    }

    @Test
    public void decliningExitsAndTheAgreementComesAgainNextStart() {
        WeatherMainActivity main = launch();
        Intent request = next(main, twcEULAActivity.class);
        // Declining finishes the router, and a fresh launch starts the agreement again.
        answer(main, request, agreement(request, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());

        next(launch(), twcEULAActivity.class);
    }
}
