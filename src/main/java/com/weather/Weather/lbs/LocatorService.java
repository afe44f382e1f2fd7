/*
 * Runs on an IntentService worker thread and handles location intents one at a time. Every intent
 * first has any Location extra filtered by accuracy, age and change; a new fix is written to the
 * location preferences, and a targeting update is then scheduled. The action decides the rest.
 * Oneshot and cancel remove updates registered under the oneshot PendingIntent, and the passive
 * actions reschedule or re-request passive updates through LocationUtil. The targeting action
 * builds a URL from the stored coordinates, fetches it and stores the parsed pairs in the
 * targeting preferences. Public getters read both stores back, returning placeholders when the
 * user's location setting is off.
 */
package com.weather.Weather.lbs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.CharStreams;
import com.weather.Weather.data.Constants;
import com.weather.Weather.dfpp.ads.RmidUtils;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.dal.TwcDataServer;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.UnCachedConnection;
import com.weather.dal.util.ExceptionUtil;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocatorService extends IntentService {
    private static final String TAG = "LocatorService";
    /**
     * Evaluated once at class load, so changing the log level later has no effect until the
     * process restarts.
     */
    public static final boolean LOG_LBS = Log.isLoggable(Constants.LOGGING_META_TAGS.TwcLbs.name(), Log.DEBUG);
    /**
     * Placeholder returned by getLatLon when no coordinate is available or allowed;
     * getLbsTargetingUrl treats it as "no location".
     */
    private static final String VALUE_NL = "nl";

    public static final String ACTION_LBS_ONESHOT = "lbs-oneshot";
    public static final String ACTION_LBS_ONESHOT_CANCEL = "cancel-lbs-oneshot";
    public static final String ACTION_PASSIVE_LOCATION_UPDATE = "location-from-passive-provider";
    public static final String ACTION_PASSIVE_REQUEST_UPDATES = "request-updates-from-passive-provider";
    public static final String ACTION_DS2_TARGETING = "ds2-targeting";
    public static final String TARGETING_PREF_KEY_TARGETING = "tgt";
    /**
     * The latitude and longitude keys hold strings with four decimals, and they are compared as
     * strings when checking whether a fix changed.
     */
    public static final String LOCATION_PREF_KEY_LATITUDE = "lat";
    public static final String LOCATION_PREF_KEY_LONGITUDE = "long";

    public static final String SHARED_PREFS_LOCAL_TARGETING = "adloc";
    public static final String SHARED_PREFS_LBS_LOCATION = "loc";
    public static final String LOCATION_PREF_KEY_ACCURACY = "a";
    public static final String LOCATION_PREF_KEY_TIMESTAMP_REQUEST = "r";
    public static final String LOCATION_PREF_KEY_TIMESTAMP_SUCCESS = "t";

    public LocatorService() {
        super("LocatorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.i(TAG, "lbs-onHandleIntent intent isnull, skip");
            return;
        }

        // Runs before the action switch because any intent, whatever its action, may carry a
        // location extra delivered by a registered PendingIntent.
        validateAndPersistLocation(this, intent.getExtras());

        final String action = intent.getAction();
        LocationManager locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ACTION_LBS_ONESHOT.equals(action) || ACTION_LBS_ONESHOT_CANCEL.equals(action)) {
            // Rebuilds the same oneshot PendingIntent (same action, data and component), so
            // removeUpdates matches the registration made earlier, even when the incoming action
            // is the cancel one.
            final PendingIntent pendingIntent = getPendingIntent(this, ACTION_LBS_ONESHOT);
            locationService.removeUpdates(pendingIntent);
            if (LOG_LBS) Log.i(TAG, "lbs-onHandleIntent -- unregistered oneshot");

        } else if (ACTION_PASSIVE_LOCATION_UPDATE.equals(action)) {
            if (LOG_LBS) Log.i(TAG, "lbs-onHandleIntent -- received location from passive provider");
            // Ten minutes, passed in milliseconds (600000).
            LocationUtil.schedulePassiveUpdates(this, 10*60*1000);

        } else if (ACTION_PASSIVE_REQUEST_UPDATES.equals(action)) {
            if (LOG_LBS) Log.i(TAG, "lbs-onHandleIntent -- re-register for updates from passive provider");
            LocationUtil.requestPassiveUpdates(this);

        } else if (ACTION_DS2_TARGETING.equals(action)) {
            // Does network work inline, which is acceptable here only because onHandleIntent runs
            // off the main thread.
            getLbsTargetingUpdate(this);
        }

    }

    static PendingIntent getPendingIntent(Context context, String action) {
        final Context appCtx = context.getApplicationContext();// make sure pi not propagated to other apps
        Uri data = Uri.EMPTY;
        final Intent intent = new Intent(action, data, appCtx, LocatorService.class);// component filter so it can only be received by us
        // With a fixed request code, repeated calls return the same PendingIntent and refresh its
        // extras rather than creating a second one.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        final int requestCode = 0; // only so that subsequent can cancel this one
        return PendingIntent.getService(appCtx, requestCode, intent, flags);
    }

    private static void validateAndPersistLocation(Context context, Bundle bundlez) {
        if (bundlez == null) return;

        // Location updates sent through a PendingIntent carry the fix under this key; bundles
        // without it, or holding another type, are ignored.
        final Object locationz = bundlez.get(LocationManager.KEY_LOCATION_CHANGED);
        if (!(locationz instanceof Location)) return;

        Location location = (Location) locationz;
        int accuracy;
        if (location.hasAccuracy()) {
            accuracy = round(location.getAccuracy(), 2);
        } else {
            // Fallback for fixes without accuracy; it is far above the cutoff of 99 below, so such
            // fixes are always rejected.
            accuracy = 12399;
        }

        if (LOG_LBS) Log.i(TAG, "lbs-vapl ---- provider: " + location.getProvider() + ", accuracy: " + accuracy);

        if (accuracy > 99) {
            if (LOG_LBS) Log.i(TAG, "lbs-vapl ------ accuracy bad, skip");
            return;
        }

        SharedPreferences prefs = getLbsLocationPrefs(context);
        final long latestSuccessfulTime = prefs.getLong(LOCATION_PREF_KEY_TIMESTAMP_SUCCESS, 0);
        final long fixTime = location.getTime();
        // Rejects fixes taken less than 2.5 s after the last stored one, or earlier than it.
        // Example: stored 10000, fix at 12000 gives 12500 > 12000, so it is skipped.
        if (latestSuccessfulTime + 2500 > fixTime) {
            if (LOG_LBS) Log.i(TAG, "lbs-vapl ------ timestamp too recent, skip");
            return;
        }
        //If we've reached this point, we know that we have a valid, non-recent timestamp for the incoming location -- weak assumption that its not stale

        String latitude = String.format(Locale.US, "%.4f", (float) location.getLatitude());
        String longitude = String.format(Locale.US, "%.4f", (float) location.getLongitude());
        final int latestSuccessfulAccuracy = prefs.getInt(LOCATION_PREF_KEY_ACCURACY, -1);

        // Skips only when accuracy moved by less than 10 and both four-decimal coordinates match.
        // On the first fix the stored accuracy is -1 and the stored strings are empty, so the fix
        // is always saved.
        if (Math.abs(latestSuccessfulAccuracy - accuracy) < 10
            && prefs.getString(LOCATION_PREF_KEY_LATITUDE, "").equals(latitude)
            && prefs.getString(LOCATION_PREF_KEY_LONGITUDE, "").equals(longitude)) {
            if (LOG_LBS) Log.i(TAG, "lbs-vapl ------ lat/long/acc unchanged, skip");
            return;
        }
        // we've reached this point, which means that we have a NEW successful location fix, so store it
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(LOCATION_PREF_KEY_TIMESTAMP_SUCCESS, fixTime);
        edit.putString(LOCATION_PREF_KEY_LATITUDE, latitude);
        edit.putString(LOCATION_PREF_KEY_LONGITUDE, longitude);
        edit.putInt(LOCATION_PREF_KEY_ACCURACY, accuracy);
        edit.commit();

        // new location. get new targeting tokens
        LocationUtil.scheduleTargetingUpdate(context, 3500);
    }

    private static int round(float value, int roundTo) {
        // Adds half of roundTo and truncates. With roundTo 2, an accuracy of 7.3 gives (int) 8.3 =
        // 8.
        return (int)((value+(roundTo/2.0f))/roundTo*roundTo);
    }

    /**
     * Placeholders are filled in order: latitude, longitude, rmid, then the data key.
     */
    private static final String LBS_ADS_URL = "https://lbs.example/wxdata/LBSAds/get.js?lat=%s&lng=%s&rmid=%s&key=%s";

    @CheckForNull
    private static String getLbsTargetingUrl(Context context) {
        // getLatLon yields the placeholder both when the user has not allowed location use and
        // when no coordinate is stored. Either case makes the URL null.
        String lat = getLatLon(context, LOCATION_PREF_KEY_LATITUDE);

        final String targetUrl;
        if (VALUE_NL.equals(lat)) {
            Log.w(TAG, "lbs-getLbsTargetingUrl nl1, return null url");
            targetUrl = null;

        } else {
            String lng = getLatLon(context, LOCATION_PREF_KEY_LONGITUDE);
            if (VALUE_NL.equals(lng)) {
                Log.w(TAG, "lbs-getLbsTargetingUrl nl2, return null url");
                targetUrl = null;

            } else {
                String rmid = RmidUtils.getRmid();
                String ds2Key = TwcDataServer.getDs2Key();
                targetUrl = String.format(LBS_ADS_URL, lat, lng, rmid, ds2Key);
            }
        }

        return targetUrl;
    }

    private static void getLbsTargetingUpdate(Context context) {
        String url = getLbsTargetingUrl(context);
        // Covers the null URL returned when either coordinate is missing or not permitted.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "lbs-getLbsTargetingUpdate url is null, skip");
            return;
        }

        UnCachedConnection unccon = new UnCachedConnection();
        HttpResponse resp;
        try {
            resp = unccon.fetch(url);
            SharedPreferences prefs = getLbsTargetingPrefs(context);
            parseAndPersist(resp, prefs);
            NetRequest.consumeContent(resp);
        } catch (Throwable e) {
            ExceptionUtil.logExceptionWarning(TAG, "lbs-getLbsTargetingUpdate.fetch: ", e);
        }
    }

    /*
    * expects a JSON object whose keys map to arrays of objects with a "value" field;
    * the values of each key are joined with commas
     */
    @CheckForNull
    private static Map<String, String> parseLbsTargeting(String responseBody) {
        // Stays null for an empty body. The map is created before parsing, so a JSONException
        // mid-loop returns the pairs gathered so far.
        Map<String, String> parsed = null;

        if (!TextUtils.isEmpty(responseBody)) {
            parsed = new HashMap<>();
            JSONObject json;
            try {
                json = new JSONObject(responseBody);

                Iterator<?> keys = json.keys();
                while(keys.hasNext() ){
                    Object keyObject = keys.next();

                    if (keyObject instanceof String) {
                        String key = (String) keyObject;
                        // Keys whose value is not an array get null here, so getValues returns
                        // null and the key is left out. Example:
                        // {"k":[{"value":"a"},{"value":"b"}]} gives k mapped to "a,b".
                        JSONArray valArray = json.optJSONArray(key);
                        List<String> values = getValues(valArray);
                        if (values != null && !values.isEmpty()) {
                            String value = Joiner.on(',').skipNulls().join(values);
                            parsed.put(key, value);
                        }

                    }
                }

                if (LOG_LBS) Log.i(TAG, "lbs-parseLbsTargeting targeting: {" + parsed + "}");

            } catch (JSONException e) {
                Log.e(TAG, "lbs-parseLbsTargeting ex: " + e);
                e.printStackTrace();
            }
        }

        return parsed;
    }

    private static void parseAndPersist(HttpResponse response, SharedPreferences prefs) {
        InputStreamReader givenStreamReader = null;
        try {
            givenStreamReader = new InputStreamReader(response.getEntity().getContent(), Charsets.UTF_8);
            String responseString = CharStreams.toString(givenStreamReader);
            Map<String, String> dataMap = parseLbsTargeting(responseString);
            // An empty or unparsable body leaves the existing stored targeting untouched,
            // including its timestamp.
            if (dataMap == null || dataMap.isEmpty()) {
                return;
            }

            final SharedPreferences.Editor edit = prefs.edit();
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                edit.putString(entry.getKey(), entry.getValue());
            }
            // Written after the parsed pairs into the targeting store, not the location store, so
            // a response key named "t" is overwritten by this timestamp.
            edit.putLong(LOCATION_PREF_KEY_TIMESTAMP_SUCCESS, System.currentTimeMillis());
            edit.commit();

        } catch (Exception e) {
            Log.e(TAG, "lbs-parseAndPersist ex: " + e);
            e.printStackTrace();

        } finally {
            try {
                // Any failure on close is ignored, including a reader that was never opened
                // because getContent threw.
                givenStreamReader.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /*
    * expects an array of objects; collects the "value" field of each object
     */
    @CheckForNull
    private static List<String> getValues(JSONArray valObjArray) {
        List<String> values = null;
        if (valObjArray != null) {
            values = new ArrayList<>();
            String value;

            final int len = valObjArray.length();
            for (int i = 0; i < len; ++i) {
                // Entries that are not objects are skipped.
                JSONObject valObj = valObjArray.optJSONObject(i);
                if (valObj != null) {
                    // optString returns an empty string when "value" is missing, so such an object
                    // adds an empty entry to the joined result.
                    value = valObj.optString("value");
                    if (value != null) {
                        values.add(value);
                    }
                }
            }
        }

        return values;
    }

    @Nonnull
    public static String getLatLon(Context context, String locKey) {
        final String value;
        // Checked on each read, so turning the setting off hides stored coordinates without
        // deleting them.
        if (!isLbsUsePermittedByUser(context)) {
            Log.w(TAG, "lbs-getLatLon: user has NOT allowed use of lbs, no loc");
            value = VALUE_NL;
        } else {
            SharedPreferences prefs = getLbsLocationPrefs(context);
            value = prefs.getString(locKey, VALUE_NL);
        }

        return value;
    }

    @Nonnull
    public static String getLbsTargeting(Context context, String locKey) {
        final String value;
        // Returns an empty string, not the location placeholder, when use is off or the key is
        // absent.
        if (!isLbsUsePermittedByUser(context)) {
            Log.w(TAG, "lbs-getTargeting: user has NOT allowed use of lbs, no targeting");
            value = "";
        } else {
            SharedPreferences prefs = getLbsTargetingPrefs(context);
            value = prefs.getString(locKey, "");
        }

        return value;
    }

    public static boolean isLbsUsePermittedByUser(Context context) {
        // Returns the stored user setting, defaulting to false when it has never been set.
        boolean useLbs = TwcPrefs.get().getBoolean(TwcPrefs.Keys.USE_LBS, false);
        if (!useLbs) {
            return false;
        }

        return useLbs;
    }

    public static SharedPreferences getLbsTargetingPrefs(Context context) {
        // Targeting pairs and the location fix live in separate preference files, so the same key
        // can hold different data in each.
        return context.getSharedPreferences(SHARED_PREFS_LOCAL_TARGETING, MODE_MULTI_PROCESS);
    }

    public static SharedPreferences getLbsLocationPrefs(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_LBS_LOCATION, MODE_MULTI_PROCESS);
    }
}
