/*
 * Drives the older WeatherService under Robolectric: gadgets placed through the shadow widget
 * manager, start commands chosen by action string, the binder interface, alert notifications, the
 * receiver's relayed broadcasts and the factoid database. The tests share state through the
 * application's preferences, "twcprefs" and one "gadget_<id>" file per gadget, and through the
 * server held by ServerRule. Each test writes its preferences before starting the service, then
 * polls rendered views or preferences with waitFor, because the service does its work off the test
 * thread.
 */
package com.solveren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.solveren.Weather.activities.gadget.WeatherGadgetConfigurePreferences;
import com.solveren.Weather.data.twcCurrentConditions;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;
import replacement.Waiting.Condition;

/** The older generation's weather service: its gadgets, binder, alert notifications and factoids. */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    /**
     * Answers the service's weather, alert and factoid requests.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Context and shadow widget manager are fields so the helper methods and every test share the
     * same instances.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager gadgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));

    /** A gadget placed and configured for a place, announcing alerts from the urgency given. */
    private int gadget(Class<? extends WeatherGadgetProvider> provider, int layout, String locId, String filter) {
        // createWidget hands out a fresh id with the given layout; addBoundWidget records the
        // provider component against it so lookups by provider find the gadget.
        int id = gadgets.createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        gadgets.addBoundWidget(id, info);
        // The gadget's own preferences file, named from its id, holds its place id, its alert
        // filter and a true done flag; commit makes them readable before the service starts.
        context.getSharedPreferences("gadget_" + id, Context.MODE_PRIVATE).edit().putString("loc", locId)
                .putString("filter", filter).putBoolean("done", true).commit();
        return id;
    }

    private String shown(int gadgetId, int textId) {
        View view = gadgets.getViewFor(gadgetId);
        // Returns an empty string while the gadget has no view yet, so polling conditions can test
        // the length without a null check.
        return view == null ? "" : ((TextView) view.findViewById(textId)).getText().toString();
    }

    private WeatherService start(String action) {
        // create runs onCreate, then startCommand delivers the intent with flags 0 and start id 1,
        // so the action alone chooses the work.
        return Robolectric.buildService(WeatherService.class, new Intent(action)).create().startCommand(0, 1).get();
    }

    private void home(String place) {
        // Saves a single place with the home marker; it differs from the place ids given to the
        // gadgets.
        context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit().putString("twcMyLocations", place + ";home\n").commit();
    }

    @Test
    public void eachGadgetShowsItsOwnPlace() throws Exception {
        home("USIL0225;Chicago;41.88;-87.63");
        // Filter "-1" is given to both gadgets here.
        final int small = gadget(WeatherGadgetProvider1x1.class, R.layout.gadget_provider1x1, "USGA0028", "-1");
        final int wide = gadget(WeatherGadgetProvider4x1.class, R.layout.gadget_provider4x1, "UKXX0085", "-1");
        // The GETDATA action starts the fetch that renders every placed gadget.
        start("com.solveren.Weather_SERVICE_GETDATA");
        // Both gadgets render separately, so the wait lasts until each shows a temperature.
        waitFor(new Condition() { public boolean holds() { return shown(small, R.id.gadget_temp).length() > 0 && shown(wide, R.id.gadget_temp).length() > 0; } });
        // Each gadget shows its own place's weather, Atlanta's 72 and London's 50, not the Chicago
        // home place.
        assertEquals("72\u00b0F", shown(small, R.id.gadget_temp));
        assertEquals("50\u00b0F", shown(wide, R.id.gadget_temp));
        assertEquals("London, United Kingdom", shown(wide, R.id.gadget_location));
        // Only the wide layout is checked for the place name and the first forecast high and low.
        assertEquals("55\u00b0/47\u00b0", shown(wide, R.id.forecastHiLo1));
    }

    @Test
    public void theConfigurationScreenKeepsTheGadgetsSettings() {
        context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit()
                .putString("twcMyLocations", "USGA0028;Atlanta;33.75;-84.39;home\nUKXX0085;London;51.51;-0.13\n").commit();
        // Gadget id 12 arrives only as an intent extra; no gadget was created for it.
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12);
        WeatherGadgetConfigurePreferences screen = Robolectric.buildActivity(WeatherGadgetConfigurePreferences.class, configure).setup().get();
        // The place list offers three entries built from two saved places.
        assertEquals(3, ((android.preference.ListPreference) screen.findPreference("loc")).getEntries().length);
        ((android.preference.ListPreference) screen.findPreference("loc")).setValue("UKXX0085");
        ((android.preference.ListPreference) screen.findPreference("units")).setValue("M");
        ((android.preference.ListPreference) screen.findPreference("filter")).setValue("2");
        ((android.preference.CheckBoxPreference) screen.findPreference("vibrate")).setChecked(true);
        // done stores the chosen values and finishes the screen with an OK result that carries the
        // gadget id back.
        screen.done();

        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertEquals(12, Shadows.shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(WeatherGadgetConfigurePreferences.isGadgetConfigDone(context, 12));
        assertEquals("UKXX0085", WeatherGadgetConfigurePreferences.getGadgetLoc(context, 12));
        assertEquals("M", WeatherGadgetConfigurePreferences.getGadgetUnits(context, 12));
        assertEquals("2", WeatherGadgetConfigurePreferences.getGadgetNotificationFilter(context, 12));
        assertTrue(WeatherGadgetConfigurePreferences.getGadgetVibrate(context, 12));
        // Saving also starts the service with the WIDGET action.
        assertEquals("com.solveren.Weather_SERVICE_WIDGET",
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // After its preferences are deleted the gadget's filter reads as the default "-1".
        WeatherGadgetConfigurePreferences.deleteGadgetPref(context, 12);
        assertEquals("-1", WeatherGadgetConfigurePreferences.getGadgetNotificationFilter(context, 12));
    }

    @Test
    public void theBinderGivesThePlacesConditions() throws Exception {
        // The service is only created, not started, so only the binder path runs.
        WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
        IWeatherData binder = IWeatherData.Stub.asInterface(service.onBind(new Intent()));
        // The call returns a conditions object at once; its data loads later, hence the wait on
        // IsLoaded.
        final twcCurrentConditions cc = binder.getCurrentConditions("80202");
        waitFor(new Condition() { public boolean holds() { return cc.IsLoaded(); } });
        assertEquals("Denver, CO", cc.LocationName());
        assertEquals(28, cc.Temperature());
        assertEquals(1, cc.getSevereWeatherAlertCount());
    }

    @Test
    public void anAlertAboveTheFilterIsAnnouncedOnce() throws Exception {
        home("USIL0225;Chicago;41.88;-87.63");
        // This gadget has filter "2"; the test expects the server's alert for its place to be
        // announced.
        final int alerting = gadget(WeatherGadgetProvider2x2.class, R.layout.gadget_provider2x2, "USGA0028", "2");
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two full fetches see the same alert; counting afterwards shows that the second fetch
        // posts no second alert.
        for (int pass = 0; pass < 2; pass++) {
            start("com.solveren.Weather_SERVICE_GETDATA");
            waitFor(new Condition() { public boolean holds() { return shown(alerting, R.id.gadget_temp).length() > 0; } });
            // The pause and the main looper idle let work posted after rendering finish before the
            // next pass or the count.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
        }
        List<Notification> shown = Shadows.shadowOf(notifications).getAllNotifications();
        int alerts = 0;
        for (Notification notification : shown) {
            // Alert notifications are told apart from the others by their icon.
            if (notification.icon == R.drawable.severe_alert_25x25) {
                alerts++;
            }
        }
        assertEquals(1, alerts);
        // Besides the alert, a notification with id 1234 must be present.
        assertTrue(Shadows.shadowOf(notifications).getNotification(1234) != null);
    }

    @Test
    public void theReceiverRelaysScreenAlarmAndLocationEventsToTheService() {
        WeatherService service = start("com.solveren.Weather_SERVICE_WIDGET");
        // the system restarts the sticky service with no intent
        service.onStart(null, 2);
        org.robolectric.shadows.ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Drains the services the start queued itself, so the reads below see only those the
        // receiver relays.
        while (application.getNextStartedService() != null) {
            // the start's own requests
        }
        // Three broadcasts go out; the receiver must turn each into a service start, in the same
        // order.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context.sendBroadcast(new Intent("com.solveren.Weather_SERVICE_DAILY_UPDATE"));
        android.location.Location fix = new android.location.Location("gps");
        context.sendBroadcast(new Intent("com.solverenLBS_UPDATE").putExtra("location", fix));
        // Delivers the broadcasts, which are queued on the main looper.
        ShadowLooper.idleMainLooper();
        // Screen-on is relayed as GOACTIVE, while the daily update keeps its own action.
        assertEquals("com.solveren.Weather_SERVICE_GOACTIVE", application.getNextStartedService().getAction());
        assertEquals("com.solveren.Weather_SERVICE_DAILY_UPDATE", application.getNextStartedService().getAction());
        Intent located = application.getNextStartedService();
        assertEquals("com.solveren.Weather_SERVICE_LOCATION_UPDATE", located.getAction());
        // The location extra is forwarded unchanged to the LOCATION_UPDATE start.
        assertEquals(fix, located.getParcelableExtra("location"));
    }

    private long factoidCount() {
        // Opened read-only so counting changes nothing, and closed in finally even when the query
        // throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("factoids").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "factoids");
        } finally {
            db.close();
        }
    }

    @Test
    public void theDaysFactoidsAreStoredAndAnEmptyFeedLeavesNone() throws Exception {
        start("com.solveren.Weather_SERVICE_DAILY_UPDATE");
        // The last-download time turning nonzero marks the end of the daily update; the first feed
        // stores three factoids.
        waitFor(new Condition() { public boolean holds() { return context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).getLong("twcFactoidLastDL", 0) > 0; } });
        assertEquals(3, factoidCount());

        // Ad test mode is switched on and the last-download time cleared, so the next update
        // downloads again and the wait sees a fresh nonzero time.
        context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit().putBoolean("twcAdTestMode", true).putLong("twcFactoidLastDL", 0).commit();
        start("com.solveren.Weather_SERVICE_DAILY_UPDATE");
        waitFor(new Condition() { public boolean holds() { return context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).getLong("twcFactoidLastDL", 0) > 0; } });
        // This second feed leaves the table empty, so the three earlier rows do not survive it.
        assertEquals(0, factoidCount());
    }
}
