/*
 * Downloads the single current tile for a static display. The URL has no version index, and the
 * time is the holder's time closest to the present. The bytes are decoded to a bitmap, cached, and
 * bound as a static drawable. A message then goes to the request's UI handler.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.graphics.Bitmap;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

public class StaticTileDownloadTask extends TileDownloadTask {

    public StaticTileDownloadTask(
            TileOverlayItem tileObject, TileUpdatingRequestProcessor requestProcessor) {
        super(tileObject, requestProcessor);
    }

    protected void checkAndBindBitmap(
            TileOverlayItem tileObject, byte[] bytes, long time, TileCachingManager cacheManager)
            throws BitmapCorruptedException {

        // Decoding happens before caching, so an exception thrown here leaves nothing in the
        // cache.
        Bitmap b = ServiceUtils.getBitmapfromBytes(bytes);
        cacheManager.putTileToCache(tileObject.getTileDescriptor(), bytes, time);
        // This passes the request's UI handler, so each downloaded tile is announced by its own
        // message (what = 1).
        TileBindingService.bindStaticBitmap(getRequestProcessor().getRequestId(), tileObject, b, time, getRequestProcessor().getUiMessageHandler());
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
                    descriptor.getZoomLevel());
        }
        return url;
    }

    protected long getTileTime(OverlayDataHolder mapHolder) {
        long time = 0L;
        if (mapHolder.isDestroyed()) {
            if (ConfigInfo.DEBUG) Log.w(getClass().getSimpleName(), "getTileTime: tile maps holder is already destroyed, will return undefined time");
        } else {
            // This must match the time the processor uses for its cache lookup, so the tile cached
            // here is found on the next request.
            time = mapHolder.getClosestToCurrentTimeTileTime();
        }
        return time;
    }
}
