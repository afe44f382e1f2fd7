/*
 * Formats a wind speed given in mph as display text without a direction, using the same rules as
 * Wind. The nullable value goes to ConvertedOptionalField, which calls convertAndFormat with a
 * unit type.
 */
package com.weather.Weather.fields;

import android.content.Context;

import com.solveren.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FlagshipApplication;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WindSpeed extends ConvertedOptionalField<Integer, String> {

	public WindSpeed(@Nullable Integer value) {
        super(value);
    }

	@Override
	@Nonnull
	protected String convertAndFormat(Integer iwindSpeed, DataConverter.UnitType unitType) {
		String unit;
        int speed;
        Context context = FlagshipApplication.getRootContext();
        // Zero gives the calm-wind text instead of a number.
        if (iwindSpeed == 0) {
            return FlagshipApplication.getRootContext().getResources().getString(R.string.calm_wind);
        } else if (unitType == DataConverter.UnitType.ENGLISH || unitType == DataConverter.UnitType.HYBRID) {
            unit = (String) context.getText(R.string.mph);
            speed = iwindSpeed;
        } else {
            unit = (String) context.getText(R.string.kmh);
			// For example, 25 mph becomes 40.25, which truncates to 40 km/h.
			speed = (int)(iwindSpeed *1.61);
		}
		return String.format(Locale.getDefault(), "%d<small><small>%s</small></small>", speed, unit);
    }
}
