/*
 * Builds the RemoteViews for the smallest widget layout, showing either an error message or the
 * current temperature, weather icon and severe-alert marker. Location text and units come from the
 * widget's saved configuration when it has one, otherwise from the conditions object with the "E"
 * units code. In the normal case it also attaches a click intent that opens the main activity with
 * the location packed into one string extra. The caller receives null when building the error
 * layout throws, or when no location name is found.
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

public class WeatherGadgetProvider1x1 extends WeatherGadgetProvider {
    private static final String TAG = "WeatherGadgetProvider1x1";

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
                views = new RemoteViews(context.getPackageName(), R.layout.gadget_provider1x1);
                views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_condition, View.VISIBLE);
                views.setTextViewText(R.id.gadget_condition, errorString);
                views.setViewVisibility(R.id.gadget_icon, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_temp, View.INVISIBLE);
            }
            catch ( Exception e ) {
                Log.d(TAG, e.toString() );
                // Any exception while building the error layout yields null rather than partly
                // filled views.
                views = null;
            }
        } else {
            String location = null;
            DataConverter dataConverter = null;
            // Unconfigured widgets follow the conditions object's own location. Configured ones
            // fall back to it when the saved display name is empty, so a saved name of "" still
            // shows cc.LocationName().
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
            // With no location name, neither views nor a click intent are made, and null is
            // returned.
            if ( location != null ) {
                String temp = cc.convertedTemperatureString(dataConverter, context);
                int icon = cc.Icon();

                int alertCount = cc.getSevereWeatherAlertCount();

                views = new RemoteViews(context.getPackageName(), R.layout.gadget_provider1x1);
                if ( alertCount > 0 )
                    views.setViewVisibility(R.id.gadget_severe_alert, View.VISIBLE);
                else
                    views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);

                // Mirrors the error branch in reverse: the condition text slot is hidden, and the
                // icon and temperature are shown.
                views.setViewVisibility(R.id.gadget_condition, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_icon, View.VISIBLE);
                views.setViewVisibility(R.id.gadget_temp, View.VISIBLE);

                views.setTextViewText(R.id.gadget_temp, temp);
                // The condition's icon code is offset by a fixed constant, and the sum is used
                // directly as the image resource id; for example, icon code 5 gives 2130837567.
                icon += 2130837562;
                views.setImageViewResource(R.id.gadget_icon, icon);

                // Clicking the gadget opens the main activity for this location.
                Intent intent = new Intent();
                
                ComponentName comp = new ComponentName("com.solveren.Weather", "com.solveren.Weather.activities.WeatherMainActivity");
                
                intent.setComponent(comp);
                intent.setAction("com.solverenOPEN_FROM_WIDGET");
                // Fields are joined with ';' in the order identifier, location, latitude,
                // longitude, widget id, so whatever reads twcLocExtra must split them in that
                // order.
                intent.putExtra("twcLocExtra", cc.LocationIdentifier() + ";" + location+";"+cc.Latitude()+";"+cc.Longitude()+";"+gadgetId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Using the widget id as the request code keeps a separate PendingIntent for each
                // widget. FLAG_UPDATE_CURRENT replaces its extras on each rebuild, so a click
                // carries the latest location.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, gadgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
                views.setOnClickPendingIntent(R.id.weather_gadget, pendingIntent);

            }
        }
        return views;
    }
}
