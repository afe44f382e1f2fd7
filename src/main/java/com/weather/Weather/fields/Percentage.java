package com.weather.Weather.fields;

import com.google.common.base.Preconditions;
import com.weather.dal.json.fields.OptionalField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A wrapper around a percentage
 * Use this class if a value does not rely upon unit conversions after its original value is set
 *
 * For unit conversions, see Distance and Temperature classes as examples
 */
public class Percentage extends OptionalField<Integer,String> {

    public Percentage(@Nullable final Integer value){
        super(value);
    }

    @Nonnull
    @Override
    protected String format(@Nonnull final Integer value) {
        // Only 0 to 100 is accepted; anything else throws IllegalArgumentException when formatted.
        Preconditions.checkArgument(value <= 100 & value >= 0);
        return value + "%";
    }
}
