package com.weather.Weather.dfpp.ads;

import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * Marks the banner as the screen's ad once one has come.
 */
final class TwcAdListener implements AdListener {
	private static final String TAG = "TwcAdListener";

	@Override
	public void onReceiveAd(Ad ad) {
		// Only a received ad sets the type. A failure leaves the type as it was.
		TwcAdView.setAdType(TwcAdView.AdType.AD_BANNER_DFP);
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		Log.i(TAG, "ads- no ad: " + error);
	}
}
