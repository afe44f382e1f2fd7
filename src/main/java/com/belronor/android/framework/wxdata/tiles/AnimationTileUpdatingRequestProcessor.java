/*
 * Fills the animation loop one frame at a time, going from the newest tile map version to older
 * ones. For each frame index it works out that frame's version and time. Tiles that already hold
 * the frame are skipped, cached files are bound directly, and downloads are queued for the rest.
 * The queued downloads run before the next frame starts. The UI handler gets a start message, one
 * message per bound frame and a final all-bound message; a failed frame ends the loop.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.os.Handler;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.ui.utils.ApplicationFacilities;
import com.belronor.android.framework.ui.utils.ServerActivityObject;
import com.belronor.android.framework.wxdata.controller.helpers.UITileMode;

import java.util.List;

public class AnimationTileUpdatingRequestProcessor extends TileUpdatingRequestProcessor {

    public AnimationTileUpdatingRequestProcessor(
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
        return UITileMode.ANIMATION;
    }

    @Override
    void processTiles() throws InterruptedException {

        // This is the last frame index, not a count. A loop of 5 frames gives 4, and an empty loop
        // gives -1, which goes to the failure branch.
        int maxFrames = getTileBindingService().getOverlayDataHolder().getMaxFramesForLooping() - 1;
        if(maxFrames >= 0) {
            TileCachingManager cm = getTileBindingService().getCacheManager();
            startActivityIndicator();
            long lastFrameTileTime = 0;
            // Version index of frame 0; the other frames count backwards from it.
            int lastFrameTileVersionIndex = getTileBindingService().getOverlayDataHolder()
                    .getLastFrameTileVersionIndexForLooping(maxFrames);
            TileBindingService.onStartProcessTiles(getRequestId(), maxFrames, getUiMessageHandler());
            for(int j=0; j<=maxFrames; j++) {

                // Each frame starts with an empty task list, so executeActiveTasks runs only this
                // frame's downloads.
                resetTasks();

                // Example: with last version 7 and maxFrames 4, frame 0 uses version 7 and frame 4
                // uses version 3.
                int currPrevFrameVersionIndex = lastFrameTileVersionIndex - j;
                lastFrameTileTime = getTileBindingService().getOverlayDataHolder()
                        .getTileMapTimeByVersionIndex(currPrevFrameVersionIndex);
                for(TileOverlayItem tileObject : getTileObjects()) {

                    if(tileObject == null)
                        continue;

                    // A cancelled request stops the server activity indicator directly and ends
                    // without any UI message.
                    if(isRequestCancelled()) {
                        ApplicationFacilities.getInstance().stopServerActivityIndicator(
                                ServerActivityObject.TILE_DOWNLOADING);
                        return;
                    }

                    long time = tileObject.getFrameTime(j);
                    // A tile whose frame j already has this time is left alone. Otherwise frames
                    // after maxFrames are removed before frame j is rebound.
                    if(time != lastFrameTileTime) {
                        tileObject.removeFramesAfter(maxFrames);

                        TileDescriptor tileDescriptor = tileObject.getTileDescriptor();
                        String tileBytesFile = cm.getTileFile(tileDescriptor, lastFrameTileTime);
                        // Both checks must pass: a file name must be known and the cache must
                        // still hold its data. Only then is the frame bound without a download.
                        if (tileBytesFile != null && cm.containsCachedData(tileBytesFile)) {
                            TileBindingService.bindAnimationBitmap(tileObject, tileBytesFile, lastFrameTileTime, j);
                        } else {
                            addTask(new AnimationTileDownloadTask(tileObject, this, j, currPrevFrameVersionIndex));
                        }
                    }
                }

                // On failure, frames before j stay bound. The failure message is sent only when
                // the request was not cancelled.
                if(!executeActiveTasks()){
                    if(!isRequestCancelled()) {
                        stopActivityIndicator();
                        TileBindingService.onFrameUpdateFailed(getRequestId(), j, getUiMessageHandler());
                    }
                    return;
                } else {
                    TileBindingService.onFrameBound(getRequestId(), j, lastFrameTileTime, getUiMessageHandler());
                }

            }
            // Here lastFrameTileTime holds the time of the last frame processed, which is the
            // oldest version (lastIndex - maxFrames).
            TileBindingService.onAllBound(getRequestId(), lastFrameTileTime, getUiMessageHandler());
            stopActivityIndicator();
        } else {
            // No frames are available, so frame 0 is reported as failed without starting the
            // activity indicator.
            TileBindingService.onFrameUpdateFailed(getRequestId(), 0, getUiMessageHandler());
        }
    }
}
