package com.belronor.android.framework.ui.map;

/** What a map shows, whatever map library draws it: its spans in millionths of a degree and its centre. */
public interface MapViewInterface {

    /**
     * Spans are in the same millionths of a degree as the points.
     */
    int getLatitudeSpan();

    int getLongitudeSpan();

    GeoPointInterface getMapCenterGeneric();
}
