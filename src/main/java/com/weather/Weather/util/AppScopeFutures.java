/*
 * Schedules delayed ad refreshes on one shared single-thread executor and keeps only the latest
 * pending refresh. addAdRefreshRequest schedules an AdRefreshRunnable holding a soft reference to
 * the activity, then, while holding the list's lock, cancels each recorded future and records the
 * new one. When the task fires, it re-requests an ad through TwcAdView.queueRefresh only if the
 * activity is still reachable, the screen is on or no PowerManager is found, and the activity says
 * it is eligible. With the screen off, a WeatherController activity is finished instead.
 */
package com.weather.Weather.util;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.google.common.collect.Lists;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.dfpp.ads.AdCallData;
import com.weather.Weather.dfpp.ads.TwcAdView;
import com.weather.Weather.dfpp.ads.TwcCfgAds;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Exposes 'static-scope', app-wide ScheduledFuture management.<br/>
 * e.g., add future to re-request ad<br/>
 */
public final class AppScopeFutures {
    private final static String TAG = "AppScopeFutures";

    private final static boolean LOG_ADMOB = TwcCfgAds.LOG_ADMOB;

    // holds at most the latest scheduled refresh; guarded by synchronizing on itself
    private final static ArrayList<ScheduledFuture<?>> scheduledFutures = Lists.newArrayList();

    /**
     * One thread, so scheduled refresh tasks never run at the same time.
     */
    private final static ScheduledExecutorService adRefreshService = Executors.newSingleThreadScheduledExecutor();

    private AppScopeFutures() {
        //intentionally empty
    }

    /**
     * Indicate 1) the Activity that needs 'refresh' 2) the AdCallData of the original request<br/>
     * <br/>
     * The Activity request gives a handle to the UI and which Activity.<br/>
     * The AdCallData supplies the location of the original request.<br/>
     * Any previously scheduled refresh is cancelled.
     *
     * @param activity   scheduled activity
     * @param adCallData ad load params
     * @param delaySec   delay in seconds
     * @return the ScheduledFuture, or null if activity is null
     */
    public static ScheduledFuture<?> addAdRefreshRequest(@CheckForNull final Activity activity, @Nonnull final AdCallData adCallData, final int delaySec) {
        if (LOG_ADMOB) {
            Log.d(TAG, "adrefresh- addAdRefreshRequest original scheduledFutures=" + scheduledFutures);
        }
        final ScheduledFuture<?> sfCommand;
        // With no activity nothing is scheduled, earlier futures are left untouched and null is
        // returned.
        if (activity == null) {
            sfCommand = null;
        } else {
            // Scheduled before taking the lock, so the delay starts now; with delaySec 30 the task
            // runs about 30 seconds later unless a later call cancels it.
            sfCommand = adRefreshService
                    .schedule(new AdRefreshRunnable(new SoftReference<>(activity), adCallData), delaySec, TimeUnit.SECONDS);
            synchronized (scheduledFutures) {
                // The new future is not in the list yet, so only older ones are cancelled;
                // cancel(true) also interrupts one that is already running.
                for (ScheduledFuture<?> sf : scheduledFutures) {
                    if (sf != null) {
                        sf.cancel(true);
                    }
                }
                // Clear then add leaves exactly the newest future in the list.
                scheduledFutures.clear();
                scheduledFutures.add(sfCommand);
                if (LOG_ADMOB) {
                    Log.d(TAG, "adrefresh- addAdRefreshRequest update2 scheduledFutures=" + scheduledFutures);
                }
            }
        }
        return sfCommand;
    }

    private final static class AdRefreshRunnable implements Runnable {
        private final static String TAG = "AdRefreshRunnable";

        /**
         * A soft reference lets the activity be reclaimed under memory pressure while the task
         * waits; run checks for that.
         */
        @Nonnull
        final SoftReference<Activity> activityRef;
        @Nonnull
        final AdCallData adCallData;

        AdRefreshRunnable(@Nonnull final SoftReference<Activity> activityRef, @Nonnull final AdCallData adCallData) {
            this.activityRef = activityRef;
            this.adCallData = adCallData;
            if (LOG_ADMOB) {
                Log.d(TAG, "adrefresh- ctor activityRef=" + activityRef + ", activity=" + activityRef.get() + ", adCallData=" + adCallData);
            }
        }

        @Override
        public void run() {
            final Activity activity = activityRef.get();
            // The activity was reclaimed before the delay ended, so there is nothing to refresh.
            if (activity == null) {
                Log.w(TAG, "adrefresh- run: activity null, skip");
                return;
            }
            if (LOG_ADMOB) {
                Log.i(TAG, "adrefresh- run: activity=" + activity);
            }

            final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as screen on, so the refresh still proceeds.
            if (pm == null || pm.isScreenOn()) {
                if (activity instanceof TwcAdView.AdRefreshEligibility) {
                    final TwcAdView.AdRefreshEligibility activityAdRefreshEligibility = (TwcAdView.AdRefreshEligibility) activity;
                    if (activityAdRefreshEligibility.isOkForAdRefresh()) {
                        final String recentSlotName = TwcAdView.getRecentSlotName();
                        // Keeps the location of the original request but uses the slot name of the
                        // most recent ad.
                        final AdCallData acd = new AdCallData(adCallData.location, recentSlotName);
                        if (LOG_ADMOB) {
                            Log.d(TAG, "adrefresh- run: re-request ad: acd=" + acd);
                        }
                        TwcAdView.queueRefresh(activity, acd);
                    } else {
                        Log.w(TAG, "adrefresh- run: non refreshable, skip");
                    }
                } else {
                    Log.w(TAG, "adrefresh- run: not eligible, skip");
                }
            } else {
                Log.w(TAG, "adrefresh- run: !isScreenOn, skip");
                // With the screen off, a WeatherController activity is closed rather than left
                // waiting for an ad.
                if (activity instanceof WeatherController) {
                    Log.i(TAG, "adrefresh- run: WC.finish");
                    activity.finish();
                }
            }
        }

        @SuppressWarnings("HardCodedStringLiteral")
        @Override
        public String toString() {
            // Shows up in the list contents written by the LOG_ADMOB debug logs.
            return "AdRefreshRunnable:{ activityRef=" + activityRef +
                    ", adCallData=" + adCallData + "}";
        }
    }
}
