/*
 * Stand-in for the old Google AdMob SDK's DfpAdView. It reaches no network and serves no ad: it keeps
 * the ad unit and the last request, and tells its listener that no ad came.
 */
package com.google.ads.doubleclick;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

public class DfpAdView extends RelativeLayout implements Ad {

    private final String adUnitId;
    private AdListener adListener;
    private AdRequest lastRequest;

    public DfpAdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        if (adListener != null) {
            // Fails at once within this call; the SDK answers later, asynchronously.
            adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
        }
    }

    public void destroy() {
        adListener = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
