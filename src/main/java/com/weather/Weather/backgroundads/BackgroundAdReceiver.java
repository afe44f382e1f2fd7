package com.weather.Weather.backgroundads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * This class listens for broadcasts and schedules a single run of the BackgroundAdService shortly after
 */
public final class BackgroundAdReceiver extends BroadcastReceiver {

    private static final String TAG = "BackgroundAdReceiver";

    /** {@inheritDoc} */
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        Log.i(TAG, "bkad- onReceive start");
        // A 5-second delay rather than an immediate run. Scheduling reuses the same PendingIntent,
        // so repeated broadcasts replace the pending alarm instead of stacking runs.
        BackgroundAdService.scheduleBackgroundAdServiceSingle(ctx, 5 * DateUtils.SECOND_IN_MILLIS);
    }
}
