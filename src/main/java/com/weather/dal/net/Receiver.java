package com.weather.dal.net;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for classes to notify about network request results.
 */
public interface Receiver <T> {
    /**
     * Indicates that an exception occurred during the request/response cycle.
     *
     * @param thrown   the exception
     * @param userData arbitrary object used to tag the callback
     */
    void onError(@Nonnull Throwable thrown, @Nullable Object userData);

    /**
     * Indicates that the request completed successfully and a response has
     * been received.
     *
     * @param result   the result of the request
     * @param userData arbitrary object used to tag the callback
     */
    void onCompletion(@Nonnull T result, @Nullable Object userData);
}
