package com.weather.dal.cache;

import java.util.Arrays;

/**
 * A cache key made of a fixed list of values. Two keys are equal when their values are, whatever
 * their classes, so a subclass that adds no value to the list finds the same entries.
 */
public class SimpleKey {

    private final Object[] values;

    public SimpleKey(Object... values) {
        // Copied so later changes to the caller's array cannot alter the hash of a key already
        // stored in a cache.
        this.values = values.clone();
    }

    public Object get(int index) {
        return values[index];
    }

    @Override
    public boolean equals(Object obj) {
        // Compares element by element with equals, so two keys built from ("en", 5) match.
        return obj instanceof SimpleKey && Arrays.equals(values, ((SimpleKey) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // For example, "[en, 5]". FileCache names its files from this text.
        return Arrays.toString(values);
    }
}
