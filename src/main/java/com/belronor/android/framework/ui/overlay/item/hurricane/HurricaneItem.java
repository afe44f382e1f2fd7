/*
 * Draws one hurricane on the map as a filled forecast cone with a white track line over it,
 * projecting each latitude/longitude point to screen pixels through the map's projection. draw
 * first lets the base item draw, then fills the cone and strokes the track, both through
 * drawHurricaneCoords. That method builds a single path and shifts points by the map's pixel width
 * so that lines crossing the date line stay short. The path, point and paint are static and shared
 * by every instance, so each drawing step sets the paint style and color before use. The item
 * offers no callout and no description.
 */
package com.belronor.android.framework.ui.overlay.item.hurricane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.map.TwcGeoPoint;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneForecastCone;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneTrack;

import java.util.ArrayList;

public class HurricaneItem extends GeoObjectOverlayItem<Hurricane> {
    private static final String TAG = HurricaneItem.class.getSimpleName();
    /**
     * Track stroke width in density-independent pixels, converted to pixels once in the static
     * block below.
     */
    private static final double HURRICANE_TRACK_LINE_WIDTH = 3.33;
    /**
     * Scratch buffers reused across all instances and calls; their contents are meaningful only
     * inside one drawHurricaneCoords run.
     */
    private static final Point pixelPoint = new Point();
    private static final Path path = new Path();
    private static final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    public static final Parcelable.Creator<HurricaneItem> CREATOR = new Parcelable.Creator<HurricaneItem>() {

        public HurricaneItem createFromParcel(Parcel in) {
            return new HurricaneItem(in);
        }

        public HurricaneItem[] newArray(int size) {
            return new HurricaneItem[size];
        }
    };

    /**
     * Map whose projection converts points to pixels and whose pixel map size drives the date-line
     * wrap.
     */
    private WSIMapView map;

    static {
        trackPaint.setStrokeWidth(UnitsConvertor.convertDipToPx(HURRICANE_TRACK_LINE_WIDTH));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
    }
    public HurricaneItem(Hurricane geoObject, Drawable marker, WSIMapView map) {
        super(geoObject, marker);
        this.map = map;
    }

    @Override
    public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
        super.draw(canvas, zoomLevel, startX, startY);
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "draw: hurricane = " +geoObject.getId() + " " + geoObject.getName());
        }
        // The cone is drawn before the track so the white stroke lands on top of the filled cone.
        drawCones(canvas);
        drawTrack(canvas);
    }

    private void drawTrack(Canvas canvas) {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "drawTrack");
        }
        HurricaneTrack track = geoObject.getTrack();
        if ( track != null ){
            // Style and color are set on every call because the shared paint still holds whatever
            // the last draw used.
            trackPaint.setStyle( Paint.Style.STROKE );
            trackPaint.setColor(Color.WHITE );
            drawHurricaneCoords(canvas, track.getGeoPoints());
        }
    }

    private void drawCones(Canvas canvas) {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "drawCones");
        }
        HurricaneForecastCone cone = geoObject.getForecastCone();
        if ( cone != null ){
            trackPaint.setStyle( Paint.Style.FILL );
            trackPaint.setColor(cone.getColor() );
            drawHurricaneCoords(canvas, cone.getGeoPoints());
        }
    }

    /**
     * Builds one path: the first point starts it with moveTo and every later point adds a lineTo.
     * An empty list leaves the path empty after rewind, so nothing visible is drawn.
     */
    private void drawHurricaneCoords(Canvas canvas, ArrayList<? extends TwcGeoPoint> geoPoints) {
        path.rewind();
        // Reset so that a stale x from an earlier call is not carried over; the first point never
        // uses preX.
        pixelPoint.x = 0;
        boolean first = true;
        for (TwcGeoPoint twcGeo : geoPoints) {
            GeoPoint geo = new GeoPoint(twcGeo.getLatitudeE6(), twcGeo.getLongitudeE6());
            int preX = pixelPoint.x; 
            // transform geo point to screen pixel position
            map.getProjection().toPixels(geo, pixelPoint);
            if (first) {
                first = false;
                // initialize path's starting point
                path.moveTo(pixelPoint.x, pixelPoint.y);
            } else {
                // check for locations on the different sides of international date line
                int diff = Math.abs(pixelPoint.x - preX);
                // With a map 1000 px wide the threshold is 900. Going from preX 950 to x -30 gives
                // diff 980, so x becomes -30 + 1000 = 970 and diff drops to 80, which ends the
                // loop and keeps the segment short.
                int pixelMapSize = map.getPixelMapSize();
                int pixelMapSizeClipped = (int)(0.9 * pixelMapSize);
                if (diff > pixelMapSizeClipped) {
                    while (diff > pixelMapSizeClipped) {
                        // Moves x one map width toward preX. Each pass lowers diff by the clipped
                        // width, so wider jumps take more passes.
                        pixelPoint.x += (pixelPoint.x > preX ? -pixelMapSize : pixelMapSize);
                        diff -= pixelMapSizeClipped;
                    }
                }
                path.lineTo(pixelPoint.x, pixelPoint.y);
            }
        }
        // Drawn with whichever style and color the caller set on the shared paint.
        canvas.drawPath(path, trackPaint);
    }
    
    @Override
    public boolean supportsCallout() {
        return false;
    }
    
    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return Hurricane.class;
    }

    @Override
    public String getDescription(Context context) {
        return null;
    }

    private HurricaneItem(Parcel in) {
        super(in);
    }
}
