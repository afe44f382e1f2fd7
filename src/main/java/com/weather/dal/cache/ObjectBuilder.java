package com.weather.dal.cache;

/**
 * Builds a cached object from the text (or, for binary files, the path) of a downloaded file.
 *
 * @param <T> the type built
 */
public interface ObjectBuilder<T> {
    /**
     * Throwing means the contents cannot be built.
     */
    T build(String contents) throws Exception;
}
