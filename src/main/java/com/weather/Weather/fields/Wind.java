/*
 * Builds wind text for three unit systems from a compass direction and a speed in mph. The
 * constructor formats all three strings once through convertAndFormat. getFormattedAsString later
 * picks the one that matches the requested unit type. Resource strings are read through the
 * application root context, so that context must already exist when a Wind is constructed. If
 * either input is null, no text is built and the caller's default is returned instead.
 */
package com.weather.Weather.fields;

import android.content.Context;

import com.solveren.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FlagshipApplication;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Wind {
    private final String english;
    private final String metric;
    private final String hybrid;

    public Wind(@Nullable String windDirection, @Nullable Integer windSpeed) {
        if (windDirection == null || windSpeed == null) {
            // if either value is missing, every unit format is missing
            this.english = null;
            this.metric = null;
            this.hybrid = null;
        } else {
            this.english = convertAndFormat(windDirection, windSpeed, DataConverter.UnitType.ENGLISH);
            this.metric = convertAndFormat(windDirection, windSpeed, DataConverter.UnitType.METRIC);
            this.hybrid = convertAndFormat(windDirection, windSpeed, DataConverter.UnitType.HYBRID);
        }
    }
    @Nonnull
    private String convertAndFormat(String windDirection, Integer windSpeed, DataConverter.UnitType unitType) {
        String unit;
        int speed;
        Context context = FlagshipApplication.getRootContext();
        // A zero speed returns only the calm-wind text, with no direction and no unit, for every
        // unit type.
        if (windSpeed == 0) {
            return FlagshipApplication.getRootContext().getResources().getString(R.string.calm_wind);
        } else if (unitType == DataConverter.UnitType.ENGLISH || unitType == DataConverter.UnitType.HYBRID) {
            unit = (String) context.getText(R.string.mph);
            speed = windSpeed;
        } else {
            unit = (String) context.getText(R.string.kmh);
            // Converts mph to km/h by a factor of 1.61 and truncates the result with the int cast,
            // so 10 mph gives 16.1 and then 16.
            speed = (int) (windSpeed * 1.61);
        }
        // For example, direction "NW" and speed 16 give "NW 16" followed by the unit text wrapped
        // in two nested small tags, as markup for the caller to render.
        return String.format(Locale.getDefault(), "%s %d<small><small>%s</small></small>", windDirection, speed, unit);
    }

    @Nonnull
    public String getFormattedAsString(DataConverter.UnitType unitType, String defaultString) {
        // The three strings are null together or set together, so checking english alone decides
        // for all of them.
        if (english != null) {
            if (unitType == DataConverter.UnitType.ENGLISH) {
                return english;
            } else if (unitType == DataConverter.UnitType.METRIC) {
                return metric;
            } else {
                return hybrid;
            }
        } else {
            return defaultString;
        }
    }
}
