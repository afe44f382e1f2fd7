/*
 * Downloads one frame of an animation loop for a single tile. The URL and the tile time both come
 * from a fixed tile map version. The bytes are checked, written to the cache, and the cached file
 * name is bound to a fixed frame slot of the tile. When the overlay data holder is already
 * destroyed, the URL is null and the time is 0.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

public class AnimationTileDownloadTask extends TileDownloadTask {

    /**
     * Frame slot in the tile's loop that the download is bound to; the processor passes its loop
     * counter j here.
     */
    private int tileFrameIndex;
    /**
     * Tile map version used for both the URL and the tile time; the processor pairs frame j with
     * version lastIndex - j.
     */
    private int tileVersionIndex;

    public AnimationTileDownloadTask(
            TileOverlayItem tileObject,
            TileUpdatingRequestProcessor requestProcessor,
            int tileFrameIndex,
            int tileVersionIndex) {
        super(tileObject, requestProcessor);

        this.tileFrameIndex = tileFrameIndex;
        this.tileVersionIndex = tileVersionIndex;
    }

    protected void checkAndBindBitmap(
            TileOverlayItem tileObject, byte[] bytes, long time, TileCachingManager cacheManager)
            throws BitmapCorruptedException {
        // Bytes that fail the check are neither cached nor bound; the exception is thrown instead.
        if(!ServiceUtils.checkBitmap(bytes)) {
            throw new BitmapCorruptedException();
        }
        // Caching comes first because the frame is bound by the returned file name, not by the
        // bytes themselves.
        String fileName = cacheManager.putTileToCache(tileObject.getTileDescriptor(), bytes, time);
        TileBindingService.bindAnimationBitmap(tileObject, fileName, time, tileFrameIndex);
    }

    protected String getDownloadUrl(TileDescriptor descriptor, OverlayDataHolder mapHolder) {
        String url = null;
        // A null descriptor is handled like a destroyed holder, and both return a null URL.
        if (mapHolder.isDestroyed() || descriptor == null) {
            if (ConfigInfo.DEBUG) Log.w(getClass().getSimpleName(), "getDownloadUrl: tile maps holder is already destroyed, worker thread will reject the download task");
        } else {
            url = mapHolder.getTileMapRequestUrlForNextServer(
                    descriptor.getX(),
                    descriptor.getY(),
                    descriptor.getZoomLevel(),
                    tileVersionIndex);
        }
        return url;
    }

    protected long getTileTime(OverlayDataHolder mapHolder) {
        long time = 0L;
        if (mapHolder.isDestroyed()) {
            if (ConfigInfo.DEBUG) Log.w(getClass().getSimpleName(), "getTileTime: tile maps holder is already destroyed, will return undefined time");
        } else {
            // The time comes from the same version index as the URL, so it equals the time the
            // processor used to look for this frame in the cache.
            time = mapHolder.getTileMapTimeByVersionIndex(tileVersionIndex);
        }
        return time;
    }
}
