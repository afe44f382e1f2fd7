/*
 * Unit tests of the data layer's rules, each built from literal JSON with no server. They cover
 * error bodies from the server, how CurrentConditions treats missing, null or out-of-range fields,
 * unit conversion of temperature and wind, JsonObjectHelper's lenient getters, and SimpleKey
 * equality.
 */
package com.weather.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weather.Weather.util.DataConverter.UnitType;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.dal.cache.SimpleKey;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.exceptions.DalException;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.util.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that weather data rests on: error bodies, missing and bad values, units, cache keys. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private static final String URL = "http://host/wxdata/HiradObservation/get.js";

    @Test
    public void serverErrorBodyIsDetectedAndDataIsNot() throws Exception {
        try {
            // A JSON object with type and text fields counts as an error, and the exception
            // message carries the text.
            TwcDataServer.detectServerError("{\"type\":404,\"text\":\"No such place\"}", URL);
            fail("error body passed");
        } catch (DalException e) {
            assertTrue(e.getMessage().contains("No such place"));
        }
        // An ordinary data object passes, and so does an array, even when its element has a type
        // field.
        TwcDataServer.detectServerError("{\"key\":\"USGA0028\",\"date\":1}", URL);
        TwcDataServer.detectServerError("[{\"type\":3}]", URL);
    }

    @Test
    public void missingAndOutOfRangeValuesAreAbsentButKeyAndDateAreRequired() throws Exception {
        TwcLocation place = new TwcLocation(new JSONObject("{\"key\":\"K\",\"name\":\"N\",\"lat\":1,\"lng\":2,\"tz\":\"UTC\"}"));
        CurrentConditions cc = new CurrentConditions(CurrentConditionsData.newInstance(
                "{\"key\":\"K\",\"date\":100,\"humid\":120,\"wxIcon\":48,\"temp\":null}"), place);
        assertFalse(cc.getHumid().exists());
        // An absent value formats as the fallback string passed in.
        assertEquals("--", cc.getHumid().getFormattedAsString("--"));
        assertFalse(cc.getWxIcon().exists());
        // An absent icon resolves to the default of 44 that is passed in; the test checks it by
        // the resource id's distance from a fixed id.
        assertEquals(44, cc.getWxIcon().getFormatted(44).getResourceId() - 0x7f02003a);
        assertFalse(cc.getTemperature().exists());
        assertEquals("--", cc.getTemperature().getFormattedAsString(UnitType.METRIC, "--"));
        try {
            // key is required: without it, building the data throws JSONException.
            CurrentConditionsData.newInstance("{\"date\":100,\"temp\":70}");
            fail("no key passed");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void temperatureAndWindFollowTheUnitType() throws Exception {
        TwcLocation place = new TwcLocation(new JSONObject("{\"key\":\"K\",\"name\":\"N\",\"lat\":1,\"lng\":2,\"tz\":\"UTC\"}"));
        CurrentConditions cc = new CurrentConditions(CurrentConditionsData.newInstance(
                "{\"key\":\"K\",\"date\":100,\"temp\":-4,\"wSpeed\":10}"), place);
        // The stored temperature is in Fahrenheit: ENGLISH keeps -4, while METRIC and HYBRID give
        // (-4 - 32) * 5 / 9 = -20.
        assertEquals("-4\u00ba", cc.getTemperature().getFormattedAsString(UnitType.ENGLISH, ""));
        assertEquals("-20\u00ba", cc.getTemperature().getFormattedAsString(UnitType.METRIC, ""));
        assertEquals("-20\u00ba", cc.getTemperature().getFormattedAsString(UnitType.HYBRID, ""));
        // Wind 10 stays 10 under HYBRID, while METRIC gives 10 * 1.609 = 16.09, shown as 16.
        assertTrue(cc.getwSpeed().getFormattedAsString(UnitType.HYBRID, "").startsWith("10<"));
        assertTrue(cc.getwSpeed().getFormattedAsString(UnitType.METRIC, "").startsWith("16<"));
    }

    @Test
    public void jsonHelperGivesNullForMissingNullOrWrongTypes() throws Exception {
        JsonObjectHelper helper = new JsonObjectHelper(new JSONObject("{\"a\":\"12\",\"b\":\"x\",\"c\":null,\"d\":1.5}"));
        // A numeric string converts ("12" gives 12), while a non-number, a JSON null or a missing
        // key each give null.
        assertEquals(Integer.valueOf(12), helper.getInt("a"));
        assertNull(helper.getInt("b"));
        assertNull(helper.getInt("c"));
        assertNull(helper.getString("c"));
        assertNull(helper.getInt("missing"));
        assertNull(helper.getBigDecimal("b"));
        // A double comes back as the BigDecimal 1.5.
        assertEquals("1.5", helper.getBigDecimal("d").toString());
    }

    @Test
    public void keysWithTheSameValuesAreEqualWhateverTheirClass() {
        SimpleKey key = new SimpleKey("http://host/a", "file");
        // An anonymous subclass with the same values must be equal and hash the same, so equality
        // does not depend on the exact class.
        SimpleKey other = new SimpleKey("http://host/a", "file") { };
        assertEquals(key, other);
        assertEquals(key.hashCode(), other.hashCode());
        assertFalse(key.equals(new SimpleKey("http://host/b", "file")));
    }
}
