package com.weather.dal.cache;

import java.io.InputStream;

/**
 * Supplies the contents of a file cache entry that is missing or expired.
 *
 * @param <K> the key type
 */
public abstract class FileCacheLoader<K> {
    /**
     * fetch closes the returned stream after copying it, including when the copy fails.
     */
    public abstract InputStream getContents(K key) throws Exception;
}
