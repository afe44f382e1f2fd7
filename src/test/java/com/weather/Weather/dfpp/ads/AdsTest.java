/*
 * Starts the main screen, or calls the ad, config, beacon and background-ad code directly, against
 * the ServerRule server. It then polls with waitFor until the expected server request, stored
 * preference or ad type shows up. Preferences, TwcAdView's static settings and the cached
 * background config outlive a single test, so accepted resets them before each one. The server's
 * request log is the main evidence that a fetch or beacon happened.
 */
package com.weather.Weather.dfpp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.doubleclick.DfpAdView;
import com.solveren.Weather.R;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.backgroundads.BackgroundAdConfigConnection;
import com.weather.Weather.backgroundads.BackgroundAdService;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.SavedLocations;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;
import replacement.Waiting.Condition;

/** Banner ads, remote configs, beacons, sponsored backgrounds and rating prompts, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void accepted() {
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
        TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, false);
        // TwcAdView keeps this limit and its ad type in static state, so a value left by an
        // earlier test would carry over.
        TwcAdView.resetNextRequestMinimumMillis();
        // The background test waits for the type to become a guess type, so it must start from
        // unknown.
        TwcAdView.setAdType(TwcAdView.AdType.AD_UNKNOWN);
        // the configs' multi-process preferences outlive a test under the host: each test starts with none fetched
        for (TwcCfgObject.ConfigType type : TwcCfgObject.ConfigType.values()) {
            // commit writes at once, so the cleared state holds before the test body runs.
            TwcCfgManager.getConfigPrefs(context, type, TwcCfgObject.ServerType.SERVER_PRODUCTION).edit().clear().commit();
        }
        // and no sponsored config cached from an earlier test, as the main screen's start would clear it
        BackgroundAdConfigConnection.get().invalidateAll();
    }

    /**
     * Parses a body as an ads config and returns the weather.now slot's suffix; a body without
     * that slot makes get return null and the field access throws.
     */
    private static String nowSuffix(String body) {
        return TwcCfgObject.newCfgObject(body, TwcCfgObject.ConfigType.CONFIG_ADS, TwcCfgObject.ServerType.SERVER_PRODUCTION)
                .getAdsSlots(TwcCfgObject.ServerType.SERVER_PRODUCTION).get("weather.now").adUnitSuffix;
    }

    private void save(String query) throws Exception {
        // Searches the test server and saves the first match under the query as its name.
        SavedLocations.get().addLocation(TwcDataServer.searchLocations(query).getFirstLocation(), query, -1);
    }

    /**
     * Log entries begin with host and path, as the prefixes passed in show, so a prefix match
     * finds a request together with its leading query parameters.
     */
    private boolean requested(String start) {
        for (String request : serverRule.server().getRequestLog()) {
            if (request.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /** The banner's ad view, two levels down in the banner, once one was made. */
    static DfpAdView banner(WeatherController controller) {
        // Returns the first child group whose first child is a DfpAdView, or null while no banner
        // has been made.
        ViewGroup adView = (ViewGroup) controller.findViewById(R.id.banner_ad_view);
        for (int i = 0; i < adView.getChildCount(); i++) {
            View child = adView.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof DfpAdView) {
                return (DfpAdView) ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void eachTabAsksForItsSlotsAdWithTheWeathersTargeting() throws Exception {
        save("Atlanta");
        final WeatherController controller = Robolectric.buildActivity(WeatherController.class).setup().visible().get();
        // Polls until the banner exists, since the ad view is added only after the screen has
        // started.
        waitFor(300, new Condition() { public boolean holds() { return banner(controller) != null; } });
        DfpAdView now = banner(controller);
        assertEquals("/7646/app_android_us/local_forecasts/right_now", now.getAdUnitId());
        // The targeting follows Atlanta's served weather; sev is 2, the same lowest alert severity
        // that ComboWeatherConnectionTest reads for Atlanta.
        Map<String, Object> targeting = now.getLastRequest().getExtras();
        assertEquals("weather.now", targeting.get("slotName"));
        assertEquals("USGA0028", targeting.get("loc"));
        assertEquals("pcld", targeting.get("cnd"));
        assertEquals("mod", targeting.get("tmp"));
        assertEquals("2", targeting.get("sev"));

        // Reset again so the tab switch asks for a new ad at once.
        TwcAdView.resetNextRequestMinimumMillis();
        ((ViewPager) controller.findViewById(R.id.pager)).setCurrentItem(1, false);
        // The old banner stays until its replacement arrives, so the wait is for an ad unit that
        // no longer ends in right_now.
        waitFor(300, new Condition() { public boolean holds() { return banner(controller) != null && !banner(controller).getAdUnitId().endsWith("right_now"); } });
        assertEquals("/7646/app_android_us/local_forecasts/10_day", banner(controller).getAdUnitId());
    }

    @Test
    public void theRemoteConfigIsFetchedAndOnlyAValidOneKept() throws Exception {
        final SharedPreferences prefs = TwcCfgManager.getConfigPrefs(context, TwcCfgObject.ConfigType.CONFIG_ADS, TwcCfgObject.ServerType.SERVER_PRODUCTION);
        // Before any fetch the bundled config is read, whose weather.now suffix is
        // local_forecasts/right_now.
        TwcCfgObject ads = TwcCfgManager.getCfgObject(context, TwcCfgObject.ConfigType.CONFIG_ADS, TwcCfgObject.ServerType.SERVER_PRODUCTION);
        assertEquals("local_forecasts/right_now", ads.getAdsSlots(TwcCfgObject.ServerType.SERVER_PRODUCTION).get("weather.now").adUnitSuffix);
        // "u" holds the time of the last accepted fetch and "b" the body; a positive time means a
        // body was kept.
        waitFor(300, new Condition() { public boolean holds() { return prefs.getLong("u", 0) > 0; } });
        assertEquals("local_forecasts/now", nowSuffix(prefs.getString("b", "")));
        long fetched = prefs.getLong("u", 0);
        assertTrue(fetched > 0);

        // An HTML page passed with a newer time fails validation, so the fetched body stays in
        // place.
        TwcCfgManager.validateAndPersist(prefs, "<html><body>Sign in to the network</body></html>", fetched + 1);
        assertEquals("local_forecasts/now", nowSuffix(prefs.getString("b", "")));
    }

    @Test
    public void aBeaconReachesItsServerWithItsMacrosFilled() throws Exception {
        // The beacon's server request must end in an rnd value of exactly ten digits.
        TwcCfgBeacons.sendBeacon(context, "display-page:now");
        waitFor(300, new Condition() { public boolean holds() { return requested("beacons.weather.example/b/ss/page?pageName=now&rnd="); } });
        for (String request : serverRule.server().getRequestLog()) {
            if (request.startsWith("beacons.weather.example")) {
                assertTrue(request, request.matches(".*rnd=[0-9]{10}$"));
            }
        }
        // the fetched config is kept, and its beacon carries the device's id
        final SharedPreferences prefs = TwcCfgManager.getConfigPrefs(context, TwcCfgObject.ConfigType.CONFIG_BEACONS, TwcCfgObject.ServerType.SERVER_PRODUCTION);
        // The beacons config is stored like the ads config, its fetch time under "u".
        waitFor(300, new Condition() { public boolean holds() { return prefs.getLong("u", 0) > 0; } });
        // the next start, with its new application context, loads the kept config
        Context nextStart = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        TwcCfgBeacons.sendBeacon(nextStart, "display-page:now");
        waitFor(300, new Condition() { public boolean holds() { return requested("beacons.weather.example/b/ss/page?pageName=now&device="); } });
        for (String request : serverRule.server().getRequestLog()) {
            if (request.contains("device=")) {
                // The device value must be non-empty and contain no % or &, and it must be
                // followed by the rnd macro.
                assertTrue(request, request.matches(".*device=[^%&]+&rnd=[0-9]{10}$"));
            }
        }
    }

    @Test
    public void aSponsoredBackgroundMatchesTheConditionOrTheDefaultIsShown() throws Exception {
        // the first pass reads the bundled config and fetches the current one; a later pass has its pictures fetched
        waitFor(300, new Condition() { public boolean holds() {
            // Each poll starts the service again, so the later passes run until the sponsored
            // picture's request appears in the log.
            Robolectric.buildService(BackgroundAdService.class, new Intent("bkad")).create().startCommand(0, 1);
            return requested("images.weather.example/pcld_me.png"); } });

        save("Chicago");
        Robolectric.buildActivity(WeatherController.class).setup().visible();
        // Chicago's weather matches no sponsored campaign, so the guessed ad type is the
        // non-sponsored one.
        waitFor(300, new Condition() { public boolean holds() { return TwcAdView.getAdType() == TwcAdView.AdType.AD_BACKGROUND_NONSPONSORED_GUESS; } });

        save("Atlanta");
        Robolectric.buildActivity(WeatherController.class).setup().visible();
        // Atlanta's condition matches a campaign, which then sends its sponsor beacon.
        waitFor(300, new Condition() { public boolean holds() { return TwcAdView.getAdType() == TwcAdView.AdType.AD_BACKGROUND_SPONSORED_GUESS; } });
        waitFor(300, new Condition() { public boolean holds() { return requested("beacons.weather.example/b/ss/sponsor?campaign=sunny-days"); } });
    }

    @Test
    public void theRatingPromptComesAfterTheConfiguredLaunches() throws Exception {
        save("Atlanta");
        Robolectric.buildActivity(WeatherController.class).setup();
        // The first launch writes app_ratings; the wait makes sure that launch was counted before
        // the next ones.
        waitFor(300, new Condition() { public boolean holds() { return context.getFileStreamPath("app_ratings").exists(); } });
        // Posted dialogs show only once the main looper runs, so it is idled before each check.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        Robolectric.buildActivity(WeatherController.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        // The prompt appears only on the third launch.
        Robolectric.buildActivity(WeatherController.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
        // "Rate this app" opens the listing that the served config names
        ViewGroup content = (ViewGroup) ((ViewGroup) rate.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        assertEquals("market://details?id=com.solveren.Weather",
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
