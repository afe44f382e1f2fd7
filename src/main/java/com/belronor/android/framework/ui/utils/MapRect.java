package com.belronor.android.framework.ui.utils;

/**
 * A box on the map in millionths of a degree: left and right are longitudes, top (north) and
 * bottom latitudes. A new box is empty and inverted, so that growing it point by point gives the
 * points' extremes. A box whose left is east of its right crosses the 180th meridian.
 */
public class MapRect {

    public int left = Integer.MAX_VALUE;
    public int top = Integer.MIN_VALUE;
    public int right = Integer.MIN_VALUE;
    public int bottom = Integer.MAX_VALUE;

    public MapRect() {
    }

    public MapRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean contains(int latitudeE6, int longitudeE6) {
        // On a new, empty box bottom exceeds top, so nothing is contained.
        return latitudeE6 >= bottom && latitudeE6 <= top && containsLongitude(longitudeE6);
    }

    /** True when the boxes share a point; the other box is taken as not crossing the meridian. */
    public boolean intersects(MapRect other) {
        // The last test catches another box that spans this box's whole width, with both its edges
        // outside.
        return other.bottom <= top && other.top >= bottom
                && (containsLongitude(other.left) || containsLongitude(other.right) || (other.left <= left && other.right >= left));
    }

    private boolean containsLongitude(int longitudeE6) {
        // A crossing box, e.g. left 170000000 and right -170000000, holds 175000000 but not 0.
        return left <= right ? longitudeE6 >= left && longitudeE6 <= right : longitudeE6 >= left || longitudeE6 <= right;
    }

    @Override
    public String toString() {
        return "MapRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
