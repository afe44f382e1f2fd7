/*
 * Tests that a ComboWeatherConnection request for several weather types reaches the replacement
 * server held by ServerRule and ends in one ComboWeatherResponse. Every test goes through request,
 * which blocks the test thread until the receiver's onFinished fires. The tests share the server's
 * request count, the app's cache directory and the unit setting, so the cache test depends on the
 * order of its own calls. The first test also checks how results format as English or metric
 * units.
 */
package com.weather.Weather.dag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DataConverter.UnitType;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.HourlyForecast;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.exceptions.DalException;
import com.weather.dal.locations.TwcLocation;

import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import replacement.ServerRule;

/** Weather for a location, from the replacement data server through the caches to the receiver. */
@RunWith(RobolectricTestRunner.class)
public class ComboWeatherConnectionTest {

    /**
     * Every place built by location gets the same coordinates, so only the key, name, country and
     * time zone tell them apart.
     */
    static final TwcLocation ATLANTA = location("USGA0028", "Atlanta, GA", "US", "America/New_York");
    static final TwcLocation LONDON = location("UKXX0085", "London, United Kingdom", "GB", "Europe/London");

    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The constructor's checked exception is wrapped in an IllegalStateException so the method can
     * be used in static field initializers.
     */
    static TwcLocation location(String key, String name, String countryCode, String tz) {
        try {
            return new TwcLocation(new JSONObject().put("key", key).put("name", name).put("countryCode", countryCode)
                    .put("lat", 1.0).put("lng", 2.0).put("tz", tz));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * At least one type is needed, because types[0] seeds the EnumSet, and repeated types collapse
     * into one entry; the response is awaited for at most 20 seconds.
     */
    static ComboWeatherResponse request(TwcLocation location, boolean force, WeatherType... types) throws InterruptedException {
        // onFinished may run on another thread, so the latch signals completion and the
        // AtomicReference carries the response back to the waiting thread.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<ComboWeatherResponse> result = new AtomicReference<ComboWeatherResponse>();
        new ComboWeatherConnection(new ComboWeatherReceiver(EnumSet.of(types[0], types)) {
            @Override
            public void onFinished(ComboWeatherResponse response) {
                result.set(response);
                done.countDown();
            }
        }).request(location, "tag", force);
        // On timeout await returns false, so the test fails here with "no answer" rather than
        // returning null.
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void eachPlaceGetsItsOwnWeatherInTheUnitsOfTheSetting() throws Exception {
        ComboWeatherResponse atlanta = request(ATLANTA, false, WeatherType.CurrentConditions, WeatherType.DailyForecast,
                WeatherType.HourlyForecast, WeatherType.WeatherAlerts);
        // The first error's text becomes the failure message, so a failed fetch shows its cause.
        assertFalse(String.valueOf(atlanta.getFirstError()), atlanta.hasErrors());
        assertEquals("tag", atlanta.getUserData());
        CurrentConditions cc = (CurrentConditions) atlanta.getResponse(WeatherType.CurrentConditions);
        UnitType units = DataConverter.getCurrentUnitType(context);
        assertEquals(UnitType.ENGLISH, units);
        assertEquals("72\u00ba", cc.getTemperature().getFormattedAsString(units, ""));
        assertEquals("Partly Cloudy", cc.getText().getFormattedAsString(""));
        assertEquals("8<small><small>mph</small></small>", cc.getwSpeed().getFormattedAsString(units, ""));
        assertEquals(10, ((DailyForecast) atlanta.getResponse(WeatherType.DailyForecast)).size());
        assertEquals(48, ((HourlyForecast) atlanta.getResponse(WeatherType.HourlyForecast)).size());
        WeatherAlerts alerts = (WeatherAlerts) atlanta.getResponse(WeatherType.WeatherAlerts);
        assertEquals(2, alerts.getLowestSeverity());
        assertEquals("Severe Thunderstorm Watch until 9 PM EDT  -  Heat Advisory until 8 PM EDT", alerts.getRedAlertString());

        // After switching to metric the unit type is read again; the formatting calls take it as
        // an argument rather than storing it.
        DataConverter.setUnits("M", context);
        units = DataConverter.getCurrentUnitType(context);
        ComboWeatherResponse london = request(LONDON, false, WeatherType.CurrentConditions, WeatherType.WeatherAlerts);
        CurrentConditions londonCc = (CurrentConditions) london.getResponse(WeatherType.CurrentConditions);
        assertEquals("10\u00ba", londonCc.getTemperature().getFormattedAsString(units, ""));
        assertEquals("17<small><small>km/h</small></small>", londonCc.getwSpeed().getFormattedAsString(units, ""));
        assertEquals("Cloudy", londonCc.getText().getFormattedAsString(""));
        assertEquals(0, ((WeatherAlerts) london.getResponse(WeatherType.WeatherAlerts)).size());
        // The Atlanta conditions fetched earlier now format in Celsius: 72°F gives (72 − 32) × 5 /
        // 9 ≈ 22.2, shown as 22.
        assertEquals("22\u00ba", cc.getTemperature().getFormattedAsString(units, ""));
    }

    @Test
    public void repeatedRequestComesFromTheCacheUntilForcedOrExpired() throws Exception {
        // Two types on an empty cache cost one server request each, so the count is 2.
        request(ATLANTA, false, WeatherType.CurrentConditions, WeatherType.DailyForecast);
        assertEquals(2, serverRule.server().getRequestCount());

        // The same request is answered from the cache, so the count stays at 2.
        request(ATLANTA, false, WeatherType.CurrentConditions, WeatherType.DailyForecast);
        assertEquals(2, serverRule.server().getRequestCount());

        // force skips the cache for its single type, adding exactly one request.
        request(ATLANTA, true, WeatherType.CurrentConditions);
        assertEquals(3, serverRule.server().getRequestCount());

        // current conditions keep five minutes, the daily forecast twenty: age both caches six
        ShadowSystemClock.advanceBy(6, TimeUnit.MINUTES);
        // Each cache keeps files in a folder named by its id under the cache directory; the
        // earlier requests must have written both, or listFiles returns null.
        for (String cacheId : new String[] {"CC", "DF"}) {
            for (File file : new File(context.getCacheDir(), cacheId).listFiles()) {
                file.setLastModified(file.lastModified() - TimeUnit.MINUTES.toMillis(6));
            }
        }
        // Only current conditions, at five minutes, have expired; the daily forecast is still
        // within twenty, so one request is added: 3 + 1 = 4.
        ComboWeatherResponse later = request(ATLANTA, false, WeatherType.CurrentConditions, WeatherType.DailyForecast);
        assertEquals(4, serverRule.server().getRequestCount());
        assertFalse(later.hasErrors());
    }

    @Test
    public void unknownPlaceEndsInTheErrorPath() throws Exception {
        // The server does not know this key and answers 404, which reaches each requested type as
        // a DalException.
        ComboWeatherResponse response = request(location("XXXX0000", "Nowhere", "US", "UTC"), false,
                WeatherType.CurrentConditions, WeatherType.DailyForecast);
        assertTrue(response.hasErrors());
        assertFalse(response.hasResponse(WeatherType.CurrentConditions));
        assertTrue(response.getError(WeatherType.CurrentConditions) instanceof DalException);
        assertTrue(response.getFirstError().getMessage().contains("404"));
    }

    @Test
    public void hiRadNowIsRefusedOutsideTheUnitedStates() throws Exception {
        // One refused type does not spoil the request: HiRadNow fails for a place outside the US,
        // while Pollen in the same request still arrives.
        ComboWeatherResponse response = request(LONDON, false, WeatherType.HiRadNow, WeatherType.Pollen);
        assertTrue(response.getError(WeatherType.HiRadNow) instanceof IllegalStateException);
        assertNotNull(response.getResponse(WeatherType.Pollen));
        assertTrue(request(ATLANTA, false, WeatherType.HiRadNow).hasResponse(WeatherType.HiRadNow));
    }
}
