/*
 * Holds one tile request (id, layer, zoom, tile items) and coordinates its download tasks.
 * Subclasses add tasks; executeActiveTasks submits them to the binding service's worker pool and
 * waits on this object until every task reports through taskFinished or the request is cancelled.
 * taskFinished and cancelAllTasks call notifyAll on the same monitor to wake that waiter, and
 * resetTasks clears the tasks and flags for the next batch. The expected order is resetTasks, then
 * addTask for each tile, then executeActiveTasks.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.os.Handler;
import android.util.Log;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.ui.utils.ApplicationFacilities;
import com.belronor.android.framework.ui.utils.ServerActivityObject;
import com.belronor.android.framework.wxdata.controller.helpers.UITileMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * An abstract implementation of a map request processor.
 * 
 */
public abstract class TileUpdatingRequestProcessor {

    private int requestId;
    private Layer layer;
    private int zoomLevel;
    private List<TileOverlayItem> tileObjects;

    /**
     * Guarded by this object's monitor; a task stays listed until taskFinished removes it.
     */
    private final List<TileDownloadTask> tasks;
    private boolean allTasksFinished;
    private boolean isRequestCancelled;
    private boolean hasCancelledTasks;
    private Handler uiMessageHandler;
    private TileBindingService tileBindingService;

    public TileUpdatingRequestProcessor(int requestId, Layer layer, int zoomLevel,
            List<TileOverlayItem> tileObjects, Handler uiMessageHandler,
            TileBindingService tileBindingService) {
        tasks = new ArrayList<TileDownloadTask>();

        this.requestId = requestId;
        this.layer = layer;
        this.zoomLevel = zoomLevel;
        this.tileObjects = tileObjects;
        this.uiMessageHandler = uiMessageHandler;
        this.tileBindingService = tileBindingService;
    }

    public Layer getLayer() {
        return layer;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public List<TileOverlayItem> getTileObjects() {
        return tileObjects;
    }

    public int getRequestId() {
        return requestId;
    }

    public Handler getUiMessageHandler() {
        return uiMessageHandler;
    }

    public TileBindingService getTileBindingService() {
        return tileBindingService;
    }

    protected synchronized void addTask(TileDownloadTask task) {
        tasks.add(task);
    }

    /**
     * Not synchronized itself; executeActiveTasks already holds the lock when calling it.
     */
    protected boolean hasActiveTasks() {
        return !tasks.isEmpty();
    }

    /**
     * Returns true only when every task finished and none was cancelled; with no tasks it returns
     * true at once. For example, three tasks with one rejected return false.
     */
    protected synchronized boolean executeActiveTasks() throws InterruptedException {
        boolean wasInterrupted = false;
        if (hasActiveTasks()) {
            // Iterates over a copy because taskFinished removes the rejected task from the list.
            for (TileDownloadTask task : new ArrayList<TileDownloadTask>(tasks)) {
                try {
                    // A rejected task is removed from the list, so allTasksFinished can still
                    // become true once the remaining tasks finish.
                    tileBindingService.getWorkerThreadPool().execute(task);
                } catch (RejectedExecutionException e) {
                    // A rejected task never ran, so its own cancel flag is unset; the request is
                    // marked as having cancelled tasks here instead.
                    hasCancelledTasks = true;
                    taskFinished(task);
                    Log.e(TileUpdatingRequestProcessor.class.getSimpleName(), String.format(
                            "The thread executor rejected a downloading task for tile %s.",
                            task.getTileItem().getTileDescriptor()));
                }
            }
            // Each wake-up rechecks cancellation before completion, so a cancelled request returns
            // false even if all tasks have ended.
            while (true) {
                if (isRequestCancelled()) {
                    wasInterrupted = true;
                    break;
                }
                if (allTasksFinished) {
                    // A normal way to exit loop if all tasks were either
                    // executed or cancelled at all. Just break the loop.
                    if (hasCancelledTasks) {
                        wasInterrupted = true;
                    }
                    break;
                }
                // wait releases the monitor so worker threads can enter taskFinished; an interrupt
                // makes it throw InterruptedException to the caller.
                wait();
            }
        }
        return !wasInterrupted;
    }

    protected synchronized void resetTasks() {
        if (!tasks.isEmpty()) {
            tasks.clear();
        }

        hasCancelledTasks = false;
        allTasksFinished = false;
        isRequestCancelled = false;
    }

    synchronized void cancelAllTasks() {

        // The flag is set and the waiter woken first, so executeActiveTasks returns even while
        // tasks still run.
        isRequestCancelled = true;

        notifyAll();

        if (allTasksFinished) {
            return;
        }

        for (TileDownloadTask task : tasks) {
            task.setCanceled();
            // Tasks not yet started are removed from the pool's queue; running ones see their
            // cancel flag.
            getTileBindingService().getWorkerThreadPool().remove(task);
        }
    }

    synchronized void taskFinished(TileDownloadTask task) {
        // Reports for tasks not in the list, such as repeats or tasks from before resetTasks, are
        // ignored.
        if (tasks.contains(task)) {
            if (task.isCanceled) {
                hasCancelledTasks = true;
            }
            tasks.remove(task);
            if (tasks.isEmpty()) {
                // Set only when the last listed task reports.
                allTasksFinished = true;
            }
            notifyAll();
        }
    }

    boolean isRequestCancelled() {
        // The calling thread's interrupt status also counts as cancellation; inside
        // executeActiveTasks that is the waiting thread.
        return isRequestCancelled || isInterrupted();
    }

    private boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    public boolean areAllTasksFinished() {
        return allTasksFinished;
    }

    abstract void processTiles() throws InterruptedException;

    public abstract UITileMode getUiMode();

    protected void startActivityIndicator() {
        ApplicationFacilities.getInstance().startServerActivityIndicator(
                ServerActivityObject.TILE_DOWNLOADING);
    }

    protected void stopActivityIndicator() {
        ApplicationFacilities.getInstance().stopServerActivityIndicator(
                ServerActivityObject.TILE_DOWNLOADING);
    }

}
