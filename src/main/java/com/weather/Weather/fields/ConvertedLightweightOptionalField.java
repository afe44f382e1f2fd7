/*
 * Keeps one value in three LightweightOptionalField instances, for the English, metric and hybrid
 * unit types, and leaves the per-unit conversion and formatting to subclasses through
 * convertAndFormat. The constructor changes converterUnit between building each instance. Each
 * instance's format hands its value to convertAndFormat together with converterUnit.
 */
package com.weather.Weather.fields;

import com.weather.Weather.util.DataConverter;
import com.weather.dal.json.fields.LightweightOptionalField;

import javax.annotation.Nonnull;

/**
 * This class adapts LightweightOptionalField to wrap unit conversions within calls to create additional
 * LightweightOptionalField instances for different unit types.
 */
public abstract class ConvertedLightweightOptionalField<T, N> {
    /**
     * Shared by all three Converter instances; format reads its value at the moment it runs.
     */
    private DataConverter.UnitType converterUnit = DataConverter.UnitType.ENGLISH;
    private final LightweightOptionalField<T, N> english;
    private final LightweightOptionalField<T, N> metric;
    private final LightweightOptionalField<T, N> hybrid;


    /**
     * english is built while converterUnit is ENGLISH, metric after it is set to METRIC, and
     * hybrid after it is set to HYBRID.
     */
    protected ConvertedLightweightOptionalField(final T value) {
        english = new Converter(value);
        converterUnit = DataConverter.UnitType.METRIC;
        metric = new Converter(value);
        converterUnit = DataConverter.UnitType.HYBRID;
        hybrid = new Converter(value);
    }
    

    @Nonnull
    protected abstract N convertAndFormat(@Nonnull T value, @Nonnull DataConverter.UnitType unit);

    @Nonnull
    public N getFormatted(DataConverter.UnitType unit, T defaultValue) {
        // Any unit other than ENGLISH or METRIC, null included, goes to the hybrid instance.
        return (unit == DataConverter.UnitType.ENGLISH) ? english.getFormatted(defaultValue) : (unit == DataConverter.UnitType.METRIC) ? metric.getFormatted(defaultValue) : hybrid.getFormatted(defaultValue);
    }

    @Nonnull
    public String getFormattedAsString(DataConverter.UnitType unit, String defaultString) {
        return (unit == DataConverter.UnitType.ENGLISH) ? english.getFormattedAsString(defaultString) : (unit == DataConverter.UnitType.METRIC) ? metric.getFormattedAsString(defaultString) : hybrid.getFormattedAsString(defaultString);
    }

    /**
     * All three instances wrap the same value, so checking english alone answers for all of them.
     */
    public boolean exists() {
        return english.exists();
    }

    private class Converter extends LightweightOptionalField<T,N> {

        private Converter(@Nonnull final T originalValue) {
            super(originalValue);
        }

        @Override
        @Nonnull
        protected N format(@Nonnull T value) {
            return convertAndFormat(value, converterUnit);
        }
    }
}
