package com.weather.dal.json.fields;

import javax.annotation.Nonnull;

/**
 * A field that keeps only the display form of a value that is always present, formatted once when
 * the field is built.
 *
 * @param <T> the raw value type
 * @param <N> the formatted type
 */
public abstract class LightweightOptionalField<T, N> {

    @Nonnull
    private final N formatted;

    protected LightweightOptionalField(@Nonnull T value) {
        // Runs in the superclass constructor, before subclass fields are assigned. format must not
        // read them.
        formatted = format(value);
    }

    @Nonnull
    protected abstract N format(@Nonnull T value);

    public boolean exists() {
        return true;
    }

    @Nonnull
    public N getFormatted(T defaultValue) {
        // The default is ignored, since a value is always present.
        return formatted;
    }

    @Nonnull
    public String getFormattedAsString(String defaultString) {
        return formatted.toString();
    }
}
