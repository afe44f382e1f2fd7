/*
 * Draws a storm cell as its icon plus a movement indicator, and builds the cell's callout text. A
 * moving cell gets a direction arrow below zoom 7 and a fan of arcs at zoom 7 and above. The
 * stroke paint and rectangle are static and shared by every item, so each drawing routine sets the
 * color before using them. The cone's size comes from updateConeSize, which has to run before the
 * cone is drawn. Arrow geometry is computed into instance fields that the drawing code reads right
 * away. Severity codes map to colors and icons through two parallel switches.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;

public class StormCellItem extends GeoObjectOverlayItem<StormCell> {

    private static final String TAG = StormCellItem.class.getSimpleName();

    private static final int STORM_CELL_SEGMENT_COUNT = 4;
    private static final float LINE_WIDTH_DP = 2.7f;
    /**
     * One scratch rectangle shared by every item; it is rewritten before each drawArc.
     */
    private static RectF rect = new RectF();
    private static final Paint arrowPaint;

    private static final int CELL_IMAGE_CORRECTION = 24;

    /**
     * Arrow length in pixels, 40 dip converted in the constructor or read from a parcel.
     */
    private final int arrowSize;
    /**
     * Written by calculateEndPoint and calculateArrowPoint and read straight after by
     * composeArrow.
     */
    private int endX;
    private int endY;
    private int arrowX;
    private int arrowY;
    private float coneSize;
    private float coneSegmentRadius;

    private int color;

    static {
        arrowPaint = new Paint();
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setDither(true);
        arrowPaint.setStrokeWidth(UnitsConvertor.convertDipToPx(LINE_WIDTH_DP));
        arrowPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public StormCellItem(StormCell geoObject, Drawable marker) {
        super(geoObject, marker);

        color = getStormCellColor(geoObject.getSeverity());
        arrowSize = UnitsConvertor.convertDipToPx(40);
    }

    @Override
    public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
        super.draw(canvas, zoomLevel, startX, startY);

        ManagableOverlay.drawAt(canvas, mMarker, startX, startY);

        // A cell with zero or negative speed shows only its icon.
        if (geoObject.getSpeed() > 0) {
            if (zoomLevel < 7) {
                composeArrow(canvas);
            } else {
                composeCone(canvas);
            }
        }
    }

    @Override
    public String getDescription(Context c) {
        StringBuilder sb = new StringBuilder();

        // The speed and direction lines appear only for moving cells. Date and time always come
        // from the valid time, with one formatter switched from the date pattern to the chosen 12-
        // or 24-hour pattern.
        if (geoObject.getSpeed() > 0) {
            sb.append(c.getString(R.string.geo_callout_storm_speed)).append(' ').append(
                    StringsHelper.getSpeedString(c.getResources(), geoObject.getSpeed()));
            sb.append('\n').append(c.getString(R.string.geo_callout_storm_direction)).append(' ');
            sb.append(StringsHelper.getStrDirectionFromAzimuth(c.getResources(),
                    geoObject.getDirection()));
            sb.append('\n');
        }

        sb.append(c.getString(R.string.geo_callout_date)).append(' ');
        SimpleDateFormat formatter = new SimpleDateFormat(
                c.getString(R.string.geo_callout_date_pattern));
        sb.append(formatter.format(geoObject.getValidTime()));

        formatter.applyPattern(DateTimeHelper.chooseFormat(
                R.string.geo_callout_time_pattern, R.string.geo_callout_time_pattern_h24, c));
        sb.append('\n').append(c.getString(R.string.geo_callout_time)).append(' ');
        sb.append(formatter.format(geoObject.getValidTime()));
        return sb.toString();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    /**
     * With speed 10 and r 2, coneSize is 20 and the segment radius is (20 + 24) / 4 = 11, giving
     * arcs of radius 11, 22, 33 and 44. Until this is called, both values are 0.
     */
    public void updateConeSize(float r) {
        this.coneSize = geoObject.getSpeed() * r;
        coneSegmentRadius = (coneSize + CELL_IMAGE_CORRECTION) / STORM_CELL_SEGMENT_COUNT;
    }

    // Draws concentric 60-degree arcs; the outermost one is closed through the center
    private void composeCone(Canvas canvas) {
        float leftAngle = geoObject.getConeAngle();
        arrowPaint.setColor(color);
        float ri;
        // The radii step outward by coneSegmentRadius, and each arc's rectangle is a square of
        // side 2 × ri centered on the cell's screen point.
        for (int i = 1; i <= STORM_CELL_SEGMENT_COUNT; i++) {
            ri = coneSegmentRadius * i;
            rect.left = startX - ri;
            rect.top = startY - ri;
            rect.right = startX + ri;
            rect.bottom = startY + ri;
            canvas.drawArc(rect, leftAngle, 60, i == STORM_CELL_SEGMENT_COUNT, arrowPaint);
        }
    }

    private void composeArrow(Canvas canvas) {
        float alpha = geoObject.getArrowAngle();
        int pixelArrowSize = arrowSize;
        arrowPaint.setColor(color);

        // The shaft runs arrowSize pixels from the cell at angle alpha. The two head lines go from
        // its tip to points 10 pixels shorter at alpha ± 4 degrees. With a 40-pixel arrow, those
        // points lie 30 pixels out, about 30 × sin 4° ≈ 2.1 pixels either side of the shaft.
        calculateEndPoint(startX, startY, alpha, pixelArrowSize);
        canvas.drawLine(startX, startY, endX, endY, arrowPaint);

        calculateArrowPoint(startX, startY, alpha - 4, pixelArrowSize - 10);
        canvas.drawLine(endX, endY, arrowX, arrowY, arrowPaint);

        calculateArrowPoint(startX, startY, alpha + 4, pixelArrowSize - 10);
        canvas.drawLine(endX, endY, arrowX, arrowY, arrowPaint);
    }

    private void calculateEndPoint(int start_x, int start_y, float alpha, int length) {
        double radians = Math.toRadians(alpha);
        // Screen y grows downward, so with cos for x and sin for y, an angle of 90 points straight
        // down and larger angles turn clockwise.
        endX = (int) (start_x + length * Math.cos(radians));
        endY = (int) (start_y + length * Math.sin(radians));
    }

    private void calculateArrowPoint(int start_x, int start_y, float alpha, int length) {
        double radians = Math.toRadians(alpha);
        arrowX = (int) (start_x + length * Math.cos(radians));
        arrowY = (int) (start_y + length * Math.sin(radians));
    }

    /**
     * Severities 8, 11, 12 and 15 are red, 3 is blue, 4 and 7 are yellow and 0 is green. Any other
     * value is logged and returns 0, the fully transparent color. The groups match
     * getStormCellIconId, so both switches must change together.
     */
    public static int getStormCellColor(int severity) {
        int result;
        switch (severity) {

            case 8:
            case 11:
            case 12:
            case 15:
                result = Color.RED;
                break;

            case 3:
                result = Color.BLUE;
                break;

            case 4:
            case 7:
                result = Color.YELLOW;
                break;

            case 0:
                result = Color.GREEN;
                break;

            default:
                result = 0;
                Log.d(TAG, "getStormCellIcon invalid stormcell severity = " + severity);
        }
        return result;
    }

    /**
     * Uses the same severity groups as getStormCellColor; an unknown severity is logged and
     * returns 0 as the resource id.
     */
    public static int getStormCellIconId(int severity) {
        int result;
        switch (severity) {
            case 0:
                result = R.drawable.non_svr_new;
                break;
            case 4:
            case 7:
                result = R.drawable.meso_new;
                break;
            case 3:
                result = R.drawable.hail_new;
                break;
            case 8:
            case 11:
            case 12:
            case 15:
                result = R.drawable.tvs_new;
                break;
            default:
                result = 0;
                Log.d(TAG, "getStormCellIconId invalid stormcell severity = " + severity);
        }
        return result;
    }

    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return StormCell.class;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields are written first, then arrowSize, matching the read order in the parcel
        // constructor.
        super.writeToParcel(out, flags);
        out.writeInt(arrowSize);
    }

    public static final Parcelable.Creator<StormCellItem> CREATOR = new Parcelable.Creator<StormCellItem>() {
        public StormCellItem createFromParcel(Parcel in) {
            return new StormCellItem(in);
        }

        public StormCellItem[] newArray(int size) {
            return new StormCellItem[size];
        }
    };

    private StormCellItem(Parcel in) {
        super(in);
        this.arrowSize = in.readInt();
    }

}
