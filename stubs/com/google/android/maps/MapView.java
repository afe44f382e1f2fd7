/*
 * Stand-in for the Google Maps v1 add-on's MapView: a plain view with no map picture of its own. It
 * keeps a centre and a zoom level, maps positions to pixels with the Web Mercator projection on
 * 256-pixel tiles, and has its overlays draw themselves.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    static final int MAX_ZOOM = 19;
    private static final double TILE = 256;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 4;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    /**
     * Any context and no API key will do here; the add-on's MapView throws outside a MapActivity
     * or without a key.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * No zoom controls appear here, unlike the add-on's MapView.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** The stand-in has no base map, so there is no satellite picture to switch to. */
    public void setSatellite(boolean on) {
    }

    /** Nor a traffic layer. */
    public void setTraffic(boolean on) {
    }

    public int getZoomLevel() {
        return zoom;
    }

    /** World pixels of a position at the zoom level. */
    static double worldX(double lon, int zoom) {
        return (lon + 180) / 360 * TILE * (1 << zoom);
    }

    static double worldY(double lat, int zoom) {
        final double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE * (1 << zoom);
    }

    public Projection getProjection() {
        final double cx = worldX(center.getLongitudeE6() / 1E6, zoom) - getWidth() / 2.0;
        final double cy = worldY(center.getLatitudeE6() / 1E6, zoom) - getHeight() / 2.0;
        final double size = TILE * (1 << zoom);
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                final Point point = out != null ? out : new Point();
                point.set((int) Math.round(worldX(in.getLongitudeE6() / 1E6, zoom) - cx), (int) Math.round(worldY(in.getLatitudeE6() / 1E6, zoom) - cy));
                return point;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                final double lon = (x + cx) / size * 360 - 180;
                final double n = Math.PI - 2 * Math.PI * (y + cy) / size;
                final double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }
}
