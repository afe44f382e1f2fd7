/*
 * Builds RemoteViews for the 2x2 widget layout, which adds the location name, condition text,
 * feels-like temperature and wind to the 1x1 content. Its flow matches the other sizes: an error
 * branch shows only the message, and a normal branch picks location and units from saved
 * configuration, fills the views and attaches a click intent for the main activity. Location and
 * condition strings pass through ellispize, which cuts them and appends "..." to fit a width read
 * from dimension resources.
 */
package com.solveren.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solveren.Weather.R;
import com.solveren.Weather.activities.gadget.WeatherGadgetConfigurePreferences;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.utils.DataConverter;

public class WeatherGadgetProvider2x2 extends WeatherGadgetProvider {
    private static final String TAG = "WeatherGadgetProvider2x2";

    public static RemoteViews buildUpdate(
            Context context, 
            int gadgetId, 
            twcCurrentConditions cc,
            boolean viewError, 
            String errorString) {
        RemoteViews views = null;

        Log.d(TAG, "updateGadget gadgetId="+gadgetId);
        // In the error case, the condition slot carries the message, and location, temperature,
        // icon and alert are hidden.
        if ( viewError ) {
            try {
                // Build an update that holds only the top string. 
                views = new RemoteViews(context.getPackageName(), R.layout.gadget_provider2x2);

                views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_condition, View.VISIBLE);
                views.setTextViewText(R.id.gadget_condition, errorString);
                views.setViewVisibility(R.id.gadget_location, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_temp, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_icon, View.INVISIBLE);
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
                // An empty saved display name falls back to the conditions object's location name.
                if ( location.length() == 0 )
                    location = cc.LocationName();
                dataConverter = new DataConverter(WeatherGadgetConfigurePreferences.getGadgetUnits(context, gadgetId));
            }
            // With no location name, null is returned and no click intent is attached.
            if ( location != null ) {
                String conditions = cc.Conditions();
                String temp = cc.convertedTemperatureString(dataConverter, context);
                int icon = cc.Icon();

                int alertCount = cc.getSevereWeatherAlertCount();

                views = new RemoteViews(context.getPackageName(), R.layout.gadget_provider2x2);
                if ( alertCount > 0 )
                    views.setViewVisibility(R.id.gadget_severe_alert, View.VISIBLE);
                else
                    views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
                views.setViewVisibility(R.id.gadget_location, View.VISIBLE);
                views.setViewVisibility(R.id.gadget_temp, View.VISIBLE);
                views.setViewVisibility(R.id.gadget_icon, View.VISIBLE);

                // Location and condition are both cut against the same title-width and
                // condition-font-size resources, which getDimension returns in pixels.
                views.setTextViewText(R.id.gadget_location, ellispize(location, context.getResources().getDimension(R.dimen.gadget_title_width), context.getResources().getDimension(R.dimen.gadget_cond_font) ));
                views.setTextViewText(R.id.gadget_temp, temp);
                views.setTextViewText(R.id.gadget_condition, ellispize(conditions, context.getResources().getDimension(R.dimen.gadget_title_width), context.getResources().getDimension(R.dimen.gadget_cond_font)));
                // The icon code is offset by the same constant as in the other layouts, and the
                // sum is used as the image resource id.
                icon += 2130837562;
                views.setImageViewResource(R.id.gadget_icon, icon);
                // Feels-like and wind use the same converter as the temperature, so all three
                // follow the configured units. The wind text is the direction, a space, then the
                // converted speed.
                views.setTextViewText(R.id.feels_like, cc.convertedFlikString(dataConverter, context));
                views.setTextViewText(R.id.wind, cc.WindDirection()+" "+cc.convertedWindSpeedString(dataConverter, context));

                // Clicking the gadget opens the main activity for this location.
                Intent intent = new Intent();
                
                ComponentName comp = new ComponentName("com.solveren.Weather", "com.solveren.Weather.activities.WeatherMainActivity");
                intent.setComponent(comp);
                intent.setAction("com.solverenOPEN_FROM_WIDGET");
                intent.putExtra("twcLocExtra", cc.LocationIdentifier() + ";" + location+";"+cc.Latitude()+";"+cc.Longitude()+";"+gadgetId);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The widget id is the request code, so each widget keeps its own click intent,
                // and FLAG_UPDATE_CURRENT refreshes its location extra on every rebuild.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, gadgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
                views.setOnClickPendingIntent(R.id.weather_gadget, pendingIntent);

            }
        }
        return views;
    }

    /**
     * Returns inString unchanged when it measures within widgetWidth. Otherwise it returns the
     * longest prefix that fits alongside "...", with surrounding spaces trimmed from the prefix.
     */
    private static String ellispize(String inString, float widgetWidth, float textSize) {
        String outString = inString;
        // Create a new paint object, measure the string, if over the
        // widgetWidth pixels, we know we truncate.
        Paint mPaint = new Paint();
        // This first measurement uses the Paint's default text size and typeface rather than
        // textSize. It only decides whether to cut; the cut point is measured again below with the
        // given size and a bold face.
        float desiredWidth = mPaint.measureText(inString);
        if ( desiredWidth > widgetWidth ) {
            // We need to truncagte.. by how much?
            // Make sure we set the right paint attributes.
            String ellipses = "...";
            mPaint.setTextSize(textSize);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float ellipsesWidth = mPaint.measureText(ellipses);
            // How many characters can we accomodate in the desiredWidth
            int fittedChars = mPaint.breakText(inString, true, widgetWidth-ellipsesWidth, null);
            // If the whole string fits at the given size and bold face, no ellipsis is added,
            // although surrounding spaces are still trimmed.
            if ( fittedChars == inString.length() )
                ellipses = "";
            outString = inString.substring(0, fittedChars).trim()+ellipses;
        }

        return outString;
    }
}
