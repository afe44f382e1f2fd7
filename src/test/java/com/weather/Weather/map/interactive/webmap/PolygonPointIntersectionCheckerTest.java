package com.weather.Weather.map.interactive.webmap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belronor.android.framework.ui.map.TwcGeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The hit test that decides which alert polygons hold a tapped point. */
public class PolygonPointIntersectionCheckerTest {

    /** A closed triangle, its first point repeated at the end as the alert data gives it. */
    private static final ArrayList<TwcGeoPoint> TRIANGLE = new ArrayList<TwcGeoPoint>(Arrays.asList(
            new TwcGeoPoint(0, 0), new TwcGeoPoint(0, 10), new TwcGeoPoint(10, 0), new TwcGeoPoint(0, 0)));

    @Test
    public void insideOutsideAndOnTheHorizontalEdge() {
        // (2,2) lies inside; (8,8) lies past the long side, where the two coordinates sum to more
        // than 10.
        assertTrue(PolygonPointIntersectionChecker.isPointInPolygon(2, 2, TRIANGLE));
        assertFalse(PolygonPointIntersectionChecker.isPointInPolygon(8, 8, TRIANGLE));
        assertFalse(PolygonPointIntersectionChecker.isPointInPolygon(-1, 2, TRIANGLE));
        // (0,5) lies on the side from (0,0) to (0,10) and counts as inside, while (-1,2) just
        // beyond it does not.
        assertTrue(PolygonPointIntersectionChecker.isPointInPolygon(0, 5, TRIANGLE));
    }
}
