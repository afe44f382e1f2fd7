package com.weather.dal.json.fields;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A value from a feed that may be absent, with its display form. The value is formatted once, when
 * the field is built; a value that format rejects with IllegalArgumentException counts as absent.
 *
 * @param <T> the raw value type
 * @param <N> the formatted type
 */
public abstract class OptionalField<T, N> {

    @Nullable
    private final T value;

    @Nullable
    private final N formatted;

    protected OptionalField(@Nullable T value) {
        N result = null;
        if (value != null) {
            try {
                // Runs before subclass fields are assigned, so format must not read them.
                result = format(value);
            } catch (IllegalArgumentException e) {
                result = null;
            }
        }
        // The value is kept only when formatting succeeded. This keeps exists() and getFormatted
        // in step.
        this.value = result == null ? null : value;
        this.formatted = result;
    }

    @Nonnull
    protected abstract N format(@Nonnull T value);

    public boolean exists() {
        return value != null;
    }

    @Nonnull
    public T get(@Nonnull T defaultValue) {
        return value != null ? value : defaultValue;
    }

    @Nonnull
    public String getAsString(@Nonnull String defaultString) {
        return value != null ? value.toString() : defaultString;
    }

    /** The formatted value, or the default value formatted when there is none. */
    @Nonnull
    public N getFormatted(@Nonnull T defaultValue) {
        // The default is formatted on every call. An IllegalArgumentException from format is not
        // caught here.
        return formatted != null ? formatted : format(defaultValue);
    }

    @Nonnull
    public String getFormattedAsString(@Nonnull String defaultString) {
        return formatted != null ? formatted.toString() : defaultString;
    }

    @Override
    public String toString() {
        // "null" when the value is absent or was rejected.
        return String.valueOf(value);
    }
}
