package com.belronor.android.framework.ui.map;

/** A position on a map, in millionths of a degree, whatever map library draws it. */
public interface GeoPointInterface {

    /**
     * Degrees times one million: 40.5 degrees is 40500000.
     */
    int getLatitudeE6();

    int getLongitudeE6();
}
