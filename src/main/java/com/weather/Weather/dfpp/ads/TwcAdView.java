package com.weather.Weather.dfpp.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solveren.Weather.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;
import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.util.AppScopeFutures;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.Pollen;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.Weather.weatherconnections.Wwir;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * A class to encapsulate all of the AdMob ad view creation code.
 */
public final class TwcAdView extends FrameLayout {

    private static final String TAG = "TwcAdView";

    private static final boolean LOG_ADMOB = TwcCfgAds.LOG_ADMOB;

    // information from the most recent ad
    private static String recentAdUnitId = "na";
    private static String recentSlotName = "na";

    // The following is the id for either the TextView or the DFPAdView.
    static final int bannerViewId = R.id.banner_ad_view;

    // These are values that the handler reads to know what to do with a sent message.
    static final int DISPLAY_AD = 0;

    /**
     * tiny bit of special enumeration stuff here because these ad types have meanings beyond just an integer
     */
    public static enum AdType { AD_UNKNOWN, AD_BANNER_DFP, AD_BACKGROUND_SPONSORED_GUESS, AD_BACKGROUND_NONSPONSORED_GUESS,
        AD_BACKGROUND_SPONSORED_DFP, AD_BACKGROUND_NONSPONSORED_DFP }

    private static AdType adType = AdType.AD_UNKNOWN;

    final TwcAdViewHandler handler = new TwcAdViewHandler(this);

    public TwcAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    public static interface AdRefreshEligibility {
        public boolean isOkForAdRefresh();
    }

    /**
     * Looks up the ad view by id in the activity and strips it, its children and their children
     * from this view, destroying any DfpAdView found two levels down so it releases its resources
     * before a new one is created.
     */
    private void removeAdView(Activity activity) {
        TwcAdView twcAdViewCurrent = getTwcAdView(activity);
        if (twcAdViewCurrent != null) {
            removeView(twcAdViewCurrent);
            // Loops run from the last index down so that removing a view does not shift the
            // indexes still to be visited.
            for (int tavCount = twcAdViewCurrent.getChildCount()-1; tavCount>=0; tavCount--) {
                View childView = twcAdViewCurrent.getChildAt(tavCount);
                if (LOG_ADMOB) Log.d(TAG, "ads- removeAd existing TwcAdView: childView["+tavCount+"]="+childView);
                removeView(childView);
                if (childView instanceof ViewGroup) {
                    ViewGroup adViewBannerWrapper = (ViewGroup) childView;
                    for (int avbwCount = adViewBannerWrapper.getChildCount()-1; avbwCount>=0; avbwCount--) {
                        View grandchildView = adViewBannerWrapper.getChildAt(avbwCount);
                        if (LOG_ADMOB) Log.d(TAG, "ads- removeAd existing TwcAdView: grandchildView["+avbwCount+"]="+grandchildView);
                        removeView(grandchildView);
                        if (grandchildView instanceof DfpAdView) {
                            DfpAdView dfpAdViewCurrent = (DfpAdView) grandchildView;
                            dfpAdViewCurrent.destroy();
                            if (LOG_ADMOB) Log.d(TAG, "ads- removeAd destroyed dfpAdViewCurrent=" + dfpAdViewCurrent);
                        }

                    }
                }
            }
        }
    }

    /**
     * Removes the current ad view and creates a completely new one that loads an ad with the given targeting.
     */
    void replaceAd2(final @Nonnull Map<String, Object> targeting) {
        // The context is assumed to be an Activity; any other context type throws
        // ClassCastException here.
        final Activity activity = (Activity) getContext(); // get the most recent activity

        // The old ad is removed before a new one is created, so a failed creation below leaves no
        // ad shown.
        removeAdView(activity);

        String slotName = (String) targeting.get("slotName");
        DfpAdView dfpAdViewNew = createDfpAdView((Activity) getContext(), bannerViewId, slotName);

        if (dfpAdViewNew == null) {
            Log.w(TAG, "ads- replaceAd dfpAdViewNew null");
            return;
        }

        // LOGIC FOR SPONSORED BACKGROUND
        // set up the adview wrapper to fill the area around the ad with its background
        AdSize adSize = MacroValueUtils.getAdSizeObj(activity);
        int adHeightPx = adSize.getHeightInPixels(activity);
        int adWidthPx = adSize.getWidthInPixels(activity);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int displayWidthPx = displayMetrics.widthPixels;
        // The wrapper is at least as wide as the screen so its background fills the area beside a
        // narrower ad; for example a 320 dp banner at 2x density is 640 px, and on a 1080 px
        // screen the wrapper is 1080 px wide.
        int childWidthPx = Math.max(adWidthPx, displayWidthPx);
        AdViewBannerWrapper adViewBannerWrapper = new AdViewBannerWrapper(getContext(), dfpAdViewNew, childWidthPx, adHeightPx);
        addView(adViewBannerWrapper);
        // align the ad to the bottom of its parent
        ViewGroup.LayoutParams dfpparams = dfpAdViewNew.getLayoutParams();
        // Bottom alignment is applied only when the wrapper gave the ad RelativeLayout params;
        // other params are left unchanged.
        if (dfpparams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) dfpparams;
            rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dfpAdViewNew.setLayoutParams(rllp);
        }
        // END OF SPONSORED BACKGROUND LOGIC

        // size and position this view for the new ad
        ViewGroup.LayoutParams params = getLayoutParams();

        if (LOG_ADMOB) Log.d(TAG, "ads- replaceAd params="+params);
        // Resizing happens only inside a FrameLayout parent; under any other parent this view
        // keeps its current size.
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flparams = (FrameLayout.LayoutParams) params;
            flparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            flparams.width = Math.max(adWidthPx, displayWidthPx);
            flparams.height = adHeightPx;
            setLayoutParams(flparams);
            if (LOG_ADMOB) Log.d(TAG, "ads- replaceAd after setLayoutParams");
        }

        // Loading starts only after the view is attached and sized so the ad is laid out at its
        // final size.
        dfpAdViewNew.loadAd(createAdRequest(targeting));
    }

    /**
     * create and return a DART AdRequest object
     */
    private static AdRequest createAdRequest(@Nonnull final Map<String,Object> targeting) {
        AdRequest adRequest = new AdRequest();
        // An empty or null map sends the request with no extras at all.
        if (targeting != null && !targeting.isEmpty()) {
            adRequest.setExtras(targeting);
        }
        return adRequest;
    }

    /**
     * wrapper around getDynamicDfpAdUnitId(Context, ServerType, String) which derives the ServerType from the userSelection
     * @return the full Ad Unit ID to use (prefix followed by the slot's suffix)
     */
    public static @Nonnull String getDynamicDfpAdUnitId(Context context, @Nonnull String slotName) {
        TwcCfgObject.ServerType serverType = UserSelectionUtils.getServerType(context);
        return getDynamicDfpAdUnitId(context, serverType, slotName);
    }

    private static @Nonnull
    String getDynamicDfpAdUnitId(@Nonnull Context context, TwcCfgObject.ServerType serverType, @Nonnull String slotName) {
        String prefix = TwcCfgAds.getPrefix(context, serverType, Locale.getDefault());
        TwcAdSlot slot = TwcCfgAds.getSlot(context, serverType, slotName);
        // The recent slot and ad unit are stored in static fields, so they describe the last id
        // built by any instance, not necessarily the ad on screen.
        recentSlotName = slotName;
        String suffix = slot.adUnitSuffix;
        // The ad unit id is the locale prefix followed by the slot suffix, for example the default
        // prefix plus the default suffix gives "/7646/app_android_us/local_forecasts/right_now".
        String ret = prefix + suffix;
        recentAdUnitId = ret;
        if (LOG_ADMOB) Log.d(TAG, "ads- getDynamicDfpAdUnitId: slotName="+slotName+", ret="+ret);
        return ret;
    }

    /**
     * Create a DfpAdView object with an adListener and id set.
     * @param admobViewId the id you want this object to have.
     * @return the DfpAdView object, or null if an error happened.
     */
    private static @CheckForNull DfpAdView createDfpAdView(final Activity activity,
                                                           final int admobViewId, final String slotName) {

        DfpAdView dfpAdView = null;

        try {
            final AdSize adSize = MacroValueUtils.getAdSizeObj(activity);
            final String dfpAdUnitId = getDynamicDfpAdUnitId(activity, slotName);
            dfpAdView = new DfpAdView(activity, adSize, dfpAdUnitId);
            dfpAdView.setAdListener(new TwcAdListener());
            dfpAdView.setId(admobViewId);
        } catch (Exception ex) {
            Log.e(TAG, "ads- TwcAdView.createDfpAdView problem creating dfpAdView ex="+ex);
            dfpAdView = null;
        }

        return dfpAdView;
    }

    /**
     * Find and return the TwcAdView object from the view hierarchy.
     *
     * @param activity The activity to search.
     * @return A TwcAdView object with the required id, or null if no such object found.
     */
    public static @CheckForNull TwcAdView getTwcAdView(final @CheckForNull Activity activity) {

        // the caller may no longer have an activity
        if (activity ==null) {
            return null;
        }

        final View twcAdViewObj = activity.findViewById(bannerViewId);
        // Another view type with the same id counts as not found.
        return twcAdViewObj instanceof TwcAdView ? (TwcAdView) twcAdViewObj : null;
    }

    /**
     * Queue actual ad replacement
     */
    public static void queueRefresh(final @CheckForNull Activity activity, final @Nonnull AdCallData adCallData) {
        if (activity != null) {
            TwcAdView adView = getTwcAdView(activity);
            if (adView != null) {
                adView.handler.queueUpdateTargeting(activity, adCallData);
            }
        }
    }

    // next two variables to ensure refresh not too soon
    static long nextRequestMinimumThrottleMillis = 0; // rarely touched time constant based on constant
    static long nextRequestMinimumRefreshMillis = 0; // refreshed time based on configured minimum time from previous refresh

    /**
     * Clearing both limits lets the very next queueUpdateTargeting call go through.
     */
    public static void resetNextRequestMinimumMillis() {
        Log.i(TAG, "ads- resetNextRequestMinimumMillis");
        nextRequestMinimumThrottleMillis = 0;
        nextRequestMinimumRefreshMillis = 0;
    }

    public static void setAdType(AdType typeOfAd) {
        adType = typeOfAd;
    }

    public static AdType getAdType() {
        return adType;
    }

    public static String getRecentAdUnitId() {
        return recentAdUnitId;
    }

    public static String getRecentSlotName() {
        return recentSlotName;
    }

    /**
     * Handler for managing ads creation and destruction calls that could take too much time
     */
    static final class TwcAdViewHandler extends Handler {

        private static final long THRESHOLD_MILLIS = 800;

        private final WeakReference<TwcAdView> twcAdViewHolder;
        private final ComboWeatherConnection comboWeatherConnection;
        private final AdComboWeatherReceiver comboWeatherReceiver = new AdComboWeatherReceiver();

        TwcAdViewHandler(final TwcAdView twcAdView) {
            twcAdViewHolder = new WeakReference<TwcAdView>(twcAdView);
            comboWeatherConnection = new ComboWeatherConnection(comboWeatherReceiver);
        }

        void queueDisplayAd(final @Nonnull AdCallData adCallData, final @Nonnull WxData wxData) {
            AsyncTaskAdRequest task = new AsyncTaskAdRequest();
            task.execute(new AdCallDataAndWxDataWrapper(adCallData, wxData));
        }

        void queueUpdateTargeting(@CheckForNull Activity activity, final @Nonnull AdCallData adCallData) {

            if (activity == null) {
                Log.w(TAG, "ads- queueUpdateTargeting activity null; skip");
                return;
            }

            String slotName = adCallData.slotName;
            TwcCfgObject.ServerType serverType = UserSelectionUtils.getServerType(activity);
            TwcAdSlot slot = TwcCfgAds.getSlot(activity, serverType, slotName);

            final long nowMillis = System.currentTimeMillis();
            // The throttle gate applies to every slot, even one that requires refresh, so two
            // requests less than THRESHOLD_MILLIS apart always drop the second.
            if (nowMillis < nextRequestMinimumThrottleMillis) {
                Log.w(TAG, "ads- queueUpdateTargeting throttle too soon; skip");
            } else {
                // advance nextRequestMinimumRefreshMillis if allowed by slot
                if (!slot.requiresAdRefresh) {
                    if (nowMillis < nextRequestMinimumRefreshMillis) {
                        if (LOG_ADMOB) Log.d(TAG, "ads- queueUpdateTargeting requiresAdRefresh false, skip");
                        return;
                    } else {
                        if (LOG_ADMOB) Log.d(TAG, "ads- queueUpdateTargeting requiresAdRefresh false, continue");
                    }
                }

                // below this point we are definitely going to start a redraw.
                // advance the THRESHOLD_MILLIS variable, advance the minimum refresh time based on timers, and do redraw
                nextRequestMinimumThrottleMillis = nowMillis + THRESHOLD_MILLIS; // don't allow async calls to come in too quickly

                int minRefreshSec = TwcCfgAds.getTimer(activity, serverType, TwcCfgObject.TimerKey.MIN_REFRESH_SEC);
                if (LOG_ADMOB) Log.d(TAG, "ads- queueUpdateTargeting minRefreshSec=" + minRefreshSec);
                // A zero or negative timer leaves nextRequestMinimumRefreshMillis at its previous
                // value, so only the throttle limits the next request.
                if (minRefreshSec < 1) {
                    if (LOG_ADMOB) Log.d(TAG, "ads- queueUpdateTargeting minRefreshSec <1: use a small threshold");
                    // do nothing, just use the last threshold
                } else {
                    // The refresh gap is never shorter than the throttle; for example
                    // minRefreshSec=30 gives nowMillis+30000, and the 800 ms floor only matters
                    // for values under one second.
                    nextRequestMinimumRefreshMillis = nowMillis + Math.max(1000L * minRefreshSec, THRESHOLD_MILLIS);// when minRefreshSec >0
                    if (LOG_ADMOB) {
                        Log.d(TAG, "ads- queueUpdateTargeting nowMillis=" + nowMillis);
                        Log.d(TAG, "ads- queueUpdateTargeting minRefreshSec=" + minRefreshSec);
                        Log.d(TAG, "ads- queueUpdateTargeting nextRequestMinimumRefreshMillis=" + nextRequestMinimumRefreshMillis);
                    }
                }

                // actual redraw (which will use wxData)
                comboWeatherReceiver.setAdCallData(adCallData);
                comboWeatherConnection.request(adCallData.location, this, false);

                // flush the buffered beacons
                TwcCfgBeacons.flush();

                // schedule the next ad refresh
                int autoRefreshAfterSec = TwcCfgAds.getTimer(activity, serverType, TwcCfgObject.TimerKey.AUTO_REFRESH_AFTER_SEC);
                if (LOG_ADMOB) Log.d(TAG, "ads- queueUpdateTargeting autoRefreshAfterSec=" + autoRefreshAfterSec);

                // A fresh AdCallData with only location and slot name is scheduled, so the auto
                // refresh carries nothing else from this request.
                AdCallData adCallDataUpdateRandom = new AdCallData(adCallData.location, adCallData.slotName);
                // Each accepted request schedules another one, so refreshes keep chaining as long
                // as the throttle and refresh checks let them through.
                AppScopeFutures.addAdRefreshRequest(activity, adCallDataUpdateRandom, autoRefreshAfterSec);
            }
        }

        private static final class AdCallDataAndWxDataWrapper {
            public final AdCallData adCallData;
            public final WxData wxData;
            AdCallDataAndWxDataWrapper(@Nonnull AdCallData adCallData, @Nonnull WxData wxData) {
                this.adCallData = adCallData;
                this.wxData = wxData;
            }
        }

        private final class AsyncTaskAdRequest extends AsyncTask<AdCallDataAndWxDataWrapper, Void, Void> {

            @Override
            protected Void doInBackground(AdCallDataAndWxDataWrapper... params) {

                // Only the first wrapper is read; queueDisplayAd always passes exactly one.
                final AdCallDataAndWxDataWrapper adCallDataAndWxDataWrapper = params[0];
                final AdCallData adCallData = adCallDataAndWxDataWrapper.adCallData;
                final WxData wxData = adCallDataAndWxDataWrapper.wxData;
                // The view is held weakly so a pending task does not keep a destroyed activity's
                // view alive; a collected view makes the task log and do nothing.
                final TwcAdView twcAdView = twcAdViewHolder.get();

                // Targeting needs current conditions; the other weather parts may be null.
                if (twcAdView != null && adCallData != null && wxData != null && wxData.cc != null) {
                    final Context context = twcAdView.getContext();
                    if (LOG_ADMOB) Log.d(TAG, "ads- TwcAdView.handler.queueDisplayAd adCallData=" + adCallData);
                    Map<String,Object> t = MacroValueUtils.getAdTargeting(context, adCallData, wxData);
                    if (LOG_ADMOB) Log.d(TAG, "ads- TwcAdView.handler.queueDisplayAd t.size="+t.size()+", t=" + t);
                    // Targeting is built off the main thread, and the view change is posted back
                    // to the handler so replaceAd2 runs on the handler's thread.
                    twcAdView.handler.sendMessage(twcAdView.handler.obtainMessage(TwcAdView.DISPLAY_AD, t));
                } else {
                    Log.w(TAG, "ads- doInBackground null?: twcAdView="+twcAdView+", acd="+adCallData+", wd="+wxData);
                }
                return null;
            }
        }

        @Override
        public void handleMessage(final Message msg) {

            if (LOG_ADMOB) Log.d(TAG, "ads- handleMessage start msg.what=" + msg.what + ", msg.obj=" + msg.obj);
            final TwcAdView twcAdView = twcAdViewHolder.get();

            if (twcAdView != null) {
                switch(msg.what) {
                    case TwcAdView.DISPLAY_AD:
                        try {
                            // The cast is unchecked, so a map with other key or value types is not
                            // caught here and only fails later where entries are read.
                            @SuppressWarnings({ "unchecked" })
                            Map<String,Object> targeting = (Map<String,Object>) msg.obj;
                            twcAdView.replaceAd2(targeting);
                        } catch (ClassCastException ex) {
                            Log.w(TAG, "ads- handleMessage not map");
                            // A message of any other type on this handler is treated as a
                            // programming error and crashes instead of being ignored.
                            throw new RuntimeException();
                        }
                        break;
                    default:
                        Log.w(TAG, "ads- handleMessage unknown msg.what");
                        throw new RuntimeException("unknown message: " + msg.what);
                }
            }
        }
    }

    /**
     * wrapper to contain the weather data used for ad targeting
     */
    static final class WxData {
        final CurrentConditions cc;
        final WeatherAlerts alerts;
        final Pollen pollen;
        final Wwir wwir;
        WxData(CurrentConditions cc, WeatherAlerts alerts, Pollen pollen, Wwir wwir) {
            this.cc = cc;
            this.alerts = alerts;
            this.pollen = pollen;
            this.wwir = wwir;
        }
        @Override
        public String toString() {
            return "WxData: { cc=" + cc + ", a=" + alerts + ", p=" + pollen + ", wwir=" + wwir + "}";
        }
    }

}
