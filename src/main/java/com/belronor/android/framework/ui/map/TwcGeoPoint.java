/*
 * Holds one fixed position as integer millionths of a degree and compares by value, so two points
 * built from the same pair are equal, hash alike and can serve as keys in hash-based collections.
 */
package com.belronor.android.framework.ui.map;

/** A position in millionths of a degree, independent of the map library; equal when both parts are. */
public class TwcGeoPoint implements GeoPointInterface {

    private final int latitudeE6;
    private final int longitudeE6;

    public TwcGeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    @Override
    public int getLatitudeE6() {
        return latitudeE6;
    }

    @Override
    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TwcGeoPoint && ((TwcGeoPoint) other).latitudeE6 == latitudeE6 && ((TwcGeoPoint) other).longitudeE6 == longitudeE6;
    }

    @Override
    public int hashCode() {
        // Equal points always give equal hashes, and overflow simply wraps; latitude 1 and
        // longitude 2 give 33.
        return 31 * latitudeE6 + longitudeE6;
    }

    @Override
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
