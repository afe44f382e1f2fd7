/*
 * Immutable holder that groups a banner listener, the activity, a label, click and beacon URIs,
 * and the isAd and isDfp flags. All are set once in the constructor and read through public final
 * fields. The listener, label and URIs may be null; the activity may not.
 */
package com.weather.Weather.backgroundads;

import android.app.Activity;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BackgroundAdInfoWrapper {

    public final CustomEventBannerListener listener;
    public final Activity activity;
    public final String label;
    public final String onClickUri;
    public final String beaconUri;
    public final boolean isAd;
    public final boolean isDfp;

    public BackgroundAdInfoWrapper (
            @Nullable final CustomEventBannerListener listener,
            @Nonnull final Activity activity,
            @Nullable final String label,
            @Nullable final String onClickUri,
            @Nullable final String beaconUri,
            final boolean isAd,
            final boolean isDfp
    ) {
        this.listener = listener;
        this.activity = activity;
        this.label = label;
        this.onClickUri = onClickUri;
        this.beaconUri = beaconUri;
        this.isAd = isAd;
        this.isDfp = isDfp;
    }
}
