/*
 * Base widget provider for the size-specific providers. It logs update requests, and on enable,
 * delete or refresh it starts WeatherService with an action string saying what changed. Deletion
 * also removes each deleted widget's stored configuration before the service is started. onUpdate
 * only logs the ids and pushes no views; the views come from the subclasses' static buildUpdate
 * methods.
 */
package com.solveren.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solveren.Weather.activities.gadget.WeatherGadgetConfigurePreferences;

public abstract class WeatherGadgetProvider extends AppWidgetProvider {
    private static final String TAG = "WeatherGadgetProvider";

    @Override
    public void onUpdate( Context context, AppWidgetManager gadgetManager, int[] gadgetIds ) {
        Log.d(TAG, "onUpdate");
        for ( int gadgetId : gadgetIds ) {
            Log.d(TAG, "onUpdate:"+gadgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // For a delete broadcast that carries a single widget id in its extras, the id is wrapped
        // in a one-element array so the same onDeleted path handles it. Broadcasts without that
        // extra are ignored here.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) ) {
                int[] appWidgetId = {extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)};
                onDeleted(context, appWidgetId);
            }
        } 
    }

    @Override
    public void onDeleted(Context context,
            int[] appWidgetIds) {
        Log.d("GADGET", "onDELETE");
        for ( int appWidgetId : appWidgetIds ) {
            Log.d(TAG, "onDelete:"+appWidgetId);
            WeatherGadgetConfigurePreferences.deleteGadgetPref(context, appWidgetId);
        }
        // One service start is sent per call, not per id, after the preferences for every id in
        // the batch have been removed.
        Intent intentService = new Intent(context, WeatherService.class);
        intentService.setAction("com.solveren.Weather_SERVICE_WIDGET_DELETE");
        context.startService(intentService);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("GADGET", "onEnabled");

        Intent intentService = new Intent(context, WeatherService.class);
        intentService.setAction("com.solveren.Weather_SERVICE_WIDGET");
        context.startService(intentService);

    }

    /**
     * Uses the configuration screen itself as the Context for the service start, and sends the
     * same action as onEnabled.
     */
    public static void refreshGadget(WeatherGadgetConfigurePreferences weatherGadgetConfigurePreferences, int gadgetId, boolean lbs) {
        // Ask the service to refresh all gadgets.
        Intent intentService = new Intent(weatherGadgetConfigurePreferences, WeatherService.class);
        intentService.setAction("com.solveren.Weather_SERVICE_WIDGET");
        weatherGadgetConfigurePreferences.startService(intentService);

    }

}
