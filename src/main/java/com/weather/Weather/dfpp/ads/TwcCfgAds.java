/*
 * Resolves ad settings for one server type from the ads config object returned by TwcCfgManager,
 * falling back to built-in values whenever the config object, its map or the requested key is
 * missing. getTimer gives a timer in seconds, getPrefix picks an ad unit prefix by locale and
 * getSlot picks a slot by name. getUnicornUrl is the exception: it throws instead of falling back.
 * Each call fetches the config object again, so no state is kept between calls.
 */
package com.weather.Weather.dfpp.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.weather.Weather.data.Constants;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * AdMob configuration manager.
 */
public final class TwcCfgAds {

    private static final String TAG = "TwcCfgAds";
    /**
     * Read once when the class loads, so later changes to the logging level are not seen here.
     */
    public static final boolean LOG_ADMOB = Log.isLoggable(Constants.LOGGING_META_TAGS.TwcAd.name(), Log.DEBUG);

    /**
     * Key of the catch-all entry in the prefixes map, tried when no entry matches the locale
     * string.
     */
    private static final String AD_PREFIX_DEFAULT_KEY = "*_*";
    private static final String AD_PREFIX_DEFAULT_VALUE = "/7646/app_android_us/";
    private static final String AD_SLOT_SUFFIX_DEFAULT = "local_forecasts/right_now"; // for example, used by weather.now
    private static final int AD_TIMER_DEFAULT_VALUE_SEC = 30;

    private TwcCfgAds() { }

    public static int getTimer(@Nonnull Context context, TwcCfgObject.ServerType serverType, TwcCfgObject.TimerKey timerKey) {
        // -1234 marks "not found", so a stored timer of -1234 is also replaced by the 30 second
        // default.
        int val = -1234;
        TwcCfgObject cfgObject = TwcCfgManager.getCfgObject(context, TwcCfgObject.ConfigType.CONFIG_ADS, serverType);
        if (cfgObject != null) {
            SparseIntArray timers = cfgObject.getAdsTimers(serverType);
            if (timers == null) {
                Log.w(TAG, "getTimer timers null");
            } else {
                // Timers are indexed by the enum ordinal, so reordering the TimerKey constants
                // changes which stored value each key reads.
                val = timers.get(timerKey.ordinal(), -1234);
            }
        }
        if (val == -1234) {
            val = AD_TIMER_DEFAULT_VALUE_SEC;
            Log.w(TAG, "getTimer key not found, default="+val);
        }
        if (LOG_ADMOB) Log.d(TAG, "getTimer st="+serverType+", key="+timerKey+", val="+val);
        return val;
    }

    public static @Nonnull String getUnicornUrl(@Nonnull Context context) {
        TwcCfgObject.ServerType serverType = UserSelectionUtils.getServerType(context);
        TwcCfgObject cfgObject = TwcCfgManager.getCfgObject(context, TwcCfgObject.ConfigType.CONFIG_ADS, serverType);
        String url = cfgObject == null ? null : cfgObject.getAdsUnicornUrl(serverType);
        // A missing config object and an empty URL both end here, so callers must expect an
        // exception rather than a default.
        if (TextUtils.isEmpty(url)) {
            throw new RuntimeException("getUnicornUrl unknown combination: st="+serverType);
        }
        return url;
    }

    static @Nonnull String getPrefix(@Nonnull Context context, TwcCfgObject.ServerType serverType, Locale locale) {
        String val = null;
        TwcCfgObject cfgObject = TwcCfgManager.getCfgObject(context, TwcCfgObject.ConfigType.CONFIG_ADS, serverType);
        if (cfgObject == null) {
            Log.w(TAG, "getPrefix cfgObject null");
        } else {
            Map<String,String> prefixes = cfgObject.getAdsPrefixes(serverType);
            if (prefixes == null) {
                Log.w(TAG, "getPrefix prefixes null");
            } else {
                // Example: Locale.US gives the key "en_US"; if that entry is absent, the "*_*"
                // entry is tried, then the built-in prefix. A null locale looks up "".
                val = prefixes.get(locale==null? "": locale.toString());
                if (val == null) {
                    val = prefixes.get(AD_PREFIX_DEFAULT_KEY);
                }
            }
        }
        if (val == null) {
            val = AD_PREFIX_DEFAULT_VALUE;
            Log.w(TAG, "getPrefix key not found, default="+val);
        }
        if (LOG_ADMOB) Log.d(TAG, "getPrefix prefix="+val);
        return val;
    }

    public static @Nonnull TwcAdSlot getSlot(@Nonnull Context context, TwcCfgObject.ServerType serverType, String slotName) {
        TwcAdSlot val = null;
        // A null or empty name skips the config entirely and gets the built-in slot, not the
        // configured "weather.now" one.
        if (TextUtils.isEmpty(slotName)) {
            Log.w(TAG, "getSlot slotName isEmpty");
        } else {
            TwcCfgObject cfgObject = TwcCfgManager.getCfgObject(context, TwcCfgObject.ConfigType.CONFIG_ADS, serverType);
            if (cfgObject == null) {
                Log.w(TAG, "getSlot cfgObject null");
            } else {
                Map<String,TwcAdSlot> slots = cfgObject.getAdsSlots(serverType);
                if (slots == null) {
                    Log.w(TAG, "getSlot slots null");
                } else {
                    val = slots.get(slotName);
                    if (val == null) {
                        // Unknown slot names fall back to the configured "weather.now" slot.
                        val = slots.get("weather.now");
                    }
                }
            }
        }
        if (val == null) {
            // Built from constants, so this method never returns null even with no config at all.
            val = new TwcAdSlot("weather.now", AD_SLOT_SUFFIX_DEFAULT, true);
            Log.w(TAG, "getSlot slotName="+slotName+" not found, create new defaultslot="+val);
        }
        if (LOG_ADMOB) Log.d(TAG, "getSlot slotName="+slotName+", slot="+val);
        return val;
    }

}
