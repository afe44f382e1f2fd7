/*
 * Turns a bitmap handed in from outside into this fragment's full-view background, and shows or
 * hides the banner area below it. The constructor registers the fragment with
 * TwcCustomEventBanner, by label and slot name, as both background target and touchable area.
 * guessBackground asks TwcCustomEventBanner for a background or loads the prepackaged default.
 * updateBackground, the UpdatableBackground callback, crops or stretches a bitmap to the screen
 * width and to the height left after sHeightOffset, installs it, and records the resulting ad type
 * in TwcAdView. The display metrics and height offset are static, so every instance shares them,
 * and the offset is measured once, on the first layout after onActivityCreated.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.solveren.Weather.R;
import com.weather.Weather.backgroundads.BackgroundAdUtil;
import com.weather.Weather.backgroundads.BitmapWrapper;
import com.weather.Weather.dfpp.ads.RemoteTouchableArea;
import com.weather.Weather.dfpp.ads.TwcAdView;
import com.weather.Weather.dfpp.ads.TwcCfgAds;
import com.weather.Weather.dfpp.ads.TwcCustomEventBanner;
import com.weather.Weather.dfpp.ads.UpdatableBackground;
import com.weather.Weather.util.BitmapUtil;
import com.weather.Weather.util.ResizedBitmapMemoryCache;
import com.weather.Weather.util.UIUtil;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**A weather fragment whose background can be replaced by a (possibly sponsored) background image.
 */
public abstract class AbstractSponsoredFragment extends BaseWeatherFragment implements UpdatableBackground, RemoteTouchableArea {
    
    private static final String TAG = "AbstractSponsoredFragment";
    private static final boolean LOG_ADMOB = TwcCfgAds.LOG_ADMOB;

    /**
     * Returned by getTouchableView for the tap detector; an implementation may return null.
     */
    protected abstract View getAdClickableArea();
    /**
     * Called from the constructor through registerWithManager, before subclass fields are
     * initialised, so an implementation must not rely on instance state.
     */
    protected abstract String getLabel();

    /**
     * Cleared in onResume before the superclass call and set in onPause after it; guessBackground
     * refuses to run while this is true, except on its first call.
     */
    private boolean paused;
    public boolean isPaused() { return paused;};
    /**
     * Holds the isAd flag of the last updateBackground call, and is set even when that call then
     * returns false.
     */
    private boolean isFullscreenAd = false;
    
    /**
     * Shared by all instances and refreshed by onResume, onGlobalLayout and updateBackground;
     * guessBackground reads it without refreshing it, so it sees the values from the last refresh.
     */
    private static final DisplayMetrics sDisplayMetrics = new DisplayMetrics();

    // Difference between the screen height and the fragment's height, measured once on the first layout;
    // -1 until measured.
    private static int sHeightOffset = -1;

    AbstractSponsoredFragment(){
        super(); 
        // Registration happens during construction, so it uses whatever getLabel and getSlotName
        // return before any instance state is set.
        registerWithManager();
    }
    
    protected final void registerWithManager() {
        TwcCustomEventBanner.register(getLabel(), getSlotName(), this, this);
        if (LOG_ADMOB) Log.d(TAG, "bkad- ASF.registerWithManager: label=" + getLabel() + ", slotName=" + getSlotName() + ", this=" + this);
    }

    /** @return the view which the tap detector should check for being touched */
    @Override
    @CheckForNull
    public final View getTouchableView() {
        return getAdClickableArea();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each instance created before the first measurement adds its own listener, and whichever
        // lays out first sets the shared offset.
        if (sHeightOffset < 0) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int fragmentWidth = getView().getWidth();
                    int fragmentHeight = getView().getHeight();
                    // A width of 0 means the view has not been laid out yet, so the listener stays
                    // registered until a layout gives a positive width.
                    if (fragmentWidth > 0) { // wait until the view has been laid out
                        // Removing the listener here makes it measure only once; otherwise every
                        // later layout would recompute the offset.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);

                        // Example: a screen 1920 pixels tall and a fragment 1680 tall give an
                        // offset of 240, so later backgrounds are made 240 pixels shorter than the
                        // screen.
                        sHeightOffset = sDisplayMetrics.heightPixels - fragmentHeight;
                        if (LOG_ADMOB) Log.d(TAG, "ASF.onGlobalLayout sizes sHeightOffset=" + sHeightOffset + ", fragmentHeight=" + fragmentHeight);
                    }
                }
            });
        }
        super.onActivityCreated(savedInstanceState);
    }

    /** Has the background been changed to a sponsored ad? */
    public boolean isFullscreenAd() {
        return isFullscreenAd;
    }
    
    /**
     * True only when the last updateBackground call had both isAd and isDfp set.
     */
    private boolean isShowingFullscreenAdFromDFP = false;
    /** @return whether the last background set was a sponsored ad from DFP */
    public boolean isShowingFullscreenAd() {
        return isShowingFullscreenAdFromDFP;
    }
    
    @Override
    public final boolean updateBackground(boolean isAd, boolean isDfp, @Nonnull BitmapWrapper bitmapWrapper, String caller) {
        // These flags, and the reset of the next ad request minimum, are updated before any check,
        // so they change even when the method later returns false.
        isFullscreenAd = isAd; 
        if (isAd) TwcAdView.resetNextRequestMinimumMillis();
        if (isAd && isDfp) {
            isShowingFullscreenAdFromDFP = true;
        } else {
            isShowingFullscreenAdFromDFP = false;
        }
        
        final TwcAdView.AdType at = TwcAdView.getAdType();
        if (LOG_ADMOB) Log.d(TAG, "bkad- ASF.updateBackground start; isDfp=" + isDfp + ", isAd=" + isAd + ", at=" + at + ", caller=" + caller);

        final View view;
        final int w;
        final int sh;
        final BitmapWrapper pcb;
        if (bitmapWrapper.bitmap  == null) {
            Log.w(TAG, "bkad- ASF.updateBackground bitmap:null; exit");
            return false;

        } // end bitmap null

        // A DFP banner ad type always keeps the banner shown; otherwise the banner is shown only
        // for DFP backgrounds. This runs before the view null check, so it happens even if no
        // background gets set.
        if (at == TwcAdView.AdType.AD_BANNER_DFP) {
            showBanner(true);
        }else {
            showBanner(isDfp);
        }
        
        view = getView();
        if (view == null) {
            Log.w(TAG, "bkad- ASF.updateBackground view null; exit");
            return false;                
        }

        BitmapUtil.purgeView(view);

        // size the background from the screen metrics minus the measured height offset
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);
        w = sDisplayMetrics.widthPixels;
        // Example: a screen 1920 tall with an offset of 240 gives sh = 1680. If the offset was
        // never measured it is still -1, and sh becomes the screen height plus 1.
        sh = sDisplayMetrics.heightPixels - sHeightOffset;

        final int bmWidth = bitmapWrapper.bitmap.getWidth();
        final int bmHeight = bitmapWrapper.bitmap.getHeight();

        if (LOG_ADMOB) {
            Log.d(TAG, "bkad- ASF.updateBackground size view: w=" + view.getWidth() +", h=" + view.getHeight());
            Log.d(TAG, "bkad- ASF.updateBackground size bitmap: w=" + bmWidth +", h=" + bmHeight);
            Log.d(TAG, "bkad- ASF.updateBackground size screen: w=" + sDisplayMetrics.widthPixels +", h=" + sDisplayMetrics.heightPixels);
            Log.d(TAG, "bkad- ASF.updateBackground size stable: w=" + w +", sh=" + sh + ", heightOffset:" + sHeightOffset);
        }

        pcb = BitmapWrapper.EMPTY_WRAPPER;
        BitmapWrapper possiblyCroppedBitmapWrapper; // the cropped version is either this or bitmapWrapper
        // Example with w = 1080 and sh = 1680: a 1080×1920 bitmap is only cropped, while a
        // 720×1280 bitmap is too small in both directions and is stretched first.
        if (bmWidth >= w && bmHeight >= sh) {
            if (LOG_ADMOB) Log.d(TAG, "bkad- ASF.updateBackground crop the bitmap");
            possiblyCroppedBitmapWrapper = BitmapUtil.simpleCrop(bitmapWrapper, w, sh);
        } else {
            // bitmap is smaller than the target area: stretch it first, then crop
            String message = "bkad- ASF.updateBackground re-stretch the bitmap: sw=" + w + ", sh=" + sh;
            Log.w(TAG, message);
            BitmapWrapper possiblyStretchedBitmapWrapper = BitmapUtil.stretch(bitmapWrapper, w, sh);
            // A null result, or the input bitmap returned unchanged, counts as a failed stretch;
            // the method then returns false without recycling the input.
            if (possiblyStretchedBitmapWrapper.bitmap == null ||
                possiblyStretchedBitmapWrapper.bitmap == bitmapWrapper.bitmap) {
                Log.w(TAG, "bkad- ASF.updateBackground stretch problem1; exit");
                return false;
            }
            possiblyCroppedBitmapWrapper = BitmapUtil.simpleCrop(possiblyStretchedBitmapWrapper, w, sh);
            if (possiblyCroppedBitmapWrapper.bitmap == null) {
                Log.w(TAG, "bkad- ASF.updateBackground crop problem2; exit");
                return false;
            }
            // The intermediate stretched bitmap is passed to recycleIfNotInCache only when it is
            // neither the input nor the final cropped bitmap, so the bitmap about to be displayed
            // is never handed over here.
            if (bitmapWrapper.bitmap != possiblyStretchedBitmapWrapper.bitmap && 
                possiblyCroppedBitmapWrapper.bitmap != possiblyStretchedBitmapWrapper.bitmap) {
                ResizedBitmapMemoryCache.CACHE.recycleIfNotInCache(possiblyStretchedBitmapWrapper.bitmap, null);
            }
        }

        // This check covers the crop-only branch; simpleCrop can yield a null bitmap there too.
        if (possiblyCroppedBitmapWrapper.bitmap == null) {
            Log.w(TAG, "bkad- ASF.updateBackground crop problem; exit");
            return false;
        }

        if (LOG_ADMOB) {
            Log.d(TAG, "bkad- ASF.updateBackground pcb.w=" + possiblyCroppedBitmapWrapper.bitmap.getWidth() +", h=" + possiblyCroppedBitmapWrapper.bitmap.getHeight());
            Log.d(TAG, "bkad- ASF.updateBackground isDfp=" + isDfp + ", isAd=" + isAd + ", at=" + TwcAdView.getAdType() + ", caller=" + caller);
        }

        // if we made a cropped copy, recycle the passed-in one unless it is cached.
        if (bitmapWrapper.bitmap != possiblyCroppedBitmapWrapper.bitmap) {
            ResizedBitmapMemoryCache.CACHE.recycleIfNotInCache(bitmapWrapper.bitmap, null);
        }
        
        // The background uses the cropped or stretched copy, whose size matches the w by sh area
        // computed above.
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), possiblyCroppedBitmapWrapper.bitmap);
        view.setBackgroundDrawable(drawable);
        
        // update the ad type from the kind of background just set, unless a DFP banner is showing
        if (TwcAdView.getAdType() != TwcAdView.AdType.AD_BANNER_DFP) {
            if (isDfp) {
                // Example: isDfp true and isAd false give AD_BACKGROUND_NONSPONSORED_DFP; isDfp
                // false and isAd true give AD_BACKGROUND_SPONSORED_GUESS.
                TwcAdView.setAdType(isAd ? TwcAdView.AdType.AD_BACKGROUND_SPONSORED_DFP : TwcAdView.AdType.AD_BACKGROUND_NONSPONSORED_DFP);
            } else {
                TwcAdView.setAdType(isAd ? TwcAdView.AdType.AD_BACKGROUND_SPONSORED_GUESS : TwcAdView.AdType.AD_BACKGROUND_NONSPONSORED_GUESS);
            }
        }
        // Read back only for logging.
        final TwcAdView.AdType updatedAdType = TwcAdView.getAdType();
        if (LOG_ADMOB) Log.d(TAG, "bkad- ASF.updateBackground updatedAdType=" + updatedAdType);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
 
    @Override
    public void onResume() {
        // Cleared before super.onResume because the base class calls updateOnVisible from there,
        // and that work should already see the fragment as unpaused.
        paused = false;
        super.onResume();        
        // Refreshes the shared metrics that guessBackground reads for the default background size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
    
    /**
     * Lets the first guessBackground call through even while paused or hidden; it is cleared once
     * that call passes the checks, and subclasses can set it again to allow another such call.
     */
    protected boolean firstTimeOverride = true;
    
    /** Requests a background for the given condition, falling back to the prepackaged default. */
    public final void guessBackground(boolean omitAdCampaigns, @CheckForNull String cnd, @Nonnull String caller) {
        if (LOG_ADMOB) {
            Log.d(TAG, "bkad- guessBackground start, activity?=" + getActivity() + ", omitAdCampaigns=" + omitAdCampaigns +
                ", cnd=" + cnd + ", caller=" + caller);
            Log.d(TAG, "bkad- guessBackground firstTimeOverride?=" + firstTimeOverride);
            Log.d(TAG, "bkad- guessBackground paused?=" + paused + ", isActuallyVisible?=" + isActuallyVisible);
            Log.d(TAG, "bkad- guessBackground adView.adType=" + TwcAdView.getAdType());
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "bkad- back2- ASF.guessBackground activity null; exit");
            return;
        }
        
        // After the first call, requests are ignored while paused or while the fragment is not
        // visible to the user.
        if (paused && !firstTimeOverride){
            Log.i(TAG, "bkad- guessBackground asf.paused true; exit");
            return;
        }
        
        // we come up hidden, give it one shot.
        if (!isActuallyVisible && !firstTimeOverride){
            Log.i(TAG, "bkad- guessBackground asf.isActuallyVisible false; exit");
            return;
        }
        firstTimeOverride = false;

        boolean tablet = UIUtil.isTablet(activity);
        // These come from the shared metrics without a refresh, so they reflect the last onResume,
        // layout measurement or updateBackground call.
        int deviceWidthPx = sDisplayMetrics.widthPixels;
        int deviceHeightPx = sDisplayMetrics.heightPixels;
        // A null condition skips the request and goes straight to the prepackaged default.
        if (cnd == null) {
            Log.i(TAG, "bkad- back2- ASF.guessBackground, cnd null, use prepackaged default; exit");
            BackgroundAdUtil.loadDefault(activity, tablet, deviceWidthPx, deviceHeightPx, caller + ":ASF.guessBackground1");

        } else {
            boolean calling;
            // The two calls differ only in the omit-campaigns flag and the caller tag, which
            // records which path issued the request.
            if (omitAdCampaigns){
                 calling = TwcCustomEventBanner.requestBackgroundAdUpdate(null, activity, null, null, cnd, true, caller + ":ASF.guessBackground2a");
            }else{
                calling = TwcCustomEventBanner.requestBackgroundAdUpdate(null, activity, null, null, cnd, false, caller + ":ASF.guessBackground2b");
            }
            
            // True means a request is under way, so the default is not loaded now; false falls
            // back to the default at once.
            if (calling) {
               Log.i(TAG, "bkad- back2- ASF.guessBackground in progress, let it work");
            }
            else {
                Log.i(TAG, "bkad- back2- ASF.guessBackground problem with request, use prepackaged default");
                BackgroundAdUtil.loadDefault(activity, tablet, deviceWidthPx, deviceHeightPx, caller + ":ASF.guessBackground3");
            }
        } // end cnd given
    }

    /** Shows or hides the banner ad and adjusts the bottom padding of the now frame accordingly.
     *
     * @param showBanner whether the banner should be visible
     */
    public void showBanner(final boolean showBanner) {
        if (LOG_ADMOB) Log.d(TAG, "ASF.showBanner: showBanner=" + showBanner);

        final Activity activity = getActivity();
        // With no activity there are no views to change, so the call does nothing.
        if (activity == null) return;
        
        // runOnUiThread runs the change at once on the UI thread and posts it from any other
        // thread, so this method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View nowFrame = activity.findViewById(R.id.now_frame);
                final View bannerAdFragment = activity.findViewById(R.id.banner_ad_fragment);
                // Both views are looked up in the whole activity, not in this fragment; if either
                // is missing, nothing changes.
                if (nowFrame == null || bannerAdFragment == null) {
                    Log.w(TAG, "ASF.showBanner.run nf?=" + nowFrame + ", baf?=" + bannerAdFragment);
                    return;
                }

                if (showBanner) {
                    bannerAdFragment.setVisibility(View.VISIBLE);
                    // The bottom padding is set to ad_height while the banner is visible and to 0
                    // when it is gone, so the now frame's content leaves room for the banner.
                    nowFrame.setPadding(
                            nowFrame.getPaddingLeft(),
                            nowFrame.getPaddingTop(),
                            nowFrame.getPaddingRight(),
                            (int)(activity.getResources().getDimension(R.dimen.ad_height))
                    );
                }else {
                    bannerAdFragment.setVisibility(View.GONE);
                    nowFrame.setPadding(
                            nowFrame.getPaddingLeft(),
                            nowFrame.getPaddingTop(),
                            nowFrame.getPaddingRight(),
                            0
                    );
                }
            }
        });
    }
}
