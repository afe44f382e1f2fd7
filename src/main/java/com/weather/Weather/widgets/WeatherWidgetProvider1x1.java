/*
 * Draws the smallest widget for one location: its temperature, the condition icon from
 * getFormatted(44), a dry or wet background chosen by that icon, the shared alert badge, and a tap
 * that opens the app on that location. It hides the loading text and shows the content frame, and
 * unlike the larger variants it shows no name and no refresh button.
 */
package com.weather.Weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.solveren.Weather.R;
import com.weather.Weather.fields.WxIconItem;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.locations.TwcLocation;

public class WeatherWidgetProvider1x1 extends WeatherWidgetProvider {

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			TwcLocation location, DataConverter.UnitType unit, CurrentConditions currentWeather, WeatherAlerts weatherAlertResult) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.onebyone);
		views.setViewVisibility(R.id.widget_loading, View.INVISIBLE);
		views.setViewVisibility(R.id.widget_subframe, View.VISIBLE);
		views.setTextViewText(R.id.widget_temperature, currentWeather.getTemperature().getFormattedAsString(unit, "-"));
		WxIconItem wxIconItem = currentWeather.getWxIcon().getFormatted(44);
		views.setImageViewResource(R.id.widget_condition, wxIconItem.getResourceId());
		// The background follows the icon, so isDry picks the dry shape and anything else the wet
		// one.
		if (wxIconItem.isDry()) {
			views.setInt(R.id.widget_main, "setBackgroundResource", R.drawable.onebyone_shape_dry);
		} else {
			views.setInt(R.id.widget_main, "setBackgroundResource", R.drawable.onebyone_shape_wet);
		}
		setSevereWeatherAlert(views, weatherAlertResult.size(), weatherAlertResult.getLowestSeverity());
		views.setOnClickPendingIntent(R.id.widget_main, getTapIntent(context, appWidgetId, location));
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
}
	
	/**
	 * Returns the layout that updateFollowMeStatus matches in order to show the short location
	 * text.
	 */
	public static int getLayout() {
		return R.layout.onebyone;
	}
}
