package com.belronor.android.framework.wxdata.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/*
 * Handles the downloading and binding of tile images
 */
public class TileBindingService {
    public static String TAG = TileBindingService.class.getSimpleName();
    /**
     * Frame index meaning a static tile rather than an animation frame.
     */
    public static final int STATIC_TILE_FRAME = -1;
	private final TileCachingManager cacheManager;
    private TileUpdatingRequestProcessor request;
    private OverlayDataHolder overlayDataHolder;
    private ThreadPoolExecutor workerThreadPool;
    /**
     * One coordinator is reused across requests; only the thread running it is recreated.
     */
    private RequestProcessingCoordinator downloadingCoordinator = new RequestProcessingCoordinator(this);
    private Thread downloadingCoordinatorExecutor;

    /**
     * The parameterized constructor allows the class to access required items from other classes
     */
	public TileBindingService(MapDataSettings mapDataSettings, Context appContext, OverlayDataHolder holder) {
        cacheManager = new TileCachingManager(appContext);
        overlayDataHolder = holder;
        overlayDataHolder.setTileBindingService(this);
	}
	
	/**
	 * Update tile objects used to hold map images with the current Layer setting
	 * @param request Contains the layer to cache images for
	 */
	public synchronized void updateActiveTiles(TileUpdatingRequestProcessor request) {
		// Only the newest request is kept. A request still waiting to be picked up is replaced,
		// not queued.
		overlayDataHolder.updateActiveTiles(request.getLayer());
        this.request = request;
        processLastRequest();
	}

    /**
     * The request processing is started again is this method is called
     */
    public synchronized void restartLastRequestProcessing(){
        processLastRequest();
    }

    /**
     * Notify Layer display mode being updated in order to update accordingly
     * @param newLayerDisplayMode Contain the new display mode
     */
    public synchronized void setLayerDisplayMode(LayerDisplayMode newLayerDisplayMode) {
        overlayDataHolder.setLayerDisplayMode(newLayerDisplayMode);
    }
	
	/*
	 * Interface to poll and update stale images.
	 */
	public synchronized void updateLastRequestTilesForPolling() {
        if(overlayDataHolder != null) {
            long oldTileTime = overlayDataHolder.getClosestToCurrentTimeTileTime();
            overlayDataHolder.updateTileMapsFromServer();
            removeInactiveTilesIfCacheThresholdExceeded();
            long newTileTime = overlayDataHolder.getClosestToCurrentTimeTileTime();
            // Only a newer tile time triggers dropping old tiles and reprocessing; no change
            // leaves the active tiles alone.
            if(newTileTime > oldTileTime) {
                cacheManager.dropOldTiles(overlayDataHolder.getOldestTileMapsTimeForLooping());
                if(ConfigInfo.DEBUG) Log.i(TAG, "Polling: going to update the active tiles.");
                processLastRequest();
            } else {
                if(ConfigInfo.DEBUG) Log.i(TAG, "Polling: no new tiles for update.");
            }
        }
	}

    /**
     * Checks for the request not being null and accepts it for processing if the tile maps have a max zoom level
     * and the requested zoom level does not exceed it. Initializes the 'WorkerThreadPool' and starts or restarts
     * the coordinator thread accordingly; otherwise drops the request and stops all tasks
     */
    private void processLastRequest() {
        if(request != null) {
            int maxZoomLevel = overlayDataHolder.getTileMapsMaxZoomLevel();
            // A value of -1 means the maximum zoom is not known yet, so the request is kept for later.
            // Zoom levels above the maximum have no tiles, so the request is dropped and running
            // work is cancelled.
            if(maxZoomLevel != -1
                    && request.getZoomLevel() <= maxZoomLevel) {
                if(workerThreadPool == null || workerThreadPool.isShutdown()) {
                    // The pool is recreated after releaseResources() shut it down.
                    workerThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(10);
                }
                // A dead or interrupted coordinator thread cannot be restarted, so a new thread
                // runs the same coordinator.
                if(downloadingCoordinatorExecutor == null || !downloadingCoordinatorExecutor.isAlive() || downloadingCoordinatorExecutor.isInterrupted()) {
                    downloadingCoordinatorExecutor = new Thread(downloadingCoordinator, RequestProcessingCoordinator.class.getSimpleName());
                    // A daemon thread does not keep the process alive.
                    downloadingCoordinatorExecutor.setDaemon(true);
                    downloadingCoordinatorExecutor.start();
                } else {
                    downloadingCoordinator.restart();
                }
            } else if(maxZoomLevel != -1) {
                request = null;

                if(downloadingCoordinator != null) {
                    downloadingCoordinator.stopAllTasks();
                }
            }
        }
    }

    /**
     * getter function
     * @return returns the current request
     */
    TileUpdatingRequestProcessor getRequest() {
        return request;
    }

    /**
     * getter function
     * @return returns the cache manager instance
     */
    public TileCachingManager getCacheManager() {
        return cacheManager;
    }

    /**
     * getter function
     * @return returns the overlay data holder instance
     */
    OverlayDataHolder getOverlayDataHolder() {
        return overlayDataHolder;
    }

    /**
     * getter function
     * @return Returns the worker thread pool
     */
    ThreadPoolExecutor getWorkerThreadPool() {
        return workerThreadPool;
    }

    /**
     * getter function
     * @return Returns the download coordinator object
     */
    RequestProcessingCoordinator getDownloadingCoordinator() {
        return downloadingCoordinator;
    }

    /**
     * Sets the static drawable of the tile and notifies the UI handler, if any
     * @param requestId Contains the id for the request which is being processed
     * @param tileObject Contains TileOverlayItem which has the data of the TileOverlay
     * @param b Bitmap data of the tile overlay
     * @param curTime Contains the time of the tile
     * @param uiMessageHandler This contains the reference of the handler object
     */
	static void bindStaticBitmap(int requestId, TileOverlayItem tileObject, Bitmap b, long curTime, Handler uiMessageHandler) {
        tileObject.setStaticDrawable(new BitmapDrawable(b), curTime);
        if(uiMessageHandler != null) {
            Message m = Message.obtain();
            // Message codes sent to the UI handler: 1 static tile bound, 2 frame bound, 3 all
            // bound, 4 cached tiles bound, 6 processing started, -1 frame failed.
            m.what = 1;
            m.arg1 = requestId;
            m.obj = tileObject;
            uiMessageHandler.sendMessage(m);
        }
	}

    /**
     * Bind bitmap instance for animation
     * @param tileObject TileOverlayItem instance
     * @param fileName Contains the name of the cached tile file
     * @param curTime Contains the time of the tile
     * @param frameNumber Contains the frame index for the frame
     */
	static void bindAnimationBitmap(TileOverlayItem tileObject, String fileName, long curTime, int frameNumber) {
		tileObject.setLoopingFrameBytes(frameNumber, fileName, curTime);
	}

    /**
     * Updates the UI handler, mentioning that current frame has been bound
     * @param requestId Contains the id for the request which is being processed
     * @param index Contains the frame index for the frame
     * @param curTime Contains the time of the tile
     * @param uiMessageHandler This contains the reference of the handler object
     */
    static void onFrameBound(int requestId, int index, long curTime, Handler uiMessageHandler) {
        Message m = Message.obtain();
        m.what = 2;
        m.arg1 = requestId;
        m.arg2 = index;
        // The tile time is boxed into obj, because arg1 and arg2 only hold int values.
        m.obj = curTime;
        uiMessageHandler.sendMessage(m);
    }

    /**
     * Updates the UI handler, mentioning that the cached tiles have been bound
     * @param requestId Contains the id for the request which is being processed
     * @param curTime Contains the time of the tile
     * @param uiMessageHandler This contains the reference of the handler object
     */
    static void onCachedTilesBound(int requestId, long curTime, Handler uiMessageHandler) {
        Message m = Message.obtain();
        m.what = 4;
        m.arg1 = requestId;
        m.obj = curTime;
        uiMessageHandler.sendMessage(m);
    }

    /**
     * Updates the UI handler, mentioning that all tiles have been successfully downloaded
     * @param requestId Contains the id for the request which is being processed
     * @param curTime Contains the time of the tile
     * @param uiMessageHandler This contains the reference of the handler object
     */
	static void onAllBound(int requestId, long curTime, Handler uiMessageHandler) {
		Message m = Message.obtain();
		m.what = 3;
        m.arg1 = requestId;
		m.obj = curTime;
		uiMessageHandler.sendMessage(m);
	}

    /**
     * Updates the UI handler, mentioning that the frame has been failed to download
     * @param requestId Contains the id for the request which is being processed
     * @param index Contains the frame index for the frame
     * @param uiMessageHandler This contains the reference of the handler object
     */
    static void onFrameUpdateFailed(int requestId, int index, Handler uiMessageHandler) {
        Message m = Message.obtain();
        m.what = -1;
        m.arg1 = requestId;
        m.arg2 = index;
        uiMessageHandler.sendMessage(m);
    }

    /**
     * Stops all tasks and threads and releases the held resources
     * @param forceCacheCleanup if set is true, the cache is cleaned
     */
    public synchronized void releaseResources(boolean forceCacheCleanup) {
        // Cancel tasks first, then interrupt the coordinator so it leaves its loop, then shut the
        // pool down.
        downloadingCoordinator.stopAllTasks();

        if(downloadingCoordinatorExecutor != null) {
            if(downloadingCoordinatorExecutor.isAlive() && !downloadingCoordinatorExecutor.isInterrupted()) {
                downloadingCoordinatorExecutor.interrupt();
            }
        }

        overlayDataHolder.releaseTileMapsPollingThread();

        if(workerThreadPool != null && !workerThreadPool.isShutdown()) {
            workerThreadPool.shutdownNow();
        }
        if(forceCacheCleanup) {
            cacheManager.cleanAll();
        }
        request = null;
        // After this the service cannot take new requests; processLastRequest() would start a
        // thread with a null coordinator.
        downloadingCoordinator = null;
        // The holder is destroyed last. Tasks still running see isDestroyed() and return a null
        // URL.
        overlayDataHolder.destroyInstance();
        overlayDataHolder = null;
    }

    /**
     * Removes the cached tiles from the request
     */
    public void removeInactiveCachedTiles() {
        // A null request passes null to removeCachedTiles, meaning there are no active tiles.
        cacheManager.removeCachedTiles((request!=null) ? request.getTileObjects() : null);
    }

    /**
     * if the cache threshold limit is exceeded, this method removes the cached data
     */
    void removeInactiveTilesIfCacheThresholdExceeded() {
        if(cacheManager.isCacheStorageThresholdExceeded()) {
            if(ConfigInfo.DEBUG) Log.i(TAG, "The tile cache threshold exceeded. Starting the cleanup procedure.");
            cacheManager.removeCachedTiles((request != null) ? request.getTileObjects() : null);
        }
    }

    /**
     * Suspends the polling
     */
    public void suspendPolling() {
        overlayDataHolder.suspendTileMapsPolling();
    }

    /**
     * Resumes from the suspended polling
     */
    public void resumePolling() {
        overlayDataHolder.resumeTileMapsPolling();
    }

    public static void onStartProcessTiles(int requestId, int index, Handler uiMessageHandler) {
        Message m = Message.obtain();
        m.what = 6;
        m.arg1 = requestId;
        // arg2 carries the last frame index, which is the frame count minus one.
        m.arg2 = index;
        uiMessageHandler.sendMessage(m);
    }
}
