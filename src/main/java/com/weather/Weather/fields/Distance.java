package com.weather.Weather.fields;

import android.content.Context;

import com.solveren.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FlagshipApplication;

import java.math.BigDecimal;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Distance has its own ConvertedOptionalField adaptor, so that a BigDecimal value in miles is formatted as
 * kilometres for the metric unit type and as miles otherwise.
 */
public class Distance extends ConvertedOptionalField<BigDecimal, String > {



    public Distance(@Nullable final BigDecimal value) {
        super(value);
    }

    @Override
    @Nonnull
    protected String convertAndFormat(BigDecimal value, DataConverter.UnitType unit)  {
       // The result is HTML-styled text; the unit label is shrunk with nested small tags.
       Context context = FlagshipApplication.getRootContext();
        // 1.61 km = 1 mile
       BigDecimal temp = (unit == DataConverter.UnitType.METRIC) ? value.multiply(BigDecimal.valueOf(1.61)) : value;
       String distUnit = (unit == DataConverter.UnitType.METRIC) ? (String) context.getText(R.string.km) : (String) context.getText(R.string.miles);
       // Example: 10 miles in metric gives 16.10 with the km label. The decimal separator follows
       // the default locale.
       return String.format(Locale.getDefault(), "%1.2f<small><small>%s</small></small>",temp.doubleValue(),distUnit);
    }
}
