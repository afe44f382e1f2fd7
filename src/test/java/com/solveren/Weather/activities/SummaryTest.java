package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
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

import replacement.ServerRule;

/** The older generation's summary of saved places, answered by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE);

    @Test
    public void showsThePlacesConditionsAndTheFactoidAndOpensTheChosenPlacesTabs() throws InterruptedException {
        prefs.edit().putString("twcMyLocations", "USGA0028;Atlanta, GA;33.75;-84.39;home\nUSIL0225;Chicago, IL;41.88;-87.63\n")
                .putString("twcUnits", "E").commit();
        FactoidDB factoids = new FactoidDB(context).open();
        factoids.insertFactoid("Did you know?", "Lightning is hotter than the sun's surface.");
        factoids.close();
        Intent intent = new Intent(context, WeatherSummaryActivity.class).putExtra("com.solverenSHOW_FACTOID", true);
        WeatherSummaryActivity summary = Robolectric.buildActivity(WeatherSummaryActivity.class, intent).setup().get();

        TextView factoid = (TextView) summary.findViewById(R.id.summary_factoid);
        assertEquals(View.VISIBLE, factoid.getVisibility());
        assertTrue(factoid.getText().toString().contains("Lightning"));
        ListView list = (ListView) summary.findViewById(R.id.summary_list);
        waitFor(() -> (String.valueOf(list.getAdapter().getItem(0)) + list.getAdapter().getItem(1)).matches(".*°.*°.*"));
        assertEquals("Atlanta, GA  72°F  Partly Cloudy", list.getAdapter().getItem(0));
        assertTrue(String.valueOf(list.getAdapter().getItem(1)), String.valueOf(list.getAdapter().getItem(1)).startsWith("Chicago, IL  "));

        Shadows.shadowOf(list).performItemClick(1);
        assertEquals(102, Shadows.shadowOf(summary).getResultCode());
        assertTrue(prefs.getString("CurrentLocation", "").startsWith("USIL0225;Chicago, IL"));
    }

    @Test
    public void backExitsAndNoFactoidUnlessAsked() {
        WeatherSummaryActivity summary = Robolectric.buildActivity(WeatherSummaryActivity.class).setup().get();
        assertEquals(View.GONE, summary.findViewById(R.id.summary_factoid).getVisibility());
        summary.onBackPressed();
        assertTrue(summary.isFinishing());
        assertEquals(100, Shadows.shadowOf(summary).getResultCode());
    }
}
