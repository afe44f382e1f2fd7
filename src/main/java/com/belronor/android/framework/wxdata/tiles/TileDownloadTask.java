/*
 * Downloads one tile's image on a worker thread, retrying after failures, then hands the bytes to
 * a subclass for checking and binding. Subclasses supply the download URL, the generation time and
 * the binding step; the base class drives the loop and the retry count. Completion goes back to
 * the owning TileUpdatingRequestProcessor through taskFinished, which wakes its waiting thread. If
 * the task is cancelled while a download is in flight, the bytes are cached instead of bound and
 * the task returns without reporting.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.util.Log;

import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

/**
 * An abstract implementation of downloading process. 
 *
 */
abstract class TileDownloadTask implements Runnable {

    private boolean isFinished;
    /**
     * Package-visible so the processor's taskFinished can read it directly.
     */
    boolean isCanceled;
    private final TileOverlayItem tileObject;
    private final TileUpdatingRequestProcessor requestProcessor;

    public TileDownloadTask(TileOverlayItem tileObject,
            TileUpdatingRequestProcessor requestProcessor) {
        this.tileObject = tileObject;
        this.requestProcessor = requestProcessor;
    }

    public TileOverlayItem getTileItem() {
        return tileObject;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled() {
        isCanceled = true;
    }
    
    /**
     * An unsuccessful finish also marks the task cancelled, so the processor counts it among
     * cancelled tasks.
     */
    private void notifyTaskFinished(boolean isSuccessfull) {
        isFinished = true;
        if (!isSuccessfull) {
            isCanceled = true;
        }
        getRequestProcessor().taskFinished(this);
    }
    
    @Override
    public void run() {
        if (!isCanceled()) {
            final TileDescriptor tileDescriptor = tileObject.getTileDescriptor();
            final TileBindingService tileBindingService = requestProcessor.getTileBindingService();
            final OverlayDataHolder mapConfig = tileBindingService.getOverlayDataHolder();
            final TileCachingManager cacheManager = tileBindingService.getCacheManager();
            
            // Counts failures across every attempt of this run and is never reset.
            int errorCount = 0;

            // run tile download task
            do {
                // URL and layer type are read again on each attempt, so configuration changes
                // between retries take effect.
                final String fullDonwloadURL = getDownloadUrl(tileDescriptor, mapConfig);
                final String requestLayerType = mapConfig.getActiveLayerType();

                byte[] imgData = null;
                long time = 0;
                // A missing URL is final: the task reports failure without retrying.
                if (fullDonwloadURL == null) {
                    Log.d(TileDownloadTask.class.getSimpleName(),
                            "Could not get the tile download URL. The task was canceled.");
                    notifyTaskFinished(false);
                    return;
                }
                // download the tile and bind it or put it to the cache
                try {
                    imgData = WSIServerConnector.getConnector().loadBytes(fullDonwloadURL);
                    time = getTileTime(mapConfig);

                    // A download that finished after cancellation is not bound; its bytes are
                    // cached only if they pass checkBitmap and the active layer type still matches
                    // the one at request start, since cache file names carry no layer.
                    if (isCanceled()) {
                        if (ServiceUtils.checkBitmap(imgData)) {
                            if (requestLayerType != null && requestLayerType.equals(
                                    mapConfig.getActiveLayerType())) {
                                cacheManager.putTileToCache(tileDescriptor, imgData, time);

                            }
                        }
                        return;
                    } else {
                        // A BitmapCorruptedException thrown here is caught below and counts as a
                        // failed attempt.
                        checkAndBindBitmap(tileObject, imgData, time, cacheManager);
                        notifyTaskFinished(true);
                        return;
                    }
                } catch (BitmapCorruptedException bce) {
                    errorCount++;
                    if (!canRetryDownloading(errorCount, "The downloaded tile image is corrupted", bce)) {
                        return;
                    } 
                } catch (ConnectionException ce) {
                    errorCount++;
                    if (!canRetryDownloading(errorCount, ce.getMessage(), ce)) {
                        return;
                    }
                } catch (OutOfMemoryError oome) {
                    // Asks the VM to collect garbage before the next attempt.
                    System.gc();
                    errorCount++;
                    if (!canRetryDownloading(errorCount,
                            "Memory limit has reached: " + oome.getMessage(), oome)) {
                        return;
                    }
                }
            } while (!isCanceled());
        }
    }

    private boolean canRetryDownloading(int errorCount, String errorMes, Throwable t) {
        boolean canRetry = false;
        // Failures 1 to 5 each allow another attempt, and the sixth ends the task, so there are at
        // most six attempts.
        if (errorCount <= 5) {
            Log.d(TileDownloadTask.class.getSimpleName(), errorMes + ". Retrying...");
            canRetry = true;
        } else {
            Log.e(TileDownloadTask.class.getSimpleName(),
                    "Tile downloading was canceled due to the error: " + errorMes, t);
            notifyTaskFinished(false);
        }
        return canRetry;
    }

    public TileUpdatingRequestProcessor getRequestProcessor() {
        return requestProcessor;
    }

    protected abstract String getDownloadUrl(TileDescriptor tileDescriptor,
            OverlayDataHolder mapConfig);

    protected abstract long getTileTime(OverlayDataHolder mapConfig);

    protected abstract void checkAndBindBitmap(TileOverlayItem tileObject, byte[] imgData,
            long time, TileCachingManager cacheManager) throws BitmapCorruptedException;

}
