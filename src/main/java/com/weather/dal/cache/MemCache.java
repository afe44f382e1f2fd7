package com.weather.dal.cache;

import android.os.SystemClock;

import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.weather.dal.net.Receiver;

import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * An in-memory cache of built objects, loaded on a miss by a CacheLoader. Entries expire a fixed
 * number of minutes after they were loaded.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemCache<K, V> extends BaseCache {

    private final LoadingCache<K, V> cache;

    public MemCache(CacheLoader<K, V> loader, int maxSize, int expirationInMinutes, EnumSet<Policy> policies, @Nullable Object unused) {
        // Over maxSize entries, the cache evicts to make room.
        cache = CacheBuilder.newBuilder().maximumSize(maxSize)
                .expireAfterWrite(expirationInMinutes, TimeUnit.MINUTES)
                .ticker(new Ticker() {
                    @Override
                    public long read() {
                        // elapsedRealtimeNanos keeps counting through deep sleep, so entries still
                        // expire while the device sleeps.
                        return SystemClock.elapsedRealtimeNanos();
                    }
                })
                .build(loader);
    }

    /** Returns the cached value, loading it on a miss or when a refresh is forced. */
    public V fetch(K key, boolean forceRefresh) throws Exception {
        if (forceRefresh) {
            // Dropping the entry makes the get below call the loader again.
            cache.invalidate(key);
        }
        try {
            return cache.get(key);
        } catch (ExecutionException | UncheckedExecutionException e) {
            // Unwraps the loader's own exception, so callers see, for example, its IOException
            // rather than the cache wrapper. A cause that is an Error stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Fetches on a worker thread and hands the value or the error to the receiver there. */
    public void asyncFetch(final K key, final boolean forceRefresh, final Receiver<V> receiver, @Nullable final Object userData) {
        fetchAsync(new Callable<V>() {
            @Override
            public V call() throws Exception {
                return fetch(key, forceRefresh);
            }
        }, receiver, userData);
    }

    public void invalidate(K key) {
        cache.invalidate(key);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
