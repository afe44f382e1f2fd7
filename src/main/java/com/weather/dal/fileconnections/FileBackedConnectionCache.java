package com.weather.dal.fileconnections;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.io.Files;
import com.weather.dal.TwcDataServer;
import com.weather.dal.cache.BaseCache;
import com.weather.dal.cache.FileCache;
import com.weather.dal.cache.MemCache;
import com.weather.dal.cache.ObjectBuilder;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestParams;

import java.io.File;
import java.nio.charset.Charset;
import java.util.EnumSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the class that maintains the in-memory and on-disk caches for recent network connections.
 * 
 * If images are involved, the images should be stored in a file on disk via an instance of FileCache.
 * 
 * Then this class should be used with an ObjectBuilder to create an in-memory cache of a memory efficient object (perhaps a Bitmap with the right size and compression)
 * 
 * The type parameter 'T' represents the value type of the object that can be built from the raw bytes. Objects of class 'T' are cached in memory. This cache should be
 * optimized for performance, and should hold objects in an optimal representation.
 * 
 * The FileCache parameter is used to store raw data retrieved over the network. If this is stored in a text file, the 'isTextFile' flag should be set to true
 * 
 * @param <T> The type of object produced by the object builder.
 */
public final class FileBackedConnectionCache<T> {

    /** The cache loader for the mem cache. */
    private final CacheLoader<String, T> objectLoader;

    /** The mem cache. */
    private final MemCache<String, T> objectCache;

    /** The FileCache */
    private final FileCache<String> fileCache;

    /**
     * Creates a new FileBackedConnectionCache object with the specified builder
     * 
     * @param builder The builder
     */
    FileBackedConnectionCache(final FileBackedConnectionCacheBuilder<T> builder) {
        // The isTextFile flag is fixed at build time and decides whether the builder receives text
        // or a path.
        this.objectLoader = new ObjectLoader(builder.getObjectBuilder(), builder.isTextFile());
        final int objCacheSize = builder.getObjCacheMaxSize();
        final int objCacheExpiration = builder.getObjCacheExpirationInMinutes();
        // Policies are empty and no extra argument is given, the same as in ConfigConnection.
        this.objectCache = new MemCache<String, T>(this.objectLoader, objCacheSize, objCacheExpiration, EnumSet.noneOf(BaseCache.Policy.class), null);
        final FileConnectionLoader fetch = new FileConnectionLoader(new RequestParams());
        final int fileCacheSize = builder.getFileCacheMaxSize();
        final int fileCacheExpiration = builder.getFileCacheExpirationInMinutes();
        final String cacheId = builder.getFileCacheId();
        // CACHE_DIR lets the platform delete these files when storage is low.
        this.fileCache = new FileCache<String>(fetch, fileCacheSize, fileCacheExpiration, cacheId, FileCache.FileCacheDirectory.CACHE_DIR, null);
    }

    /**
     * Fetch a method asynchronously. The data from the server is pulled down, cached, and passed to the object builder (both of these methods are synchronous). The object
     * builder object is also cached so that if the same request is requested in the future, that object is returned. If the request occurs after the default maximum cache
     * time, then a request to Twc is made.
     * 
     * @param url The request URL.
     * @param forceRefresh Indicates if a non-cached version from the server should be requested
     * @param client The client to receive results on.
     * @param data Optional context data to pass to the client:
     */
    public void asyncFetch(final String url, boolean forceRefresh, final Receiver<T> client, @Nullable final Object data) {
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(client);

        // Both layers must be dropped; dropping only the object would rebuild from the old file.
        if (forceRefresh) {
            this.objectCache.invalidate(url);
            this.fileCache.invalidate(url);
        }
        
        // Passes false because any forced refresh was already done above.
        this.objectCache.asyncFetch(url, false, client, data);
    }

    /**
     * Data from the server is pulled down, cached, and passed to the object builder (both of these methods are synchronous). The object builder object is also cached so that
     * if the same request is requested in the future, that object is returned. If the request occurs after the default maximum cache time, then a request to server is made.
     * 
     * @param url The request URL.
     * @param forceRefresh Indicates if a non-cached version from the server should be requested
     * @return The data object produced by the object builder.
     * @throws Exception Handles server timeouts.
     */
    @Nonnull
    public T fetch(final String url, boolean forceRefresh) throws Exception {
        Preconditions.checkNotNull(url);

        if (forceRefresh) {
            this.objectCache.invalidate(url);
            // Drops the file so the next load goes to the network.
            this.fileCache.invalidate(url);
        }
        return this.objectCache.fetch(url, false);
    }

    /**
     * Removes all the items from this cache.
     */
    public void invalidateAll() {
        // Files go before objects, in the same order as ConfigConnection.invalidateAll.
        this.fileCache.invalidateAll();
        this.objectCache.invalidateAll();
    }

    /**
     * The Class ObjectLoader.
     */
    private class ObjectLoader extends CacheLoader<String, T> {

        private final ObjectBuilder<T> objectBuilder;
        private final boolean isTextFile;

        private ObjectLoader(ObjectBuilder<T> objectBuilder, boolean isTextFile) {
            this.objectBuilder = objectBuilder;
            this.isTextFile = isTextFile;
        }

        @Nonnull
        @Override
        public T load(String url) throws Exception {
            Preconditions.checkNotNull(url);
            // The file cache returns the local path of a downloaded file, fetched through
            // FileConnectionLoader.
            final String fileName = FileBackedConnectionCache.this.fileCache.fetch(url, false);

            final T ret;
            if (this.isTextFile) {
                final File file = new File(fileName);
                final String contents = Files.toString(file, Charset.defaultCharset());

                // Convert from a string:
                TwcDataServer.detectServerError(contents, url);
                ret = this.objectBuilder.build(contents);
            } else {
                // For binary data the builder gets the path, not the contents.
                ret = this.objectBuilder.build(fileName);
            }

            return ret;

        }
    }

}
