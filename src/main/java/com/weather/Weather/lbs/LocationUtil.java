package com.weather.Weather.lbs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.weather.Weather.util.UIUtil;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Static utilities for location-based services, mostly for setting off location requests,
 * or getting a recent fix.
 * Very general methods, with no knowledge of what should be done with the results.
 * Keep these methods static in this top-level class so it's obvious that nobody
 * is hiding state or other side-effects.
 */
public final class LocationUtil {

    private LocationUtil() {
        // no construction
    }

    private static final String TAG = "LocationUtil";

    private static final boolean LOG_LBS = LocatorService.LOG_LBS;

    /**
     * Returns the last known location without waiting for a fix: the GPS fix if it is recent,
     * otherwise the last network location.
     * Returns null if lbs use is not permitted or no location is available.
     */
    @Nullable
    public static Location getLastLocation(Context context) {
        // Stays null when lbs is not permitted or there is no LocationManager.
        Location goodlocation = null;
        if (!LocatorService.isLbsUsePermittedByUser(context)) {
            Log.w(TAG, "lbs-getLastLocation: user has NOT allowed use of lbs, skip");
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); // sys call
            if (LOG_LBS) Log.i(TAG, "lbs-getLastLocation: lm=" + locationManager);
            if (locationManager != null) { // android emulators may not offer these services
                Location gpslocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); // sys call
                if (LOG_LBS) Log.i(TAG, "lbs-getLastLocation: gps location=" + gpslocation);
                // The network fix is used only when the GPS fix is missing or 15 minutes old or
                // older; the network fix itself may be stale or null.
                if (isFixRecent(gpslocation)) {
                    goodlocation = gpslocation;
                } else {
                    Location networklocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); // sys call
                    if (LOG_LBS) Log.i(TAG, "lbs-getLastLocation: network location=" + networklocation);
                    goodlocation = networklocation;
                }
                if (LOG_LBS) Log.i(TAG, "lbs-getLastLocation: good location=" + goodlocation);
            }
        }
        return goodlocation; // return null, if no location available at all
    }

    /**
     * if a location is "recent", it's fine to use
     * if it's not "recent", caller is still free to use it, but they should be
     * suspicious in case it's stale ... but at least we have something rather than nothing.
     */
    private static boolean isFixRecent(Location location) {
        boolean recent = false;
        if (location != null) {
            // Uses the wall-clock time of the fix, so changing the device clock changes how recent
            // a fix seems.
            long timeMS = location.getTime(); // not location.getElapsedRealtimeNanos(); if we knew the boot-bias ...
            if (System.currentTimeMillis() - timeMS < 900 * 1000) { // 15m
                recent = true;
            }
        }
        return recent;
    }

    /**
     * Requests a one-shot location update from the given provider on a background thread,
     * unless a location was obtained or requested too recently.
     */
    public static void scheduleLbsOneShotRequest(final Context context, final int successIntervalS, final int requestIntervalS, final String provider) {
        // Runs on a separate thread because it reads SharedPreferences from disk and makes system
        // calls.
        Thread thread = new Thread("lbs-oneshot") {
            @Override
            public void run() {
                if (!LocatorService.isLbsUsePermittedByUser(context)) {
                    Log.w(TAG, "lbs-scheduleLbsOneShotRequest: user has NOT allowed use of lbs, skip");

                } else {

                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); // an actual system call
                    // Assumes a LocationManager exists; unlike getLastLocation, a null here throws
                    // on this thread.
                    if (!locationManager.isProviderEnabled(provider)) {
                        Log.w(TAG, "lbs-scheduleLbsOneShotRequest: provider not enabled, skip");
                    } else {

                        SharedPreferences prefsLbsLocation = LocatorService.getLbsLocationPrefs(context); // disk i/o

                        // With key "t" missing the value is 0, so the success check never blocks
                        // the first request.
                        long lastSuccessfulUpdateTime = prefsLbsLocation.getLong("t", 0L); // "lastSuccessJulianMillis";
                        long THRESHOLD_ONESHOT_INTERVAL_SUCCESS = 1000L * successIntervalS;
                        // Skips when a fix was stored less than successIntervalS seconds ago; the
                        // scheduled GPS call uses 780s, which is 13 minutes.
                        if (lastSuccessfulUpdateTime + THRESHOLD_ONESHOT_INTERVAL_SUCCESS > System.currentTimeMillis()) {
                            Log.w(TAG, "lbs-scheduleLbsOneShotRequest: successfully updated too recently[1], skip");

                        } else {
                            // we haven't had a location successfully updated recently, but let's make sure there's enough time between requests as well
                            long lastRequestTime = prefsLbsLocation.getLong("r", 0L); // ""lastRequestJulianMillis"
                            long THRESHOLD_ONESHOT_INTERVAL_REQUEST = 1000L * requestIntervalS;
                            // Also spaces out the requests themselves, since a request may never
                            // produce a fix; the scheduled GPS call uses 840s, which is 14
                            // minutes.
                            if (lastRequestTime + THRESHOLD_ONESHOT_INTERVAL_REQUEST > System.currentTimeMillis()) {
                                Log.w(TAG, "lbs-scheduleLbsOneShotRequest: requested too recently[2], skip");

                            } else {
                                // okay, we should maybe trigger a oneshot ...
                                if (LOG_LBS) Log.i(TAG, "lbs-scheduleLbsOneShotRequest: send oneshot + deferred cancel");

                                // first, schedule a cancellation of the oneshot, just in case it takes a long time to get result
                                // that is, don't wait for its result forever if we can avoid it
                                PendingIntent pendingIntentLbsOneshotCancel = LocatorService.getPendingIntent(context, "cancel-lbs-oneshot");
                                AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // Triggered in 31s
                                alarmmanager.set(AlarmManager.RTC, System.currentTimeMillis() + 31 * 1000L, pendingIntentLbsOneshotCancel);
                                // second, request the oneshot
                                PendingIntent pendingIntentLbsOneshot = LocatorService.getPendingIntent(context, "lbs-oneshot");
                                // Zero minimum time and distance ask for updates as soon as
                                // possible; the cancel alarm above is what makes this a single
                                // request.
                                locationManager.requestLocationUpdates(provider, 0L, 0f, pendingIntentLbsOneshot);

                                // record the request time, in case the result takes a long time to return (or never returns)
                                SharedPreferences.Editor editor = prefsLbsLocation.edit();
                                editor.putLong("r", System.currentTimeMillis()); // "lastRequestJulianMillis"
                                // commit writes synchronously, so key "r" is stored before the
                                // thread ends and a quick second call sees it.
                                editor.commit();
                                if (LOG_LBS) Log.i(TAG, "lbs-scheduleOneShotRequest: after commit");
                            }
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /** LBS scheduleGpsOneShotRequest */
    public static void scheduleGpsOneShotRequest(final Context context) {
        // The success window of 780s is shorter than the request window of 840s, so a fix stored
        // 13 to 14 minutes ago still does not trigger a new request.
        scheduleLbsOneShotRequest( context, 780, 840, LocationManager.GPS_PROVIDER);
    }

    /**
     * Schedules a targeting update - adds to pending intent queue
     */
    public static void scheduleTargetingUpdate(Context context, long delayMillis) {
        if (LOG_LBS) Log.i(TAG, "lbs-scheduleTargetingUpdate start");
        if (!LocatorService.isLbsUsePermittedByUser(context)) {
            Log.w(TAG, "lbs-scheduleTargetingUpdate: user has NOT allowed use of lbs, skip");
        } else {
            PendingIntent pendingIntentRequestLocationTargeting = LocatorService.getPendingIntent(context, "ds2-targeting");
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Triggered in delayMillis ms
            alarmmanager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntentRequestLocationTargeting);
        }
    }

    /**
     * Sets an alarm to start passive updates after delayMillis, but only when the user has
     * permitted lbs.
     */
    public static void schedulePassiveUpdates(Context context, long delayMillis) {
        if (LOG_LBS) Log.i(TAG, "lbs-schedulePassiveUpdates start");
        if (!LocatorService.isLbsUsePermittedByUser(context)) {
            Log.w(TAG, "lbs-schedulePassiveUpdates: user has NOT allowed use of lbs, skip");
        } else {
            PendingIntent pendingIntent = LocatorService.getPendingIntent(context, "request-updates-from-passive-provider");
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Triggered in delayMillis ms
            alarmmanager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
        }
    }

    /**
     * Requests updates from passive provider to help provide regular updates for background targeting
     */
    public static void requestPassiveUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); // an actual system call
        boolean isPassiveEnabled = false;
        // Any exception from the provider check is treated as the passive provider being disabled
        // rather than being thrown to the caller.
        try {
            isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception ex) {
            // any failure here is treated as the passive provider not being enabled
            Log.w(TAG, "lbs-requestPassiveUpdates: isProviderEnabled:passive: ex=" + ex);
        }
        if (! isPassiveEnabled) {
            Log.w(TAG, "lbs-requestPassiveUpdates: passive not enabled, skip");
        } else {
            PendingIntent pendingIntent = LocatorService.getPendingIntent(context, "location-from-passive-provider");

            // get updates at no more than once per hour, and no more than once per 3k meters (this is a very coarse limit)
            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    AlarmManager.INTERVAL_HOUR,
                    3000f,
                    pendingIntent);
        }
    }

    /**
     * True only when neither the network nor the GPS provider is enabled but at least one of them
     * exists, so turning it on in settings would help.
     */
    public static boolean shouldPromptUserForSettingsScreen(Context context) {

        boolean result = false;

        // Original Kindle devices are never prompted.
        if (!UIUtil.isOGKindle()) {

            LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); // an actual system call
            if (locMgr != null) { // some devices may not have these
                List<String> enabledProviders = locMgr.getProviders(true);
                for (String enabledProvider : enabledProviders) {
                    if (LocationManager.NETWORK_PROVIDER.equals(enabledProvider) || LocationManager.GPS_PROVIDER.equals(enabledProvider)) {
                        // An enabled network or GPS provider means there is nothing for the user
                        // to change.
                        return result;
                    }
                }
                List<String> allProviders = locMgr.getProviders(false);
                for (String provider : allProviders) {
                    if (LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.GPS_PROVIDER.equals(provider)) {
                        // The provider exists but is off, so the settings screen can turn it on.
                        return true;
                    }
                }
            }
        }
        // False for original Kindle devices, for a missing LocationManager, and when neither
        // provider exists at all.
        return result;
    }
}
