package com.weather.Weather.fields;

import com.weather.Weather.util.DataConverter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ConvertedOptionalField is a wrapper around a temperature that applies a unit indicator at the end
 * For example: 78º or 78ºF
 *
 */
public class Temperature extends ConvertedOptionalField<Integer, String> {

    private final boolean addUnitIndicator;

    public Temperature(@Nullable final Integer value, final boolean addUnitIndicator) {
        super(value);
        this.addUnitIndicator = addUnitIndicator;
    }

    @Nonnull
    @Override
    protected String convertAndFormat(Integer value, DataConverter.UnitType unit) {
        int newValue = (unit == DataConverter.UnitType.ENGLISH) ? value : toCelsius(value);
        String tUnit = unit == DataConverter.UnitType.ENGLISH ? "F" : "C";
        return newValue + "\u00ba" + (addUnitIndicator ? tUnit : "");
    }

    /** Fahrenheit to Celsius, rounded to the nearest degree: 28 gives -2, 50 gives 10. */
    public static int toCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
