package com.weather.dal.cache;

import com.weather.dal.net.Receiver;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the memory and file caches share: their policies and the threads that serve asynchronous
 * fetches.
 */
public abstract class BaseCache {

    /** Optional behaviours of a cache; none is defined yet. */
    public enum Policy {
    }

    /** Serves the asyncFetch calls of every cache. */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    /** Runs the fetch on a worker thread and hands its value or its error to the receiver there. */
    static <V> void fetchAsync(final Callable<V> fetch, final Receiver<V> receiver, final Object userData) {
        // Four threads shared by all caches. A fifth concurrent fetch waits in the queue.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final V value;
                try {
                    value = fetch.call();
                } catch (Exception e) {
                    // Returning here means the receiver gets exactly one call, onError or
                    // onCompletion.
                    receiver.onError(e, userData);
                    return;
                }
                // Outside the try, so an exception thrown by onCompletion is not passed to
                // onError.
                receiver.onCompletion(value, userData);
            }
        });
    }
}
