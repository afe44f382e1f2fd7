/*
 * Tests the newer main screen from start: the Now tab for the current saved place, the legal and
 * location dialogs, the intents from widgets and notifications, sharing, and Back with the
 * tutorial. Places are searched on the ServerRule server and saved through save; accepted is
 * called per test so the agreement test can start unaccepted. Text is read through waitForText,
 * which polls and idles the main looper until the view fills.
 */
package com.weather.Weather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.view.TutorialViewHelper;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;

/** The main screen from its start: the Now tab for the current place, the agreements, the intents, back. */
@RunWith(RobolectricTestRunner.class)
public class WeatherControllerTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private static TwcLocation save(String query) throws Exception {
        TwcLocation place = TwcDataServer.searchLocations(query).getFirstLocation();
        SavedLocations.get().addLocation(place, place.getName(), -1);
        return place;
    }

    /**
     * Accepting the agreements and turning location services off keeps the legal dialog from
     * covering the screen.
     */
    private static void accepted() {
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, false);
    }

    /**
     * Polls up to 200 times 50 ms apart, about ten seconds, idling the main looper each time so
     * posted updates run; returns whatever text is there, even an empty string.
     */
    private static String waitForText(WeatherController controller, int id) throws InterruptedException {
        TextView view = (TextView) controller.findViewById(id);
        for (int i = 0; i < 200 && view.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    @Test
    public void nowTabShowsTheCurrentPlacesWeather() throws Exception {
        accepted();
        save("Atlanta");
        WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().get();
        assertEquals("72\u00ba", waitForText(controller, R.id.temperature));
        assertEquals("Partly Cloudy", ((TextView) controller.findViewById(R.id.phrase)).getText().toString());
        assertTrue(waitForText(controller, R.id.red_alert).startsWith("Severe Thunderstorm Watch"));
        assertEquals("Updated just now", waitForText(controller, R.id.last_updated_time));

        save("London");
        WeatherController second = Robolectric.buildActivity(WeatherController.class).setup().get();
        assertEquals("50\u00ba", waitForText(second, R.id.temperature));
        // The alert line is GONE on the London screen.
        assertEquals(View.GONE, second.findViewById(R.id.red_alert).getVisibility());
    }

    @Test
    public void legalAgreementsComeFirstAndDecliningCloses() throws Exception {
        // No acceptance here, so the legal dialog opens with tag "legal".
        save("Chicago");
        ActivityController<WeatherController> first = Robolectric.buildActivity(WeatherController.class).setup();
        DialogFragment legal = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("legal");
        assertNotNull(legal);
        // Back on the dialog must not dismiss it; it stays added and showing.
        legal.getDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(legal.isAdded() && legal.getDialog().isShowing());
        // Declining finishes the activity and leaves the acceptance preference false.
        first.get().onDialogNegativeClick(legal);
        assertTrue(first.get().isFinishing());
        assertFalse(TwcPrefs.get().getBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, false));

        WeatherController again = Robolectric.buildActivity(WeatherController.class).setup().get();
        legal = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("legal");
        // Accepting stores the preference, after which the location question opens with tag "lbs".
        again.onDialogPositiveClick(legal);
        assertTrue(TwcPrefs.get().getBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, false));
        // then the location question, which Back doesn't close either
        ShadowLooper.idleMainLooper();
        DialogFragment lbs = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("lbs");
        lbs.getDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(lbs.isAdded() && lbs.getDialog().isShowing());
        // Once accepted, a newly built screen shows no legal dialog.
        assertNull(Robolectric.buildActivity(WeatherController.class).setup().get().getSupportFragmentManager().findFragmentByTag("legal"));
    }

    @Test
    public void widgetAndNotificationIntentsSelectTheirPlace() throws Exception {
        accepted();
        TwcLocation atlanta = save("Atlanta");
        save("Chicago");
        // A widget intent with a saved place makes it the current place.
        Intent fromWidget = new Intent(WeatherController.OPEN_FROM_WIDGET).putExtra(WeatherController.LOCATION_EXTRA, atlanta);
        ActivityController<WeatherController> controller = Robolectric.buildActivity(WeatherController.class, fromWidget).setup();
        assertEquals(atlanta, SavedLocations.get().createSnapshot().getCurrentLocation());

        TwcLocation chicago = TwcDataServer.searchLocations("Chicago").getFirstLocation();
        // A severe-alert notification intent switches the current place to Chicago.
        controller.newIntent(new Intent(WeatherController.OPEN_FROM_SEVERE_NOTIF).putExtra(WeatherController.LOCATION_EXTRA, chicago));
        assertEquals(chicago, SavedLocations.get().createSnapshot().getCurrentLocation());

        // Denver was never saved, and the current place stays Chicago after this intent.
        controller.newIntent(new Intent(WeatherController.OPEN_FROM_ONGOING_NOTIF)
                .putExtra(WeatherController.LOCATION_EXTRA, TwcDataServer.searchLocations("Denver").getFirstLocation()));
        assertEquals(chicago, SavedLocations.get().createSnapshot().getCurrentLocation());
    }

    @Test
    public void shareSendsAPictureOfTheScreenForTheCurrentPlaceOnly() throws Exception {
        accepted();
        // With no saved place, share starts nothing.
        WeatherController noPlace = Robolectric.buildActivity(WeatherController.class).setup().visible().get();
        Shadows.shadowOf(noPlace).clickMenuItem(R.id.menu_item_share);
        assertNull(Shadows.shadowOf(noPlace).getNextStartedActivity());

        save("Atlanta");
        WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().visible().get();
        waitForText(controller, R.id.temperature);
        Shadows.shadowOf(controller).clickMenuItem(R.id.menu_item_share);
        // The started activity is a chooser; the share intent itself sits in its EXTRA_INTENT
        // extra, with the place's name in its text and a PNG type.
        Intent share = Shadows.shadowOf(controller).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Detailed forecast for Atlanta, GA", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", share.getType());
    }

    @Test
    public void backClosesTheTutorialBeforeTheScreen() throws Exception {
        accepted();
        save("Atlanta");
        WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().get();
        // The tutorial appears after the screen loads, so this polls up to 100 times 50 ms apart.
        for (int i = 0; i < 100 && TutorialViewHelper.getCurrentTutorial(controller) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(TutorialViewHelper.getCurrentTutorial(controller));
        // The first Back closes the tutorial and leaves the activity running; the second finishes
        // it.
        controller.onBackPressed();
        assertNull(TutorialViewHelper.getCurrentTutorial(controller));
        assertFalse(controller.isFinishing());
        controller.onBackPressed();
        assertTrue(controller.isFinishing());
    }
}
