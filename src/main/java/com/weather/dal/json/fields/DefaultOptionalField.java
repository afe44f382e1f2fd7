package com.weather.dal.json.fields;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An optional value that is its own display form.
 *
 * @param <T> the value type
 */
public class DefaultOptionalField<T> extends OptionalField<T, T> {

    public DefaultOptionalField(@Nullable T value) {
        super(value);
    }

    @Nonnull
    @Override
    protected T format(@Nonnull T value) {
        // Never throws IllegalArgumentException, so any non-null value counts as present.
        return value;
    }
}
