/*
 * Exercises the home-screen widgets against the replacement server. Widgets are placed through
 * Robolectric's ShadowAppWidgetManager and their places are bound to widget ids in SavedLocations.
 * WeatherWidgetService.refresh queues service intents, which runService then hands to the service
 * one by one. Results come back on other threads, so the tests wait with Waiting.waitFor while
 * idling the main looper before they check widget text and notifications. The configuration screen
 * tests check that the picked place is stored under the widget id, and that an older install's
 * settings are also taken over from that screen.
 */
package com.weather.Weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.LocationItemOptions;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SevereNotification;
import com.weather.dal.locations.TwcLocation;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.ServerRule;
import replacement.Waiting.Condition;

/** The home-screen widgets, their service and notifications, and their configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Gives each test its own stub server and points the data server preference at it.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow holds the views that providers push to each widget id, which shown() reads back.
     */
    private final ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Each test starts with the legal agreements accepted and with location services (USE_LBS)
     * turned off.
     */
    @Before
    public void accepted() {
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, false);
    }

    /** Runs the service for the intents that were sent to it. */
    private void runService() {
        // Robolectric does not run started services by itself. Each queued intent is taken in turn
        // and given to a newly built service, with start ids counting up from 1. The loop reads
        // the queue until it is empty, so intents queued while the service runs are also run.
        Intent intent;
        int id = 1;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(WeatherWidgetService.class, intent).create().startCommand(0, id++);
        }
    }

    /** A widget placed on the home screen, as the host binds it to its provider. */
    private int place(Class<? extends WeatherWidgetProvider> provider, int layout) {
        // createWidget gives the id and the provider's layout. Binding provider info to that id
        // lets the app find the widget under its provider class.
        int id = widgets.createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        widgets.addBoundWidget(id, info);
        return id;
    }

    /**
     * Returns "" both when the widget has no view yet and when the layout lacks the text view, so
     * wait conditions can simply test for a non-zero length.
     */
    private String shown(int widgetId, int textId) {
        View view = widgets.getViewFor(widgetId);
        TextView text = view == null ? null : (TextView) view.findViewById(textId);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Takes the first match for the query from the stub server's search.
     */
    private TwcLocation place(String query) throws Exception {
        return TwcDataServer.searchLocations(query).getFirstLocation();
    }

    @Test
    public void twoWidgetsShowTheirOwnPlaces() throws Exception {
        final int small = place(WeatherWidgetProvider1x1.class, R.layout.onebyone);
        final int large = place(WeatherWidgetProvider2x2.class, R.layout.twobytwo);
        // Places are bound to widgets between creating them, so each binding has to follow its own
        // widget id rather than the order of creation.
        SavedLocations.get().addLocation(place("Atlanta"), small);
        final int wide = place(WeatherWidgetProvider4x1.class, R.layout.onebyfour);
        SavedLocations.get().addLocation(place("London"), large);
        SavedLocations.get().addLocation(place("Chicago"), wide);
        // One refresh covers all three ids; its intents only run when runService is called.
        WeatherWidgetService.refresh(context, new int[] {small, large, wide});
        runService();
        // Each layout fills a different field, so the wait checks the field of each widget that
        // the assertions below read.
        waitFor(new Condition() { public boolean holds() { return shown(small, R.id.widget_temperature).length() > 0
                && shown(large, R.id.widget_temperature).length() > 0 && shown(wide, R.id.today_hilo).length() > 0; } });
        assertEquals("41º", shown(wide, R.id.now_temp));
        assertEquals("46º/38º", shown(wide, R.id.today_hilo));
        assertEquals("72\u00ba", shown(small, R.id.widget_temperature));
        assertEquals("50\u00ba", shown(large, R.id.widget_temperature));
        assertEquals("Cloudy", shown(large, R.id.widget_phrase));
        assertEquals("London, United Kingdom", shown(large, R.id.widget_location));

        // each refresh button refreshes its own widget's place
        for (int widget : new int[] {large, wide}) {
            // Each click queues a service intent. The two reads below follow the click order:
            // first large (London), then wide (Chicago).
            widgets.getViewFor(widget).findViewById(R.id.refresh_icon).performClick();
        }
        Intent londonRefresh = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent chicagoRefresh = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The refresh intent carries the widget's place as a serializable extra under this key.
        assertEquals("UKXX0085", ((TwcLocation) londonRefresh.getSerializableExtra("com.weather.Weather.LOCATION_EXTRA")).getKey());
        assertEquals("USIL0225", ((TwcLocation) chicagoRefresh.getSerializableExtra("com.weather.Weather.LOCATION_EXTRA")).getKey());
    }

    @Test
    public void anAlertIsAnnouncedOnceAndTheTemperatureIconResolves() throws Exception {
        // "M" selects metric units, which the temperature icon check below depends on.
        DataConverter.setUnits("M", context);
        TwcLocation denver = place("80202");
        SavedLocations.get().addLocation(denver, "Denver", -1);
        SavedLocations.get().setOptions(0, new LocationItemOptions("Denver", null, true, new SevereNotification(2, false, null)));
        // Refreshes Denver twice. Each run waits for at least two notifications, then sleeps and
        // idles so that any late extra notification is posted before the count. Two after both
        // runs means the second refresh posted no further notification.
        for (int run = 0; run < 2; run++) {
            WeatherWidgetService.refresh(context, denver);
            runService();
            waitFor(new Condition() { public boolean holds() { return Shadows.shadowOf(notifications).size() >= 2; } });
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        }
        List<Notification> shownNotifications = Shadows.shadowOf(notifications).getAllNotifications();
        // The two notifications are one with the alert icon and one with the temperature icon.
        assertEquals(2, shownNotifications.size());
        int severe = 0;
        for (Notification notification : shownNotifications) {
            // The icon's resource entry name is what tells the alert notification apart from the
            // temperature one.
            String icon = context.getResources().getResourceEntryName(notification.icon);
            if (icon.equals("new_alert_icon")) {
                severe++;
            } else {
                // Denver's 28 F is -2 C; the service adds the degrees plus 59 to the first icon's id
                assertEquals(0x7f0201c8 + 59 - 2, notification.icon);
            }
        }
        // Exactly one notification carries the alert icon.
        assertEquals(1, severe);

        // Atlanta's watch is of severity 2, below the "most severe" level that its place asks for
        TwcLocation atlanta = place("Atlanta");
        SavedLocations.get().addLocation(atlanta, "Atlanta", -1);
        SavedLocations.get().setOptions(1, new LocationItemOptions("Atlanta", null, true, new SevereNotification(0, false, null)));
        WeatherWidgetService.refresh(context, atlanta);
        runService();
        // Waits for one more notification after Atlanta's refresh. Asserting exactly three
        // afterwards shows that only one was added.
        waitFor(new Condition() { public boolean holds() { return Shadows.shadowOf(notifications).size() >= 3; } });
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(3, Shadows.shadowOf(notifications).size());
    }

    @Test
    public void configurationSavesThePickedPlaceForTheWidget() throws Exception {
        // The widget id is passed in the way a home-screen host starts a configuration activity.
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        WidgetConfigScreen screen = Robolectric.buildActivity(WidgetConfigScreen.class, configure).setup().get();

        // Pressing OK before a place is picked only shows the widget_toast message and keeps the
        // screen open.
        screen.findViewById(R.id.widget_ok).performClick();
        assertEquals(context.getString(R.string.widget_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((com.actionbarsherlock.widget.SearchView) screen.findViewById(R.id.search_for_location)).setQuery("Chicago", true);
        // The picked place's name is filled in asynchronously after the search answers, hence the
        // wait.
        final TextView picked = (TextView) screen.findViewById(R.id.search_for_location_txt);
        waitFor(new Condition() { public boolean holds() { return picked.getText().length() > 0; } });
        assertEquals("Chicago, IL", picked.getText().toString());
        screen.findViewById(R.id.widget_ok).performClick();
        // The screen finishes with RESULT_OK and returns the same widget id, which a host needs to
        // keep the widget.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertEquals(42, Shadows.shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Chicago is stored under widget 42, and a service start is queued.
        assertEquals("USIL0225", SavedLocations.get().createSnapshot().getLocationByWidgetId(42).getKey());
        assertNotNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void anOldInstallIsConvertedOnConfiguration() {
        // Simulates an older install: the old privacy flag and the METRIC units sit in the old
        // files, while the new legal flag is false. Opening the screen must set the flag, store
        // the units as "M" and show no "legal" fragment.
        context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit().putBoolean("agreedToPrivacyPolicy", true).commit();
        context.getSharedPreferences("TWC_PREFS", Context.MODE_PRIVATE).edit().putString("UNITS", "METRIC").commit();
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, false);
        WidgetConfigScreen screen = Robolectric.buildActivity(WidgetConfigScreen.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        assertTrue(TwcPrefs.get().getBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, false));
        assertEquals("M", com.weather.Weather.util.DataConverter.getUnits(context));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("legal"));
    }
}
