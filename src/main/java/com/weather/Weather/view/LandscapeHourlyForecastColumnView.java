/*
 * An hourly forecast column that, on each layout, tells a shared Handler which day it has reached
 * as it crosses a window split by a middle mark. setTransitionThreshold sets left, middle, right
 * and the handler for all instances at once. A bound left at -1 disables every check that uses it.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LandscapeHourlyForecastColumnView extends RelativeLayout {
    private static final String TAG = LandscapeHourlyForecastColumnView.class.getSimpleName();
    /** used to determine if the column is within the range of left/middle/right */
    private static int left = -1, middle = -1, right = -1;
    private static Handler handler;
    private boolean withinThreshold = false;

    public LandscapeHourlyForecastColumnView(Context context) {
        super(context);
    }

    public LandscapeHourlyForecastColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeHourlyForecastColumnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setTransitionThreshold(int l, int m, int r, Handler h) {
        left = l;
        right = r;
        middle = m;
        handler = h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Object tag = getTag();
        if (tag instanceof ForecastDetailLandscapeListAdapter.ViewHolderHourlyLine) {
            ForecastDetailLandscapeListAdapter.ViewHolderHourlyLine hhl = (ForecastDetailLandscapeListAdapter.ViewHolderHourlyLine) tag;
            int day = hhl.getDay();
            int endDay = hhl.getEndDay();

            // The row's day is sent when its left edge lies between left and middle; failing that,
            // endDay is sent when its right edge lies between middle and right. For example, with
            // left=0, middle=200 and right=400, a row at l=150 with day 3 sends 3.
            if (day != -1 && !withinThreshold && left > -1 &&  middle > -1 && l >= left && l <= middle) {
                withinThreshold = true;
                handler.sendEmptyMessage(day);
            } else if (endDay != -1 && !withinThreshold && middle > -1 && right > -1 && r >= middle && r <= right) {
                withinThreshold = true;
                handler.sendEmptyMessage(endDay);
            } else if (withinThreshold && left > -1 &&  middle > -1 && right > -1 && (day == -1 || l > middle) && (endDay == -1 ||  r < middle)) {
                withinThreshold = false;
            }
        }
    }

}
