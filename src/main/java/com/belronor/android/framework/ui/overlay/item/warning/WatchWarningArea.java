/*
 * Represents one watch or warning area as a polygon on the map, drawn with the colors and outline
 * from its WarningStyle and shown in callouts with a title and description. isTouched matches taps
 * against the polygon's bounds, with a finer edge-by-edge check when the polygon is much larger
 * than the touch rectangle. squaredDistanceTo keeps distance-based matching from choosing it. draw
 * projects each vertex to pixels, wraps points across the date line and then fills and/or outlines
 * the path. The path and paint are static and shared by every instance.
 */
package com.belronor.android.framework.ui.overlay.item.warning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.settings.helpers.WarningStyle;
import com.belronor.android.framework.ui.map.TwcGeoPoint;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.utils.EvenOddCrossings;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.ui.utils.ResourceUtils;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;

import java.util.ArrayList;

public class WatchWarningArea extends GeoObjectOverlayItem<WatchWarningBox> {
    private static final String TAG = WatchWarningArea.class.getSimpleName();
    /**
     * Prefixes for resource keys: "wa" starts the combined type/subtype title key, and the other
     * two look up subtype and type names separately.
     */
    private static final String WEATHER_ALERT_PREFIX = "wa";
    private static final String WW_TYPE_PREFIX = "ww_type_";
    private static final String WW_SUBTYPE_PREFIX = "ww_subtype_";
    private static final Path polygonPath = new Path();
    private static final Paint polygonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG); 
    
    /**
     * How many times larger than the touch rectangle the polygon's bounds must be, in either span,
     * before the edge-by-edge check runs.
     */
    private static final double EXTENDED_TOUCH_CHECK_RATIO = 3.0; //300%
    
    static {
        // Only the stroke cap is fixed here; width, style and color change per draw and are set
        // there.
        polygonPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public static final Parcelable.Creator<WatchWarningArea> CREATOR = new Parcelable.Creator<WatchWarningArea>() {

        public WatchWarningArea createFromParcel(Parcel in) {
            return new WatchWarningArea(in);
        }

        public WatchWarningArea[] newArray(int size) {
            return new WatchWarningArea[size];
        }
    };
    
    private WarningStyle style;
    private WSIMapView map;
    
    public WatchWarningArea(WatchWarningBox ww, WarningStyle style,
        Drawable marker, WSIMapView map) {
        super(ww, marker);
        this.style = style;
        this.map = map;
    }
    
    @Override
    public double squaredDistanceTo(GeoPoint pos) { 
        return Double.POSITIVE_INFINITY;
    }
    
    @Override
    public boolean isTouched(MapRect r) {
        // Expects a non-null polygon. Bounds that do not intersect the touch rectangle give false
        // straight away, and a small polygon whose bounds intersect counts as touched from the
        // bounds alone.
        boolean result = false;
        final GeoPolygonArea polygon = geoObject.getPolygon();
        final MapRect boundsBox;
        
        if (result = r.intersects(boundsBox = polygon.getBounds())) {
            // Example: bounds spanning 10 degrees against a touch rectangle spanning 2 give a
            // ratio of 5, which is above 3, so the precise check runs; a ratio of 2 keeps the
            // bounds answer.
            final double widthRatio = boundsBox.getLatitudeSpan() / r.getLatitudeSpan();
            final double heightRatio = boundsBox.getLongitudeSpan() / r.getLongitudeSpan();
            if (widthRatio > EXTENDED_TOUCH_CHECK_RATIO || 
                heightRatio > EXTENDED_TOUCH_CHECK_RATIO ) {
                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "isTouched: extended touch check");
                }
                result = false;
                // perform accurate touch check
                ArrayList<TwcGeoPoint> geoPoints = polygon.getGeoPoints();
                // Needs at least one point. Each edge is the pair of consecutive listed points,
                // passed as E6 latitude and longitude.
                TwcGeoPoint pt0 = geoPoints.get(0);
                EvenOddCrossings crossings = new EvenOddCrossings(r.left, r.top, r.right, r.bottom);
                for (int i = 1, n = geoPoints.size(); i < n; i++) {
                    TwcGeoPoint pt = geoPoints.get(i);
                    if (crossings.processLine(pt0.getLatitudeE6(), pt0.getLongitudeE6(),
                        pt.getLatitudeE6(), pt.getLongitudeE6())) {
                        if (ConfigInfo.DEBUG) {
                            Log.d(TAG, "isTouched: true - line accumulation on " + i + "-th point of " + 
                                n + " points");
                        }
                        // A true from processLine ends the check at once.
                        return true;
                    }
                    pt0 = pt;
                }
                
                // With no early hit, the accumulated crossings decide the result.
                result = crossings.hasCrossings();
            } else {
                // accurate touch check not needed
            }
        }
        return result;
    }
    
    @Override
    public void positionMap(WSIMapView map, GeoPoint defaultPosition) {
        // Centres on the caller's default position rather than on the polygon.
        map.animateTo(defaultPosition);
    }

    @Override
    public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
        super.draw(canvas, zoomLevel, startX, startY);
        GeoPolygonArea polygon = geoObject.getPolygon();
        if ( polygon != null ){
            ArrayList<TwcGeoPoint> geoPoints = polygon.getGeoPoints();
            if ( geoPoints != null ){
                polygonPath.rewind();
                // A new point is made on each draw. x starts at 0 so preX is defined on the first
                // pass, where it is unused.
                Point pixelPoint = new Point();
                pixelPoint.x = 0;
                boolean first = true;
                for (TwcGeoPoint twcGeo : geoPoints) {
                    GeoPoint geo = new GeoPoint(twcGeo.getLatitudeE6(), twcGeo.getLongitudeE6());
                    int preX = pixelPoint.x; 
                    map.getProjection().toPixels(geo, pixelPoint);
                    if (first) {
                        first = false;
                        polygonPath.moveTo(pixelPoint.x , pixelPoint.y);
                    } else {
                        // check for locations on the different sides of international date line
                        int diff = Math.abs(pixelPoint.x - preX);
                        // With a map 1000 px wide the threshold is 900. A jump from preX 20 to x
                        // 960 gives diff 940; since x is not negative it becomes 960 - 1000 = -40
                        // with diff 40, which ends the loop. Here the direction of the shift
                        // depends only on the sign of x.
                        int pixelMapSize = map.getPixelMapSize();
                        int pixelMapSizeClipped = (int)(0.9 * pixelMapSize);
                        if (diff > pixelMapSizeClipped) {
                            while (diff > pixelMapSizeClipped) {
                                pixelPoint.x += (pixelPoint.x >= 0 ? -pixelMapSize : pixelMapSize);
                                diff -= pixelMapSizeClipped;
                            }
                        }
                        polygonPath.lineTo(pixelPoint.x, pixelPoint.y);
                    }
                }
                // Fill is painted before the outline so the stroke stays visible over it.
                // Depending on the style, either, both or neither may be drawn.
                if (style.drawFilled) {
                    paintPath(polygonPath, canvas, Paint.Style.FILL, style.fillColor);
                }
                if (style.drawOutlined) {
                    // Width is set only for the outline pass; the fill ignores it.
                    polygonPaint.setStrokeWidth(style.outlineThickness);
                    paintPath(polygonPath, canvas, Paint.Style.STROKE, style.outlineColor);
                }
            }
        }
    }
    
    /**
     * Sets style and color on the shared paint each time, because the previous pass or instance
     * left its own values.
     */
    private void paintPath(Path path, Canvas canvas, Paint.Style style, int color) {
        polygonPaint.setStyle( style );
        polygonPaint.setColor( color);
        canvas.drawPath( path, polygonPaint);
    }

    @Override
    public String getDescription(Context context) {
        return geoObject.getDesc();
    }

    /***
     * Builds callout row title using Watch Warning type and subtype values
     * <p>
     * First attempts to find title resource with the following key: wa_<type>_<subtype>
     * <br>
     * To find title resource, {@link ResourceUtils#getString(String, android.content.Context)} is used
     * </p>
     * <p>
     * If no title is found, the result is assembled in format: '<subtype> <type>'
     * </p>
     */
    public String getRowTitle(Context context) {
        StringBuilder key = new StringBuilder();
        key.append(WEATHER_ALERT_PREFIX).append('_').append(geoObject.getType()).append('_').append(geoObject.getSubType());
        // Example: type T and subtype S give the key "wa_T_S". In the fallback, a missing part
        // comes back as null, and StringBuilder appends it as the text "null".
        String result = ResourceUtils.getString(key.toString(), context);
        if (result == null) {
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "getRowTitle: no title found for key = " + key.toString());
            }
            key.setLength(0);
            key.append(ResourceUtils.getString(WW_SUBTYPE_PREFIX + geoObject.getSubType(), context)).append(' ');
            key.append(ResourceUtils.getString(WW_TYPE_PREFIX + geoObject.getType(), context));
            result = key.toString();
        }
        return result;
    }
    
    
    @Override
    public boolean supportsCallout() {
        return true;
    }

    public WarningStyle getStyle() {
        return style;
    }


    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return WatchWarningBox.class;
    }
    
    private WatchWarningArea(Parcel in) {
        super(in);
    }
}
