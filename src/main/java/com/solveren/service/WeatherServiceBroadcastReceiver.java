/*
 * Routes broadcasts to WeatherService. Screen on and off switch it between active and inactive,
 * three data-request actions are forwarded unchanged through doAction, and location updates hand
 * their Location extra to the service. Any other action is ignored. The time of the last accepted
 * location update is kept in a static field, which is used for logging the interval between
 * updates.
 */
package com.solveren.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

public class WeatherServiceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ( action.equals(Intent.ACTION_SCREEN_ON) ) {
            WeatherService.sendGoActive(context);
        } else if ( action.equals(Intent.ACTION_SCREEN_OFF) ) {
            WeatherService.sendGoInactive(context);

        } else if ( action.equals("com.solveren.Weather_SERVICE_GETDATA") ) {
            WeatherService.doAction(context, action);
        } else if ( action.equals("com.solveren.Weather_SERVICE_DAILY_UPDATE") ) {
            WeatherService.doAction(context, action);
        } else if ( action.equals("com.solveren.Weather_SERVICE_GETDATA_ACTIVE") ) {
            WeatherService.doAction(context, action);
        } else if ( action.equals("com.solverenLBS_UPDATE") ) {
            Log.d("WeatherActiveStateBroadcastReceiver","LBS_UPDATE");
            Bundle b = intent.getExtras();
            
            // Dump keys!
            Iterator<String> i = b.keySet().iterator();
            while ( i.hasNext() ) {
                Log.d("LBSKEYS", i.next());
            }
            
            long now = System.currentTimeMillis();
            // Logs whether a location was present and the milliseconds since the previous accepted
            // one. Before the first update the stored time is 0, so the full current time is
            // logged.
            Log.d("WeatherActiveStateBroadcastReceiver",new StringBuilder().append(b.containsKey("location")).append(",").append(new Long(now-lastLBSUpdate).toString()).toString());
            if (b.containsKey("location") ) {
                lastLBSUpdate = now;
                WeatherService.sendLocationUpdate(context, (Location)b.get("location"));
            }


        }
    }

    /**
     * Static, so the value is shared across receiver instances. It stays 0 until the first
     * broadcast with a location arrives.
     */
    private static long lastLBSUpdate = 0;
}
