/*
 * Robolectric tests of WeatherSummaryActivity. One goes through the router with first use done,
 * defaults set and the factoid flag on, after putting one factoid into FactoidDB, and expects that
 * factoid shown. The other builds the summary alone and expects the factoid hidden and back to
 * finish with result code 100.
 */
package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;

/** The older generation's summary of saved places, opened by the router. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE);

    @Test
    public void theRouterOpensTheSummaryWithTheDaysFactoidWhenNoPlaceIsSaved() {
        // With no twcMyLocations stored, these flags must send the router to the summary;
        // com.solverenSHOW_FACTOID turns the factoid on.
        prefs.edit().putBoolean("twcFirstUse", false).putBoolean("twcDefaults", true).putBoolean("com.solverenSHOW_FACTOID", true).commit();
        // The database is opened, given one factoid and closed before any activity reads it.
        FactoidDB factoids = new FactoidDB(context).open();
        factoids.insertFactoid("Did you know?", "Lightning is hotter than the sun's surface.");
        factoids.close();
        WeatherMainActivity main = Robolectric.buildActivity(WeatherMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Idling lets the router's start of the summary run before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WeatherSummaryActivity.class.getName(), started.getComponent().getClassName());

        WeatherSummaryActivity summary = Robolectric.buildActivity(WeatherSummaryActivity.class, started).setup().get();
        TextView factoid = (TextView) summary.findViewById(R.id.summary_factoid);
        assertEquals(View.VISIBLE, factoid.getVisibility());
        assertTrue(factoid.getText().toString().contains("Lightning"));
    }

    @Test
    public void backExitsAndNoFactoidUnlessAsked() {
        WeatherSummaryActivity summary = Robolectric.buildActivity(WeatherSummaryActivity.class).setup().get();
        // Without the factoid flag the view is GONE, so it takes no space in the layout.
        assertEquals(View.GONE, summary.findViewById(R.id.summary_factoid).getVisibility());
        summary.onBackPressed();
        assertTrue(summary.isFinishing());
        // Back must set result code 100 for the router.
        assertEquals(100, Shadows.shadowOf(summary).getResultCode());
    }
}
