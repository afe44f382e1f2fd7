package com.weather.Weather.fields;

import com.weather.Weather.util.DataConverter;

import java.math.BigDecimal;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class models a length in inches.
 * Upon creation, it stores the English and Metric equivalent values so that a call to getFormatted will return a formatted
 * string based on the unit value specified
 */
public class Length extends ConvertedOptionalField<BigDecimal, String> {

    /**
     * Centimetres per inch.
     */
    private static final double MULTIPLIER = 2.54;

    public Length(@Nullable final BigDecimal value) {
        super(value);
    }

    @Override
    @Nonnull
    protected String convertAndFormat(@Nonnull BigDecimal value, @Nonnull DataConverter.UnitType unit) {
        BigDecimal newValue = unit == DataConverter.UnitType.METRIC ? value.multiply(BigDecimal.valueOf(MULTIPLIER)) : value;
        String lengthUnit = unit == DataConverter.UnitType.METRIC ? "cm" : "\"";

       // intValue truncates rather than rounds. For example, 1.9 inches becomes 1", and metric
       // 4.826 becomes 4cm.
       return String.format(Locale.getDefault(), "%d%s", newValue.intValue(), lengthUnit);
    }

}
