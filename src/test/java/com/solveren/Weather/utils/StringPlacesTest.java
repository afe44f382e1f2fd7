/*
 * Checks StringPlaces and StringLocation, which read a newline-separated list of
 * semicolon-separated place entries and write it back, and DataConverter's temperature conversion.
 * The tests feed strings straight into the constructors, then read counts, the home position and
 * the rebuilt preferences string. The last test changes the "twcUnits" preference to see the
 * conversion and the unit letter follow it.
 */
package com.solveren.Weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved-places string of the older generation, and the units it is shown in. */
@RunWith(RobolectricTestRunner.class)
public class StringPlacesTest {

    @Test
    public void readsPlacesSortsHomeFirstAndKeepsInactivesLast() {
        StringPlaces places = new StringPlaces(
                "USNY0996;New York;40.71;-74.0\n"
                + "USGA0028;Atlanta;33.75;-84.39;home\n"
                + "\n"
                + "USCA0638;Los Angeles;34.05;-118.24;inactive\n"
                + "USIL0225;Chicago;41.88;-87.63\n", true);

        // The blank line is dropped, and the entry marked inactive counts only in
        // sizeWithInactives, so three active entries and four in all.
        assertEquals(3, places.size());
        assertEquals(4, places.sizeWithInactives());
        assertEquals("USGA0028", places.getHomeLocationId());
        assertEquals(0, places.getHomePosition());
        // The home entry Atlanta sits at position 0, and Chicago comes next, ahead of New York.
        assertEquals("USIL0225", places.getLocation(1).getLocationID());
        // The rebuilt string puts home first, then the other active entries, then the inactive one
        // last, each with its markers kept.
        assertEquals("USGA0028;Atlanta;33.75;-84.39;home\n"
                + "USIL0225;Chicago;41.88;-87.63\n"
                + "USNY0996;New York;40.71;-74.0\n"
                + "USCA0638;Los Angeles;34.05;-118.24;inactive\n", places.getPreferencesString());
    }

    @Test
    public void homeMovesAndAddingAKnownPlaceFindsIt() {
        StringPlaces places = new StringPlaces("B1;Boston;1;2;home\nA1;Austin;3;4\n", false);
        // Adding an entry whose id B1 is already present returns that entry's index 0 and adds
        // nothing, although the name differs, so the size stays 2.
        assertEquals(0, places.addLocation(new StringLocation("B1;Other name;0;0")));
        assertEquals(2, places.size());

        // Moving home to index 1 marks Austin; the rebuilt string lists it first and writes
        // coordinates as doubles, so 3 becomes 3.0.
        places.setHome(1);
        assertEquals("A1", places.getHomeLocationId());
        assertEquals("A1;Austin;3.0;4.0;home\nB1;Boston;1.0;2.0\n", places.getPreferencesString());

        // Once home is unset, no entry is home and getHomeLocation returns null.
        places.unsetHome();
        assertNull(places.getHomeLocation());
    }

    @Test
    public void malformedEntryKeepsWhatParsedBeforeTheBadNumber() {
        // "north" fails to parse as a latitude, so the id and name are kept, both coordinates stay
        // 0.0 and the home marker after them is never taken.
        StringLocation bad = new StringLocation("X9;Nowhere;north;7;home");
        assertEquals("X9", bad.getLocationID());
        assertEquals("X9;Nowhere;0.0;0.0", bad.getPreferencesString());
        assertTrue(!bad.isHome());

        StringPlaces places = new StringPlaces("X9;Nowhere;north;7;home\n", false);
        // The same bad entry read inside a list leaves the list with no home.
        assertNull(places.getHomeLocationId());
    }

    @Test
    public void temperatureFollowsTheUnitsSetting() {
        Context context = RuntimeEnvironment.getApplication();
        DataConverter converter = new DataConverter(context);
        // With no units preference stored, temperatures pass through in Fahrenheit: 50 stays 50.
        assertEquals(50, converter.convertTemp(50, context));
        assertEquals("F", converter.getTempUnits(context));

        context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit().putString("twcUnits", "M").commit();
        // With "M" stored, 50°F gives (50-32)*5/9 = 10 and 28°F gives (28-32)*5/9 ≈ -2.2, returned
        // as -2.
        assertEquals(10, converter.convertTemp(50, context));
        assertEquals(-2, converter.convertTemp(28, context));
        assertEquals("C", converter.getTempUnits(context));
        // A converter built with the units string "E" returns 50 unchanged even though the stored
        // preference is still "M".
        assertEquals(50, new DataConverter("E").convertTemp(50, context));
    }
}
