/* Stand-in for the old Google AdMob SDK's AdListener: told whether an ad came. */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
}
