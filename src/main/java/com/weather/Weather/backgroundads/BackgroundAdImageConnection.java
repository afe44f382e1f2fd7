package com.weather.Weather.backgroundads;

import android.graphics.Bitmap;
import android.util.Log;

import com.weather.Weather.dfpp.ads.TwcCfgAds;
import com.weather.Weather.util.BitmapUtil;
import com.weather.dal.cache.FileCache;
import com.weather.dal.fileconnections.FileConnectionLoader;
import com.weather.dal.net.Receiver;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is intended to serve as a proxy to allow download of images described in a BackgroundAdConfig
 *
 * Main interactions with this class is via calls to {@link #fetch(String) fetch}, {@link #asyncFetch(String, Receiver, Object, String) asyncFetch},
 * {@link #breakCache() breakCache} and {@link #setBitmapDimensions(int, int) setBitmapDimensions}
 * note: {@link #setBitmapDimensions(int, int)} should be set before images are fetched asynchronously
 */
public final class BackgroundAdImageConnection {

    private static final String TAG = "BackgroundAdImageConnection";
    private static final boolean LOG_ADMOB =TwcCfgAds.LOG_ADMOB;

    private static final String FILE_CACHE_ID = "BACKGROUND_AD_IMAGE_CONFIG";
    //Cache can hold about 30 items locally
    private static final int FILE_CACHE_MAX_SIZE = 30;
    //Each item can be valid up to 32 days
    private static final int FILE_EXPIRATION_IN_MINUTES = 60 * 768;

    /**
     * -1 means unset. asyncFetch crops with these values, so setBitmapDimensions must run before
     * asynchronous fetches.
     */
    private static int bitmapWidth = -1;
    private static int bitmapHeight = -1;

    private static final BackgroundAdImageConnection instance = new BackgroundAdImageConnection();
    private final FileCache<String> cache;

    private BackgroundAdImageConnection() {
        cache = new FileCache<>(new FileConnectionLoader(), FILE_CACHE_MAX_SIZE, FILE_EXPIRATION_IN_MINUTES, FILE_CACHE_ID, FileCache.FileCacheDirectory.APP_DIR, null);
    }

    @Nonnull
    public static synchronized BackgroundAdImageConnection get() {
        return instance;
    }

    public void breakCache() {
        cache.invalidateAll();
    }

    /**
     * Set the bitmap size before using this connection
     *
     * @param width
     *      defined width of a screen
     * @param height
     *      defined height of a screen
     */
    public static void setBitmapDimensions(final int width, final int height) {
        bitmapWidth = width;
        bitmapHeight = height;
    }

    /**
     * Get a BitmapWrapper object that represents the downloaded image
     * @param key
     *      the cache key of an image
     * @return
     *      BitmapWrapper referring to the cached file of the image
     * @throws Exception
     *      when an error occurs
     */
    @Nonnull
    public BitmapWrapper fetch(@Nonnull final String key) throws Exception {
        // The second argument is false here and in asyncFetch. The returned value is the path of
        // the cached file, not the image itself.
        final String pathName = cache.fetch(key, false);

        if (LOG_ADMOB) {
            Log.d(TAG, "bkad- BAIC.fetch key=" + key + ", pathName=" +  pathName);

            // This size check runs only when logging is enabled; files above 250000 bytes are just
            // logged, never refused.
            final File file = new File( pathName);
            if (file.length() > 250000) {
                Log.w(TAG, "bkad- BAIC.fetch large file.length=" + file.length() + ", pathName=" +  pathName);
            }
        }

        // Unlike asyncFetch, this result is not cropped to the configured dimensions.
        return new BitmapWrapper(pathName, null, false);
    }

    public void asyncFetch(final String key, final Receiver<BitmapWrapper> bitmapReceiver, final Object userData, final String caller) {
        if (LOG_ADMOB) {
            Log.d(TAG, "bkad- BAIC.asyncFetch k=" + key + ", caller="+ caller);
        }
        // The caller tag gets ":asyncFetch" appended, so log lines identify the path a fetch came
        // from.
        cache.asyncFetch(key, false, new StringReceiver(bitmapReceiver, caller + ":asyncFetch"), userData);
    }

    private static final class StringReceiver implements Receiver<String> {

        private final Receiver<BitmapWrapper> bitmapWrapperReceiver;
        private final String caller;

        private StringReceiver(@Nonnull final Receiver<BitmapWrapper> bitmapWrapperReceiver, @Nonnull final String caller) {
            this.bitmapWrapperReceiver = bitmapWrapperReceiver;
            this.caller = caller;
        }

        @Override
        public void onError(@Nonnull final Throwable thrown, @Nullable final Object arg) {
            Log.w(TAG, "bkad- BAIC.sr.onError: res=" + thrown);
            bitmapWrapperReceiver.onError(thrown, arg);
        }

        @Override
        public void onCompletion(@Nonnull final String pathName, @Nullable final Object arg) {
            if (LOG_ADMOB) {
                Log.d(TAG, "bkad- BAIC.sr.onCompletion: pn=" + pathName + ", caller="+ caller);
            }

            // Reads the static dimensions at completion time, so changing them mid-fetch affects
            // the pending crop.
            final BitmapWrapper bitmapWrapper = BitmapUtil.crop(pathName, bitmapWidth, bitmapHeight);

            final Bitmap bm = bitmapWrapper.bitmap;
            // When decoding fails, the wrapped receiver gets neither onCompletion nor onError; it
            // is never notified.
            if (bm == null) {
                Log.w(TAG, "bkad- sr.onCompletion: pn=" + pathName + "; bm null");
            } else {
                bitmapWrapperReceiver.onCompletion(bitmapWrapper, arg);
            }
        }
    }

}
