/*
 * Draws an earthquake as a map marker sized by its magnitude and builds the earthquake's callout
 * text. The constructor turns magnitude into a pixel radius once. draw first lets the base class
 * record the screen position, then sizes the marker to that radius and paints it there.
 * getDescription formats magnitude, region, date and time from the wrapped Earthquake. The parcel
 * methods append the radius after the base class's fields so the item can pass through a Parcel.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.Earthquake;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EarthquakeItem extends GeoObjectOverlayItem<Earthquake> {

    private final static double EARTHQUAKE_RADIUS_STEP = 2.7;
    private final static double MIN_EARTHQUAKE_RADIUS = 8.7;
    private final static int MAX_EARTHQUAKE_MAGNITUDE = 8;
    private final static String MAGNITUDE_FORMAT = "%.2f";

    /**
     * Half the marker's side in pixels, fixed in the constructor or read back from a parcel.
     */
    private int radius;

    public EarthquakeItem(Earthquake geoObject, Drawable marker) {
        super(geoObject, marker);

        // Marker radius grows with magnitude, capped at the maximum magnitude
        double dipRadius = MIN_EARTHQUAKE_RADIUS;
        // Magnitude 5 gives 8.7 + 5 × 2.7 = 22.2 dip. Magnitude 8 or more is held at 8.7 + 8 × 2.7
        // = 30.3 dip.
        if (geoObject.getMagnitude() < MAX_EARTHQUAKE_MAGNITUDE) {
            dipRadius += geoObject.getMagnitude() * EARTHQUAKE_RADIUS_STEP;
        } else {
            dipRadius += EARTHQUAKE_RADIUS_STEP * MAX_EARTHQUAKE_MAGNITUDE;
        }

        radius = (int) UnitsConvertor.convertDipToPx(dipRadius);
    }

    @Override
    public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
        super.draw(canvas, zoomLevel, startX, startY);

        // The bounds are a square of side 2 × radius centered on (0,0), reset on every draw before
        // ManagableOverlay.drawAt paints the marker at the recorded screen point.
        mMarker.setBounds(-radius, -radius, radius, radius);
        ManagableOverlay.drawAt(canvas, mMarker, startX, startY);
    }

    @Override
    public String getDescription(Context c) {
        StringBuilder sb = new StringBuilder();

        sb.append(c.getString(R.string.geo_callout_earthquake_magnitude)).append(' ').append(
                String.format(MAGNITUDE_FORMAT, geoObject.getMagnitude()));
        sb.append(c.getString(R.string.geo_callout_earthquake_region)).append(' ').append(
                geoObject.getRegion());

        String strDate = null;
        String strTime = null;
        Date dateTime = geoObject.getDateTime();
        if (dateTime != null) {
            // With a Date present, one formatter is reused: first with the localized date pattern,
            // then with the 12- or 24-hour time pattern that DateTimeHelper picks from the two
            // resources.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    c.getString(R.string.geo_callout_date_pattern));
            strDate = formatter.format(dateTime);

            formatter.applyPattern(DateTimeHelper.chooseFormat(
                    R.string.geo_callout_time_pattern, R.string.geo_callout_time_pattern_h24, c));
            strTime = formatter.format(dateTime);

        } else {
            // Without a Date, the earthquake's own date and time strings are shown as they are.
            strDate = geoObject.getDate();
            strTime = geoObject.getTime();
        }

        sb.append('\n').append(c.getString(R.string.geo_callout_date)).append(' ').append(strDate);
        sb.append('\n').append(c.getString(R.string.geo_callout_time)).append(' ').append(strTime);
        return sb.toString();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    /**
     * Maps date ids 1 to 4 to their drawables; any other id returns 0.
     */
    public static int getEarthquakeIcon(int dateId) {
        int id = 0;
        switch (dateId) {
            case 1:
                id = R.drawable.earthquake_date1;
                break;
            case 2:
                id = R.drawable.earthquake_date2;
                break;
            case 3:
                id = R.drawable.earthquake_date3;
                break;
            case 4:
                id = R.drawable.earthquake_date4;
                break;
        }
        return id;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the parcel constructor: base fields first, then radius.
        super.writeToParcel(out, flags);
        out.writeInt(radius);
    }

    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return Earthquake.class;
    }

    public static final Parcelable.Creator<EarthquakeItem> CREATOR = new Parcelable.Creator<EarthquakeItem>() {
        public EarthquakeItem createFromParcel(Parcel in) {
            return new EarthquakeItem(in);
        }

        public EarthquakeItem[] newArray(int size) {
            return new EarthquakeItem[size];
        }
    };

    private EarthquakeItem(Parcel in) {
        super(in);
        radius = in.readInt();
    }

}
