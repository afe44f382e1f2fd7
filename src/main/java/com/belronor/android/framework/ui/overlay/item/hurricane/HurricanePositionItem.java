/*
 * Shows one hurricane position as a marker icon with a callout whose text lists its strength,
 * direction, speed, maximum winds and valid date and time. getMarkerResId picks the icon from the
 * position's type and from whether it is the current position. draw puts the marker at the given
 * screen coordinates after the base drawing. getDescription builds the multi-line callout text
 * from string resources and the position's values.
 */
package com.belronor.android.framework.ui.overlay.item.hurricane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.weather.R;

public class HurricanePositionItem extends GeoObjectOverlayItem<HurricanePosition> {
    
    public static final Parcelable.Creator<HurricanePositionItem> CREATOR = new Parcelable.Creator<HurricanePositionItem>() {
        
        public HurricanePositionItem createFromParcel(Parcel in) {
            return new HurricanePositionItem(in);
        }
        
        public HurricanePositionItem[] newArray(int size) {
            return new HurricanePositionItem[size];
        }
    };
    
    /**
     * Number of space-separated pieces the valid time must have before the date and time lines are
     * added.
     */
    private static final int DATE_TIME_PARTS = 6;

    /**
     * Current positions get the type's main icon, and other positions get a colored one: yellow
     * for tropical storm, green for depression, red for hurricane. Any other type yields the
     * transparent color resource, so the marker shows nothing.
     */
    public static int getMarkerResId(HurricanePosition hurricanePosition) {
        final boolean isCurrent = hurricanePosition.isCurrent();
        final int resId;
        switch (hurricanePosition.getType()) {
        case TROPICAL_STORM:
            resId = (isCurrent ? R.drawable.tropical_storm : R.drawable.hurricane_yellow);
            break;

        case TROPICAL_DEPRESSION:
            resId = (isCurrent ? R.drawable.depression : R.drawable.hurricane_green);
            break;

        case HURRICANE:
            resId = (isCurrent ? R.drawable.hurricane : R.drawable.hurricane_red);
            break;

        default:
            resId = android.R.color.transparent;
            break;
        }
        return resId;
    }

    public HurricanePositionItem(HurricanePosition geoObjectItem, Drawable marker) {
        super(geoObjectItem, marker);
    }
    
    @Override
    public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
        super.draw(canvas, zoomLevel, startX, startY);
        ManagableOverlay.drawAt(canvas, mMarker, startX, startY);
    }

    @Override
    public String getDescription(Context context) {
        final StringBuilder builder = new StringBuilder();

        // Strength is shown only for the hurricane type; storms and depressions start with the
        // direction line.
        if (HurricanePosition.Type.HURRICANE == geoObject.getType()) {
            builder.append(context.getString(R.string.geo_callout_hurricane_strength)).append(' ')
                .append(geoObject.getStrength());
            builder.append('\n');
        }

        builder.append(context.getString(R.string.geo_callout_storm_direction)).append(' ')
            .append(geoObject.getDirection());
        builder.append('\n');

        builder.append(context.getString(R.string.geo_callout_storm_speed)).append(' ')
            .append(StringsHelper.getSpeedString(context.getResources(), geoObject.getSpeed()));
        builder.append('\n');

        builder.append(context.getString(R.string.geo_callout_hurricane_max_winds)).append(' ')
            .append(StringsHelper.getSpeedString(context.getResources(), geoObject.getMaxWinds()));
        builder.append('\n');

        // The valid time is split on single spaces and must give at least six parts. Fewer parts
        // leave the date and time out, and parts past the sixth are ignored. For "a b c d e f" the
        // output ends with the date label then "a b c ", a newline, and the time label then "d e f
        // ", each with a trailing space.
        String[] parts = geoObject.getValidTime().split(" ");
        if (DATE_TIME_PARTS <= parts.length) {
            builder.append(context.getString(R.string.geo_callout_date)).append(' ').append(parts[0])
                .append(' ');
            builder.append(parts[1]).append(' ').append(parts[2]).append(' ');

            builder.append('\n');
            builder.append(context.getString(R.string.geo_callout_time)).append(' ').append(parts[3])
                .append(' ');
            builder.append(parts[4]).append(' ').append(parts[5]).append(' ');
        }

        return builder.toString();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }
    
    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return HurricanePosition.class;
    }

    private HurricanePositionItem(Parcel in) {
        super(in);
    }
}
