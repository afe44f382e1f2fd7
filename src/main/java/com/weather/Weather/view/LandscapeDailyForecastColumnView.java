/*
 * A forecast column that, on each layout, tells a shared Handler when the first-day column's left
 * edge enters or leaves a horizontal window. setTransitionThreshold sets that window and handler
 * for every instance at once; until it is called, both bounds are -1 and no message is sent. Each
 * instance's withinThreshold flag makes it send -1 once on entering and -2 once on moving past the
 * right bound.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LandscapeDailyForecastColumnView extends RelativeLayout {
    private static final String TAG = LandscapeHourlyForecastColumnView.class.getSimpleName();
    /** used to determine if the column is within the range of left/right */
    private static int left = -1, right = -1;
    private static Handler handler;
    private boolean withinThreshold = false;

    public LandscapeDailyForecastColumnView(Context context) {
        super(context);
    }

    public LandscapeDailyForecastColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeDailyForecastColumnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setTransitionThreshold(int l, int r, Handler h) {
        left = l;
        right = r;
        handler = h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Object tag = getTag();
        if (tag instanceof ForecastDetailLandscapeListAdapter.ViewHolderDayNight) {
            ForecastDetailLandscapeListAdapter.ViewHolderDayNight vhDn = (ForecastDetailLandscapeListAdapter.ViewHolderDayNight) tag;
            boolean firstDay = vhDn.isFirstDay();

            // Example: with left=100 and right=300, a layout at l=250 sends -1, and a later layout
            // at l=320 sends -2. Moving left of 100 sends nothing and keeps the flag set.
            if (firstDay && !withinThreshold && left > -1 && right > -1 && l >= left && l <= right) {
                withinThreshold = true;
                handler.sendEmptyMessage(-1);
            } else if (firstDay && withinThreshold && left > -1 && right > -1 && l > right) {
                withinThreshold = false;
                handler.sendEmptyMessage(-2);
            }
        }
    }

}
