/* Stand-in for the old Google AdMob SDK's custom event listener; the app only passes it along. */
package com.google.ads.mediation.customevent;

public interface CustomEventBannerListener {
}
