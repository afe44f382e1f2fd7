package com.weather.dal.fileconnections;

import com.weather.dal.cache.FileCacheLoader;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.RequestParams;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * A cache loader for file caches.
 */
public class FileConnectionLoader extends FileCacheLoader<String> {

    private final RequestParams requestParams;
    private long lastLoadTime;

    /**
     * Instantiates a new file connection loader.
     */
    public FileConnectionLoader(final RequestParams requestParams) {
        // The request params are shared by every request this loader makes.
        this.requestParams = requestParams;
        // Starts at construction time, so the value is set before any load happens.
        lastLoadTime = System.currentTimeMillis();
    }

    /** Creates a new FileConnectionLoader with default request params */
    public FileConnectionLoader() {
        this(new RequestParams());
    }

    /** @see com.weather.dal.cache.FileCacheLoader#getContents(Object) */
    @Override
    public InputStream getContents(String key) throws Exception {
        final NetRequest request = new NetRequest(key, this.requestParams);
        // Blocks the calling thread until the response arrives.
        final HttpResponse httpResponse = request.run();
        // Updated only after a successful response; a thrown request leaves the old time.
        lastLoadTime = System.currentTimeMillis();
        return NetRequest.toStream(httpResponse);
    }

    /** Gets the last time that the file was loaded. */
    public long getLastLoadTime() {
        return lastLoadTime;
    }

}
