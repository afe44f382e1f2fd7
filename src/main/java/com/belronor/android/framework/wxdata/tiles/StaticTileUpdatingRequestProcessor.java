/*
 * Brings each tile to the one frame closest to the current time. Tiles already showing that time
 * are skipped, cached bitmaps are bound, and downloads for the rest run as one batch. Cached binds
 * send no per-tile message; one cached-tiles message covers them all. The run ends with an
 * all-bound message, or with a failure at index 0 unless the request was cancelled.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.controller.helpers.UITileMode;

import java.util.List;

public class StaticTileUpdatingRequestProcessor extends TileUpdatingRequestProcessor {

    private static final String TAG = "StaticTileUpdatingRequestProcessor";

    public StaticTileUpdatingRequestProcessor(
            int requestId,
            Layer layer,
            int zoomLevel,
            List<TileOverlayItem> tileObjects,
            Handler uiMessageHandler,
            TileBindingService tileBindingService) {
        super(requestId, layer, zoomLevel, tileObjects, uiMessageHandler, tileBindingService);
    }

    @Override
    public UITileMode getUiMode() {
        return UITileMode.STATIC;
    }

    @Override
    void processTiles() throws InterruptedException {
        // A static request has only one batch, so the task list is reset once.
        resetTasks();
        boolean hasCachedTiles = false;
        // Stays 0 if the lookup below throws.
        long lastFrameTileTime = 0;
        try {
        lastFrameTileTime = getTileBindingService().getOverlayDataHolder().getClosestToCurrentTimeTileTime();
        for(TileOverlayItem tileObject : getTileObjects()) {
            if(tileObject == null)
                continue;

            // The activity indicator has not been started yet at this point, so returning needs no
            // cleanup.
            if(isRequestCancelled()) {
                return;
            }

            // The tile already shows the target time, so no cache lookup or download is needed.
            if(tileObject.isDrawableSet()
                    && tileObject.getTileTime() == lastFrameTileTime) {
                continue;
            }

            TileDescriptor descriptor = tileObject.getTileDescriptor();
            Bitmap bitmap = getTileBindingService().getCacheManager().getTileBitmap(descriptor, lastFrameTileTime);
            if(bitmap != null) {
                // A null handler sends no per-tile message; the single cached-tiles message sent
                // after the loop covers these tiles.
                TileBindingService.bindStaticBitmap(getRequestId(), tileObject, bitmap, lastFrameTileTime, null);
                hasCachedTiles = true;
                continue;
            }

            addTask(new StaticTileDownloadTask(tileObject, this));

        }

        if(hasCachedTiles) {
            TileBindingService.onCachedTilesBound(getRequestId(), lastFrameTileTime, getUiMessageHandler());
        }

        if(hasActiveTasks()) {
            startActivityIndicator();
            // On failure, tiles that were already bound keep their drawables. The failure is
            // reported at index 0 only when the request was not cancelled.
            if(!executeActiveTasks()){
                if(!isRequestCancelled()) {
                    stopActivityIndicator();
                    TileBindingService.onFrameUpdateFailed(getRequestId(), 0, getUiMessageHandler());
                }
                return;
            }
            stopActivityIndicator();
            TileBindingService.onAllBound(getRequestId(), lastFrameTileTime, getUiMessageHandler());
        } else {
            // Every tile was skipped or taken from the cache, so completion is reported at once.
            stopActivityIndicator();
            TileBindingService.onAllBound(getRequestId(), lastFrameTileTime, getUiMessageHandler());
        }
    } catch (NullPointerException npe){
        Log.e(TAG, "Error Processing Tiles" + npe.getMessage());
    }
    }
}
