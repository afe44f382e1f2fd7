package com.weather.dal.fileconnections;

import com.weather.dal.cache.FileCache;
import com.weather.dal.net.Receiver;

import javax.annotation.CheckForNull;

/**
 * Represents a file connection.
 */
@Deprecated
public class FileConnection {

    /**
     * Instantiates a new File request.
     * 
     * @param url The URL to fetch.
     * @param client The client to return the data to.
     * @param data Optional user data to pass to the client.
     * @param cache The File Cache to use when fetching the URL
     */
    public static void request(String url, FileCache<String> cache, Receiver<String> client, Object data) {
        // Same as the full overload with makeFetch false, which that overload ignores.
        FileConnection.request(url, cache, client, data, false);
    }

    /**
     * Instantiates a new File request.
     * 
     * @param url The URL to fetch.
     * @param client The client to return the data to.
     * @param data Optional user data to pass to the client.
     * @param cache The File Cache to use when fetching the URL
     * @param makeFetch Ignored.
     */
    public static void request(String url, FileCache<String> cache, Receiver<String> client, Object data, boolean makeFetch) {
        // Always fetches through the cache asynchronously, whatever makeFetch is.
        cache.asyncFetch(url, client, data);
    }

    /**
     * Queries the server and saves the most recent version.
     * 
     * @param url The URL to fetch.
     * @param cache The cache to use (either APP_DIR or CACHE_DIR)
     * @return The cache file where this example was saved, or null if there was no version saved.
     * @throws Exception Handles server timeouts.
     */
    @CheckForNull
    public static String request(String url, FileCache<String> cache) throws Exception {
        // Fetches without forcing a refresh.
        return FileConnection.request(url, cache, false);
    }

    /**
     * Queries the server and saves the most recent version.
     * 
     * @param url The URL to fetch.
     * @param cache The cache to use (either APP_DIR or CACHE_DIR)
     * @param forceRefresh Indicates if a non-cached version from the server should be requested
     * @return The cache file where this example was saved, or null if there was no version saved.
     * @throws Exception Handles server timeouts.
     */
    @CheckForNull
    public static String request(String url, FileCache<String> cache, boolean forceRefresh) throws Exception {
        // Returns the path of the cached file; a forced refresh skips the cached copy.
        return cache.fetch(url, forceRefresh);
    }
}
