package com.weather.Weather.fields;

import com.google.common.base.Preconditions;
import com.weather.dal.json.fields.OptionalField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable wrapper around a non-negative UV Index, formatted as a UVIndexItem.
 */
public class UVIndex extends OptionalField<Integer, UVIndexItem> {

    public UVIndex(@Nullable Integer value) {
        super(value);
    }

    @Nonnull
    @Override
    protected UVIndexItem format(@Nonnull Integer value) {
        // A negative index throws IllegalArgumentException when formatted.
        Preconditions.checkArgument(value >= 0);
        return new UVIndexItem(value);
    }

}
