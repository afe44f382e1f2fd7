package com.weather.dal.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each change to the listeners that are registered when it happens.
 *
 * @param <T> the change type
 */
public class ChangeBroadcaster<T> {

    /** Told of each change. */
    public interface ChangeListener<T> {
        void onChange(T change);
    }

    /**
     * Copy-on-write lets a listener add or remove listeners from onChange. The change in progress
     * still reaches those present when it began.
     */
    private final List<ChangeListener<T>> listeners = new CopyOnWriteArrayList<ChangeListener<T>>();

    public void addListener(ChangeListener<T> listener) {
        // A listener added twice is told twice.
        listeners.add(listener);
    }

    public void removeListener(ChangeListener<T> listener) {
        listeners.remove(listener);
    }

    /** Tells every listener of the change. */
    protected void broadcast(T change) {
        for (ChangeListener<T> listener : listeners) {
            // Runs on the caller's thread; an exception from one listener stops the rest.
            listener.onChange(change);
        }
    }
}
