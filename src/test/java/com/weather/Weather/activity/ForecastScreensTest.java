/*
 * Tests the newer main screen's 10-day tab, the hourly panel it opens, the landscape detail screen
 * and the alert screen, each started from the activity rather than in isolation. Places come from
 * a server search through save, which also stores them in SavedLocations. Each test opens the tab
 * through tenDayTab and waits for adapter counts before clicking, because data arrives
 * asynchronously. Clicks are checked by the activity they start, whose intent is then fed to that
 * activity.
 */
package com.weather.Weather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.view.HorizontialListView;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;
import replacement.Waiting.Condition;

/** The 10-day tab, its hourly panel, the detail screen and the alert screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ForecastScreensTest {

    /**
     * Answers the place searches and the forecast and alert requests.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    @Before
    public void accepted() {
        // Runs before each test: with the agreements accepted and location services off, the legal
        // dialog does not appear over the screens under test.
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, false);
    }

    private static TwcLocation save(String query) throws Exception {
        // Takes the first search result and saves it under its own name, with -1 as the last
        // argument.
        TwcLocation place = TwcDataServer.searchLocations(query).getFirstLocation();
        SavedLocations.get().addLocation(place, place.getName(), -1);
        return place;
    }

    private static WeatherController tenDayTab() {
        // The pager's item 1 is the 10-day tab; false skips the slide, and idling the looper lets
        // the tab's fragment attach before the caller looks it up.
        WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().visible().get();
        ((ViewPager) controller.findViewById(R.id.pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String firstHiLo(AbsListView list) {
        // For a ListView the first data row comes after its header rows; other adapter views have
        // none. getView with a null convert view builds a fresh row from the adapter's data.
        return ((TextView) list.getAdapter().getView(list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0, null, list)
                .findViewById(R.id.txt_hi_low)).getText().toString();
    }

    @Test
    public void tenDayTabListsEachPlacesOwnDays() throws Exception {
        save("Atlanta");
        WeatherController atlanta = tenDayTab();
        final ListView list = (ListView) atlanta.findViewById(R.id.forecast_adapter_view);
        // 11 items in the portrait list means the forecast for the place has loaded.
        waitFor(new Condition() { public boolean holds() { return list.getAdapter().getCount() == 11; } });
        String atlantaDay = firstHiLo(list);

        save("Denver");
        WeatherController denver = tenDayTab();
        final ListView denverList = (ListView) denver.findViewById(R.id.forecast_adapter_view);
        waitFor(new Condition() { public boolean holds() { return denverList.getAdapter().getCount() == 11; } });
        assertEquals("80\u00ba/69\u00ba", atlantaDay);
        assertFalse(atlantaDay.equals(firstHiLo(denverList)));
    }

    @Test
    public void aRowOpensTheHourlyPanelWhichBackCloses() throws Exception {
        save("Chicago");
        WeatherController controller = tenDayTab();
        final ListView list = (ListView) controller.findViewById(R.id.forecast_adapter_view);
        waitFor(new Condition() { public boolean holds() { return list.getAdapter().getCount() == 11; } });
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the 10-day tab's fragment.
        final ForecastFragment forecast = (ForecastFragment) controller.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");

        // Clicking row 1 shows the hourly panel, which fills with 48 rows, and disables the pager
        // while it is open.
        list.performItemClick(null, 1, 1);
        final ListView panel = (ListView) controller.findViewById(R.id.forecast_detail_adapter_view);
        assertTrue(forecast.getHf().isVisible());
        waitFor(new Condition() { public boolean holds() { return panel.getAdapter() != null && panel.getAdapter().getCount() == 48; } });
        assertFalse(((ViewPager) controller.findViewById(R.id.pager)).isEnabled());

        // Back closes the panel first; the activity keeps running and the pager is enabled again.
        controller.onBackPressed();
        assertFalse(forecast.getHf().isVisible());
        assertFalse(controller.isFinishing());
        assertTrue(((ViewPager) controller.findViewById(R.id.pager)).isEnabled());

        // reopened once the closing slide has ended but before the panel's delayed removal has run
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        // Clicking row 5 while the earlier close is still pending refills the panel with 8 rows.
        list.performItemClick(null, 5, 5);
        waitFor(new Condition() { public boolean holds() { return panel.getAdapter().getCount() == 8; } });
        // Running past the pending removal must leave the reopened panel shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(panel.isShown());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void inLandscapeARowOpensTheDetailScreen() throws Exception {
        TwcLocation place = save("Atlanta");
        WeatherController controller = tenDayTab();
        final AbsListView grid = (AbsListView) controller.findViewById(R.id.forecast_adapter_view_landscape);
        waitFor(new Condition() { public boolean holds() { return grid.getAdapter().getCount() == 10; } });
        // In landscape a row click starts the detail screen, with the row as "position" and the
        // place as "location".
        grid.performItemClick(null, 3, 3);
        Intent started = Shadows.shadowOf(controller).getNextStartedActivity();
        assertEquals(ForecastDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("position", -1));
        assertEquals(place, started.getSerializableExtra("location"));

        ForecastDetailActivity detail = Robolectric.buildActivity(ForecastDetailActivity.class, started).setup().visible().get();
        final HorizontialListView columns = (HorizontialListView) detail.findViewById(R.id.forecast_detail_adapter_view_landscape);
        // The detail screen is ready once its first column holds more than eight children.
        waitFor(new Condition() { public boolean holds() { return ((android.view.ViewGroup) columns.getChildAt(0)).getChildCount() > 8; } });
        assertFalse(detail.isFinishing());
    }

    @Test
    public void inPortraitTheDetailScreenFinishes() throws Exception {
        save("Atlanta");
        // Under default qualifiers the detail screen finishes during create.
        ForecastDetailActivity detail = Robolectric.buildActivity(ForecastDetailActivity.class).create().get();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theAlertLineOpensThePlacesAlerts() throws Exception {
        TwcLocation atlanta = save("Atlanta");
        WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().visible().get();
        // The red alert line becomes visible once the place's alerts load.
        final View alertLine = controller.findViewById(R.id.red_alert);
        waitFor(new Condition() { public boolean holds() { return alertLine.getVisibility() == View.VISIBLE; } });
        alertLine.performClick();
        Intent started = Shadows.shadowOf(controller).getNextStartedActivity();
        assertEquals(SevereWeatherAlertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(atlanta, started.getSerializableExtra("location"));

        SevereWeatherAlertActivity alerts = Robolectric.buildActivity(SevereWeatherAlertActivity.class, started).setup().get();
        final TextView text = (TextView) alerts.findViewById(R.id.severe_alert_text);
        waitFor(new Condition() { public boolean holds() { return text.getText().length() > 0; } });
        // Each alert is written as its headline, a blank line, then its text, and the second
        // alert, the heat advisory, follows in the same view.
        assertTrue(text.getText().toString().startsWith("Severe Thunderstorm Watch until 9 PM EDT\n\nA severe thunderstorm watch"));
        assertTrue(text.getText().toString().contains("Heat Advisory"));

        // Chicago is passed straight in the intent without being saved; its empty alert list gives
        // the no-alerts sentence.
        Intent chicago = new Intent().putExtra("location", TwcDataServer.searchLocations("Chicago").getFirstLocation());
        SevereWeatherAlertActivity none = Robolectric.buildActivity(SevereWeatherAlertActivity.class, chicago).setup().get();
        final TextView noneText = (TextView) none.findViewById(R.id.severe_alert_text);
        waitFor(new Condition() { public boolean holds() { return noneText.getText().length() > 0; } });
        assertEquals("There are no severe weather alerts for this place.", noneText.getText().toString());
    }
}
