package com.weather.Weather.dfpp.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.ads.doubleclick.DfpAdView;

/**
 * Holds the banner, centred in a strip as wide as the screen, whose background fills its sides.
 */
final class AdViewBannerWrapper extends RelativeLayout {

	AdViewBannerWrapper(Context context, DfpAdView adView, int widthPx, int heightPx) {
		super(context);
		// The strip takes the given width and height, and its background fills the space beside
		// the ad.
		setLayoutParams(new RelativeLayout.LayoutParams(widthPx, heightPx));
		// The ad wraps its own width so that it can be centred, and takes the strip's full height.
		final RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightPx);
		adParams.addRule(CENTER_HORIZONTAL);
		addView(adView, adParams);
	}
}
