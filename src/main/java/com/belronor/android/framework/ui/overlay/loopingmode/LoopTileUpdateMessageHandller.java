/*
 * Handles tile download progress messages and schedules the frame animation over the overlay's
 * tiles. handleMessage records the newest ready frame and the frame count, and starts or wakes one
 * daemon LoopSchedulerThread. In single-frame mode the thread steps up to the newest downloaded
 * frame and waits; in all-frames mode it cycles through every frame. Each cycle prepares a frame
 * on the thread and posts a runnable that binds it on the handler's thread and notifies the
 * listener. stopLooping ends the thread and blocks any restart.
 */
package com.belronor.android.framework.ui.overlay.loopingmode;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.belronor.android.framework.ui.overlay.WSITiledOverlay;
import com.belronor.android.framework.ui.overlay.WeatherTileChangeListener;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.ui.overlay.staticmode.StaticTileUpdateMessageHandler;

public class LoopTileUpdateMessageHandller extends StaticTileUpdateMessageHandler {
    /**
     * Newest frame reported ready by message 2. The thread's index never steps past it.
     */
    private int currentLoopIndex;
    private int maxLoopIndex;
    /**
     * Set only by stopLooping and never reset. Once it is set, startFrame and startAllFrames do
     * nothing.
     */
    private boolean isStopped = false;
    private LoopSchedulerThread loopThread;

    public LoopTileUpdateMessageHandller(WSITiledOverlay overlay,
            WeatherTileChangeListener tileChangeListener) {
        super(overlay, tileChangeListener);
    }

    private synchronized void startFrame() {
        if (!isStopped) {
            // The first ready frame creates the thread already paused and in single-frame mode.
            // Later frames only wake it to step to the next frame.
            if (loopThread == null) {
                loopThread = new LoopSchedulerThread("TileLoopingSynchronizer", true);
                loopThread.setDaemon(true);
                loopThread.start();
            } else {
                loopThread.resumeForNextFrame();
            }
        }
    }

    private synchronized void startAllFrames() {
        if (!isStopped) {
            if (loopThread == null) {
                loopThread = new LoopSchedulerThread("TileLoopingSynchronizer", false);
                loopThread.setDaemon(true);
                loopThread.start();
            } else {
                loopThread.resumeForAllFrames();
            }
        }
    }

    public synchronized void pauseForFrameDownload() {
        if (loopThread != null) {
            loopThread.pauseForFrameDownload();
        }
    }

    public synchronized void stopLooping() {
        isStopped = true;
        if (loopThread != null) {
            // Interrupting breaks any wait in the thread, which then leaves run through the caught
            // InterruptedException.
            loopThread.interrupt();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        final int requestId = msg.arg1;
        // Messages are acted on only when checkRequestId(arg1) returns false. Codes other than -1,
        // 2, 3 and 6 are ignored here.
        if (!checkRequestId(requestId)) {
            switch (msg.what) {
                case -1:
                    Log.w(StaticTileUpdateMessageHandler.class.getSimpleName(),
                            String.format("Failed to update tiles for frame %d.", msg.arg2));
                    notifyTileUpdateFailed();
                    break;
                case 2:
                    currentLoopIndex = msg.arg2;
                    Log.i(LoopTileUpdateMessageHandller.class.getSimpleName(),
                            String.format("Frame %d ready for drawing.", currentLoopIndex));
                    startFrame();
                    break;
                case 3:
                    Log.i(LoopTileUpdateMessageHandller.class.getSimpleName(),
                            String.format("Updated all tiles for the request %d.", requestId));
                    startAllFrames();
                    break;
                case 6:
                    maxLoopIndex = msg.arg2;
                    break;
            }
        }
    }

    private class LoopSchedulerThread extends Thread {
        public LoopSchedulerThread(String name, boolean downloadingForSingleFrame) {
            super(name);
            isPausedForFrameDownload = downloadingForSingleFrame;
            processOneFrame = downloadingForSingleFrame;
        }

        private int index = 0;
        private boolean isPausedForFrameDownload;
        private boolean processOneFrame;

        private boolean disregardResumeNotify;

        private volatile int postedIndex;

        public static final int DELAY_AFTER_LAST_FRAME = 1000;
        public static final int NEXT_FRAME_WAIT_TIME_MAX = 250;
        public static final int NEXT_FRAME_WAIT_TIME_MIN = 100;

        @Override
        public void run() {
            try {
                while (!isStopped()) {
                    // Draws while unpaused, and also while paused if a single-frame run is still
                    // stepping.
                    if (!isPausedForFrameDownload || processOneFrame) {
                        synchronized (this) {
                            // Start time of the cycle, so the delay below counts the time spent
                            // preparing the frame.
                            final long nextCycleWaitTime = System.currentTimeMillis();
                            prepareFrameOnTiles(index);
                            // postedIndex is volatile because the posted runnable reads it on the
                            // handler's thread. The runnable reads whatever value is current when
                            // it runs.
                            postedIndex = index;
                            synchronized (WSITiledOverlay.DRAW_SYNCHRONIZATION_OBJECT) {
                                post(updateAction);
                            }
                            checkUpdateIndex();
                            final int itemWaitTime = index == 0 ? DELAY_AFTER_LAST_FRAME
                                    : NEXT_FRAME_WAIT_TIME_MAX;
                            final long elapsed = System.currentTimeMillis() - nextCycleWaitTime;
                            final long waitTime = itemWaitTime - elapsed;
                            // Example: preparing took 180 ms and index is not 0, so 250 - 180 =
                            // 70, which is raised to 100. After wrapping to index 0 the wait is
                            // 1000 - 180 = 820 ms.
                            final long waitTimeFixed = waitTime < NEXT_FRAME_WAIT_TIME_MIN ? NEXT_FRAME_WAIT_TIME_MIN
                                    : waitTime;
                            // The timed wait releases the monitor, so resume calls can still
                            // change the flags meanwhile. This flag makes them skip notifyAll, so
                            // they cannot cut the frame delay short; their changes take effect on
                            // the next cycle.
                            disregardResumeNotify = true;
                            wait(waitTimeFixed);
                            disregardResumeNotify = false;
                        }
                    } else {
                        synchronized (this) {
                            // Paused with no single frame pending, so it waits with no timeout
                            // until a resume call or an interrupt.
                            wait();
                        }
                        if (isStopped()) {
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Single-frame mode steps towards currentLoopIndex, then stays there and clears
         * processOneFrame. Example: with currentLoopIndex 2 and index 0 it draws 0, 1 and 2, then
         * waits if paused. Free mode wraps: with currentLoopIndex 3 it cycles 0, 1, 2, 3, 0.
         */
        private synchronized void checkUpdateIndex() {
            if (processOneFrame) {
                if (index < currentLoopIndex) {
                    index++;
                } else {
                    index = currentLoopIndex;

                    processOneFrame = false;
                }
            } else {
                index = index < currentLoopIndex ? index + 1 : 0;
            }
        }

        private void pauseForFrameDownload() {
            isPausedForFrameDownload = true;
        }

        /**
         * notifyAll needs this thread object's monitor, and both callers are synchronized on it.
         */
        private void resumeNotify() {
            if (!disregardResumeNotify) {
                notifyAll();
            }
        }

        private synchronized void resumeForAllFrames() {
            isPausedForFrameDownload = false;
            resumeNotify();
        }

        private synchronized void resumeForNextFrame() {
            processOneFrame = true;
            // Keeps a stepping run from starting past the newest ready frame.
            if (index > currentLoopIndex) {
                index = currentLoopIndex;
            }
            resumeNotify();
        }

        private boolean isStopped() {
            return LoopTileUpdateMessageHandller.this.isStopped || isInterrupted();
        }

        private Runnable updateAction = new Runnable() {

            @Override
            public void run() {
                final int frameIndex = postedIndex;
                updateFrameOnTiles(frameIndex);
                // The reported time comes from whichever tile the map iterates first. With no
                // tiles the listener is not called.
                if (!getTiles().isEmpty()) {
                    getTileChangeListener().onCurrentTileTimeChanged(
                            getTiles().values().iterator().next().getTileTime());
                    getTileChangeListener().onCurrentTileIndexChanged(frameIndex, maxLoopIndex);
                }
            }
        };
    }

    void prepareFrameOnTiles(int index) {
        // Runs on the scheduler thread while holding the tiles map as a lock.
        synchronized (getTiles()) {
            Context context = getOverlay().getContext();
            for (TileOverlayItem tile : getTiles().values()) {
                tile.prepareForBinding(context, index);
            }
        }
    }

    void updateFrameOnTiles(int index) {
        synchronized (getTiles()) {
            for (TileOverlayItem tile : getTiles().values()) {
                tile.bindFrameDrawable(index);
            }
        }
        getOverlay().invalidate();
    }

    @Override
    public int generateRequestId() {
        // Every new request pauses the frame thread, so the animation waits for frame messages
        // from the new download.
        pauseForFrameDownload();
        return super.generateRequestId();
    }
}
