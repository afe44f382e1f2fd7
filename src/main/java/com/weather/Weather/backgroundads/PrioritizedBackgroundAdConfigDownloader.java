/*
 * Resolves the sponsored-background config address for the server type the user picked, then
 * fetches the config on the calling thread. It then fetches each entry's picture in turn: the
 * large one on tablets and the medium one elsewhere. A config that reports errors stops the work
 * before any picture is asked for.
 */
package com.weather.Weather.backgroundads;

import android.content.Context;
import android.util.Log;

import com.weather.Weather.dfpp.ads.TwcCfgManager;
import com.weather.Weather.dfpp.ads.TwcCfgObject;
import com.weather.Weather.dfpp.ads.UserSelectionUtils;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.fileconnections.ConfigConnectionKey;

/**
 * Fetches the sponsored background config and then its pictures, so that they are at hand when a
 * screen asks for one.
 */
public final class PrioritizedBackgroundAdConfigDownloader {

    private static final String TAG = "PrioritizedBackgroundAdConfigDownloader";

    /** Downloads the config and every picture of the size this device shows; blocks. */
    public void processConfig(Context context) {
        final TwcCfgObject.ServerType serverType = UserSelectionUtils.getServerType(context);
        try {
            final BackgroundAdConfig config = BackgroundAdConfigConnection.get().fetch(new ConfigConnectionKey(
                    TwcCfgManager.getConfigUrl(context, TwcCfgObject.ConfigType.CONFIG_SPONSORED_BACKGROUND, serverType),
                    TwcCfgManager.getConfigRawFilename(context, TwcCfgObject.ConfigType.CONFIG_SPONSORED_BACKGROUND, serverType)));
            // Any reported error skips every picture, not just the faulty entries.
            if (config.getErrors().length() > 0) {
                Log.w(TAG, "bkad- config errors: " + config.getErrors());
                return;
            }
            final boolean tablet = UIUtil.isTablet(context);
            for (String id : config.getIdList()) {
                final BackgroundAdConfig.ImageData image = config.getImageData(id, false);
                // Entries without image data are skipped.
                if (image != null) {
                    BackgroundAdImageConnection.get().fetch(tablet ? image.getImageUriLarge() : image.getImageUriMedium());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "bkad- sponsored backgrounds not downloaded", e);
        }
    }
}
