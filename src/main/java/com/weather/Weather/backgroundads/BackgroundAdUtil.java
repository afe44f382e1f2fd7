package com.weather.Weather.backgroundads;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.solveren.Weather.R;
import com.weather.Weather.dfpp.ads.TwcCustomEventBanner;
import com.weather.Weather.dfpp.ads.UpdatableBackground;

/**
 * The background that a sponsored screen shows when no picture is found for its weather.
 */
public final class BackgroundAdUtil {
    private BackgroundAdUtil() {
    }

    /** Shows the packaged default background on the activity's sponsored screen, on the UI thread. */
    public static void loadDefault(final Activity activity, boolean tablet, int deviceWidthPx, int deviceHeightPx, final String caller) {
        // With no sponsored screen showing, nothing is done.
        final UpdatableBackground background = TwcCustomEventBanner.getBackground(activity);
        if (background != null) {
            // The packaged picture is decoded and shown on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // There is no file path and no resizing, because the bitmap comes straight
                    // from the packaged resource.
                    background.updateBackground(false, false,
                            new BitmapWrapper(null, BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_background), false), caller);
                }
            });
        }
    }
}
