/*
 * Wraps a nullable integer weather icon code as an optional field whose formatted value is a
 * WxIconItem built from that code.
 */
package com.weather.Weather.fields;

import com.weather.dal.json.fields.OptionalField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WxIcon extends OptionalField<Integer, WxIconItem> {
	
	protected WxIcon(@Nullable String originalValue) {
		super(Integer.valueOf(originalValue));
	}
	public WxIcon(@Nullable Integer originalValue) {
        super(originalValue);
    }

    @Override
    @Nonnull
    protected WxIconItem format(@Nonnull Integer value) {
        // WxIconItem throws IllegalArgumentException for codes outside 0 to 47.
        return new WxIconItem(value);
    }
}
