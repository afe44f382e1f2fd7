package com.belronor.android.framework.wxdata.tiles;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;

/**
 * This class normally runs the only "coordinator" worker thread which processes incoming tile updates
 * requests from the UI, dispatches and executes the tasks to download the required tiles on the
 * thread pool size of 10 threads.
 * The coordinator thread can be restarted with another request at any time. In this case the old request
 * is terminated and new request is picked up for processing.
 * When there are no active requests being processed the coordinator thread will suspend itself and wait
 * in a non-busy loop for receiving the first request.
 */
class RequestProcessingCoordinator implements Runnable {
    /**
     * Set by restart() and cleared when a request is picked up, so a restart that arrives while a
     * request is running still triggers one more pass instead of a wait.
     */
    private boolean isRestartRequested;
    private TileBindingService tileBindingService;
    TileUpdatingRequestProcessor curRequest;

    /**
     * The only constructor that is used to create a new instance of RequestProcessingCoordinator. accepts the TileBindingService instance
     * @param tileBindingService
     */
    RequestProcessingCoordinator(TileBindingService tileBindingService) {
        this.tileBindingService = tileBindingService;
    }

    /**
     * This method is called when a new request should be processed. Cancels any requests being processed and sets
     * the 'isRestartRequested' flag to true. Also notifies all waiting threads to wake them up and pick up
     * the new request
     */
    synchronized void restart() {
        // Cancelling lets processTiles() of the running request return early, so run() can pick up
        // the new request.
        if(curRequest != null && !curRequest.areAllTasksFinished()) {
            curRequest.cancelAllTasks();
        }
        isRestartRequested = true;
        notifyAll();
    }

    /**
     * waits if the 'isRestartRequested' flag is set to false until a new request has been issued
     * @throws InterruptedException
     */
    private synchronized void waitIfRestartIsNotRequested() throws InterruptedException {
        // This is a single check, not a loop, so a spurious wakeup only causes one extra pass over
        // the current request.
        if(!isRestartRequested) {
            wait();
        }
    }

    /**
     * Terminates all the current tasks that may be in progress. Sets the 'curRequest' field to null
     */
    synchronized void stopAllTasks() {
        if(curRequest != null && !curRequest.areAllTasksFinished()) {
            curRequest.cancelAllTasks();
            curRequest.stopActivityIndicator();
        }
        curRequest = null;
    }

    /**
     * Picks the request from tile binding service and processes it
     */
    public void run() {
        try {
            do {
                // The latest request is always read again, so requests that were replaced in the
                // meantime are skipped, never queued.
                synchronized(this) {
                    isRestartRequested = false;
                }
                curRequest = tileBindingService.getRequest();
                if(curRequest != null) {
                    curRequest.processTiles();
                    // Interruption from releaseResources() ends the loop. The interrupt is also
                    // delivered as InterruptedException from wait() or from the tasks.
                    if(isInterrupted()) {
                        break;
                    }
                }
                waitIfRestartIsNotRequested();
            } while(!isInterrupted());
        } catch(InterruptedException ex) {
            if(ConfigInfo.DEBUG) { Log.d(TileBindingService.class.getSimpleName(), "The tile downloading thread has been interrupted."); }
        }
        // The reference is dropped so a finished thread does not keep the service alive.
        tileBindingService = null;
    }

    /**
     * Used for getting the current state of the thread
     * @return Returns value for the current state of the thread
     */
    private boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }
}
