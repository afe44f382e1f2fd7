/*
 * Builds RemoteViews for the wide one-row layout: current temperature, icon, location and alert
 * marker, plus a two-slot forecast strip. As in the other sizes, the error branch hides everything
 * but the message. The normal branch takes location and units from saved configuration, falls back
 * to the conditions object, then attaches a click intent for the main activity. The forecast slots
 * are filled only when at least two forecast days exist.
 */
package com.solveren.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solveren.Weather.R;
import com.solveren.Weather.activities.gadget.WeatherGadgetConfigurePreferences;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.utils.DataConverter;

public class WeatherGadgetProvider4x1 extends WeatherGadgetProvider {
    private static final String TAG = "WeatherGadgetProvider4x1";

    // Gin up view/tex items for 2 days of forecast.

    public static RemoteViews buildUpdate(
            Context context,
            int gadgetId, 
            twcCurrentConditions cc,
            boolean viewError,
            String errorString) {
        RemoteViews views = null;

        Log.d(TAG, "updateGadget gadgetId="+gadgetId);
        if ( viewError ) {
            try {
                // Build an update that holds only the top string. 
                views = new RemoteViews(context.getPackageName(), R.layout.gadget_provider4x1);

                // The error layout hides both forecast slots as well as the current-conditions
                // views, leaving only the message.
                views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_condition, View.VISIBLE);
                views.setTextViewText(R.id.gadget_condition, errorString);
                views.setViewVisibility(R.id.gadget_temp, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_icon, View.INVISIBLE);
                views.setViewVisibility(R.id.Forecast1, View.INVISIBLE);
                views.setViewVisibility(R.id.Forecast2, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_location, View.INVISIBLE);
            }
            catch ( Exception e ) {
                Log.d(TAG, e.toString() );
                views = null;
            }
        } else {
            String location = null;
            DataConverter dataConverter = null;
            if ( !WeatherGadgetConfigurePreferences.doesGadgetHaveConfig(context, gadgetId) ) {
                // Werent configured for specific locations, always display
                // current.
                location = cc.LocationName();
                dataConverter = new DataConverter("E");
            } else {
                // Set location display and units from configuration
                location = WeatherGadgetConfigurePreferences.getGadgetDisp(context, gadgetId);
                if ( location.length() == 0 )
                    location = cc.LocationName();
                dataConverter = new DataConverter(WeatherGadgetConfigurePreferences.getGadgetUnits(context, gadgetId));
            }
            if ( location != null ) {
                String temp = cc.convertedTemperatureString(dataConverter, context);
                int icon = cc.Icon();

                int alertCount = cc.getSevereWeatherAlertCount();

                views = new RemoteViews(context.getPackageName(), R.layout.gadget_provider4x1);
                // GONE here, rather than INVISIBLE as in the smaller layouts, so the condition
                // slot takes no space in the row.
                views.setViewVisibility(R.id.gadget_condition, View.GONE);
                if ( alertCount > 0 )
                    views.setViewVisibility(R.id.gadget_severe_alert, View.VISIBLE);
                else
                    views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_temp, View.VISIBLE);
                views.setViewVisibility(R.id.gadget_icon, View.VISIBLE);
                views.setViewVisibility(R.id.Forecast1, View.VISIBLE);
                views.setViewVisibility(R.id.Forecast2, View.VISIBLE);
                // The forecast slots are made visible even when they will not be filled below.
                views.setViewVisibility(R.id.gadget_location, View.VISIBLE);

                views.setTextViewText(R.id.gadget_temp, temp);
                icon += 2130837562;
                views.setImageViewResource(R.id.gadget_icon, icon);
                // The location is shown as is here, without the width trimming the 2x2 layout
                // applies.
                views.setTextViewText(R.id.gadget_location, location);
                // With fewer than two forecast days, the forecast slots stay visible but get no
                // icon or text from this update.
                if ( cc.getForecastDayCount() >= 2 ) {
                    // The first slot shows forecast day 0's day or night icon, depending on
                    // whether the converter counts the conditions' local time as daytime. The
                    // second slot always uses day 1's day icon.
                    if ( dataConverter.IsItDayTime(cc.LocalTime()) )
                        views.setImageViewResource(R.id.ForecastIcon1, 2130837562 + cc.getForecastDay(0).getDayForecast().getIcon());
                    else
                        views.setImageViewResource(R.id.ForecastIcon1, 2130837562 + cc.getForecastDay(0).getNightForecast().getIcon());
                    // Forecast icon codes get the same constant offset as the current icon before
                    // being used as resource ids.
                    views.setImageViewResource(R.id.ForecastIcon2, 2130837562 + cc.getForecastDay(1).getDayForecast().getIcon());
                    // Each slot pairs that day's converted high/low text, in the configured units,
                    // with its short weekday name.
                    views.setTextViewText(R.id.forecastHiLo1, cc.getForecastDay(0).convertedHighLowTemperatureString(dataConverter, context));
                    views.setTextViewText(R.id.forecastDay1, cc.getForecastDay(0).getDayofWeekShort());
                    views.setTextViewText(R.id.forecastHiLo2, cc.getForecastDay(1).convertedHighLowTemperatureString(dataConverter, context));
                    views.setTextViewText(R.id.forecastDay2, cc.getForecastDay(1).getDayofWeekShort());
                }
                // Clicking the gadget opens the main activity for this location.
                Intent intent = new Intent();
                
                ComponentName comp = new ComponentName("com.solveren.Weather", "com.solveren.Weather.activities.WeatherMainActivity");
                
                intent.setComponent(comp);
                intent.setAction("com.solverenOPEN_FROM_WIDGET");
                // The extra is packed in the same ';'-separated order as the other sizes:
                // identifier, location, latitude, longitude, widget id.
                intent.putExtra("twcLocExtra", cc.LocationIdentifier() + ";" + location+";"+cc.Latitude()+";"+cc.Longitude()+";"+gadgetId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The widget id as request code keeps one PendingIntent per widget, and
                // FLAG_UPDATE_CURRENT swaps in the newest extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, gadgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
                views.setOnClickPendingIntent(R.id.weather_gadget, pendingIntent);

            }
        }

        return views;
    }
}
