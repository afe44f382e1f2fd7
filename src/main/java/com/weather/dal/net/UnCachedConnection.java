package com.weather.dal.net;

import org.apache.http.HttpResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/**
 * One GET without any caching, either blocking or on a worker thread.
 */
public class UnCachedConnection {

    /**
     * Creates threads as needed and reuses idle ones, so the number of concurrent fetches has no
     * limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** Sends the request and returns the response; the caller consumes its content. */
    public HttpResponse fetch(String url) throws Exception {
        return new NetRequest(url, new RequestParams()).run();
    }

    /** Sends the request on a worker thread and hands the response or the error to the receiver there. */
    public void asyncFetch(final String url, final Receiver<HttpResponse> receiver, @Nullable final Object userData) {
        // The receiver runs on the pool thread, not the caller's, and gets exactly one of onError
        // or onCompletion per fetch.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response;
                try {
                    response = fetch(url);
                } catch (Exception e) {
                    receiver.onError(e, userData);
                    return;
                }
                // This call is outside the try, so an exception thrown by onCompletion is not
                // passed to onError.
                receiver.onCompletion(response, userData);
            }
        });
    }
}
