/*
 * Holds one nullable value in three OptionalField instances for English, metric and hybrid units,
 * and subclasses supply the per-unit conversion through convertAndFormat. The constructor sets
 * converterUnit before building each instance. Each Converter's format passes its value and
 * converterUnit to convertAndFormat. The unformatted get, getAsString and exists go through the
 * English instance only.
 */
package com.weather.Weather.fields;

import com.weather.Weather.util.DataConverter;
import com.weather.dal.json.fields.OptionalField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class adapts OptionalField to wrap unit conversions within calls to create additional
 * OptionalField instances for different unit types.
 **/
public abstract class ConvertedOptionalField<T, N> {
    /**
     * Read by every Converter's format when it runs, not stored per instance.
     */
    private DataConverter.UnitType converterUnit = DataConverter.UnitType.ENGLISH;
    private final OptionalField<T, N> english;
    private final OptionalField<T, N> metric;
    private final OptionalField<T, N> hybrid;

    /**
     * The same value goes to all three instances; converterUnit moves to METRIC and then HYBRID
     * between constructions.
     */
    protected ConvertedOptionalField(@Nullable final T value) {
        english = new Converter(value);
        converterUnit = DataConverter.UnitType.METRIC;
        metric = new Converter(value);
        converterUnit = DataConverter.UnitType.HYBRID;
        hybrid = new Converter(value);
    }

    @Nonnull
    protected abstract N convertAndFormat(@Nonnull T value, @Nonnull DataConverter.UnitType unit);

    @Nonnull
    public T get(@Nullable T defaultValue) {
        return english.get(defaultValue);
    }

    @Nonnull
    public String getAsString(@Nullable String defaultString) {
        return english.getAsString(defaultString);
    }

    @Nonnull
    public N getFormatted(DataConverter.UnitType unit, @Nullable T defaultValue) {
        // ENGLISH and METRIC pick their own instance; every other unit, including null, falls to
        // hybrid.
        return (unit == DataConverter.UnitType.ENGLISH) ? english.getFormatted(defaultValue) : (unit == DataConverter.UnitType.METRIC) ? metric.getFormatted(defaultValue) : hybrid.getFormatted(defaultValue);
    }

    @Nonnull
    public String getFormattedAsString(DataConverter.UnitType unit, @Nullable String defaultString) {
        return (unit == DataConverter.UnitType.ENGLISH) ? english.getFormattedAsString(defaultString) : (unit == DataConverter.UnitType.METRIC) ? metric.getFormattedAsString(defaultString) : hybrid.getFormattedAsString(defaultString);
    }

    public boolean exists() {
        return english.exists();
    }

    private class Converter extends OptionalField<T,N> {

        private Converter(@Nullable final T originalValue) {
            super(originalValue);
        }

        @Override
        @Nonnull
        protected N format(@Nonnull T value) {
            return convertAndFormat(value, converterUnit);
        }
    }
}
