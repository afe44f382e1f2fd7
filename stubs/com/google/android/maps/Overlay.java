/* Stand-in for the Google Maps v1 add-on's Overlay: something a MapView draws over the map. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    /** Draws on the map; called twice a drawing, first for the shadow. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
