/*
 * Draws the medium widget for one location with its saved nickname, temperature, condition phrase,
 * feels-like text, condition icon and alert badge. A tap opens the app on that location, and a
 * refresh button is tied to that place. The nickname comes from a fresh SavedLocations snapshot,
 * and when the snapshot cannot find the location no update is sent, so the widget stays as it was.
 */
package com.weather.Weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solveren.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;

public class WeatherWidgetProvider2x2 extends WeatherWidgetProvider {

	private static String TAG = "WeatherWidgetProvider2x2";

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			TwcLocation location, DataConverter.UnitType unit, CurrentConditions currentWeather, WeatherAlerts weatherAlertResult) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.twobytwo);
		SavedLocationsSnapshot savedLocationsSnapshot = SavedLocations.get().createSnapshot();
		int pos = savedLocationsSnapshot.findFirstIndex(location);
		if (pos == -1) {
			Log.e(TAG, "no location");
		}else{
			String nickname = savedLocationsSnapshot.getOptions(pos).getNickname();
			// -2 marks the follow-me location
			if(pos == -2)
			{
				// The follow-me location shows its manufactured name in place of the nickname read
				// above.
				nickname = location.getManufacturedName();
				Log.i("TAG","follow me:"+nickname);
			}
			views.setViewVisibility(R.id.widget_loading, View.INVISIBLE);
			views.setViewVisibility(R.id.widget_subframe, View.VISIBLE);
			views.setTextViewText(R.id.widget_temperature, currentWeather.getTemperature().getFormattedAsString(unit, "-"));
			views.setTextViewText(R.id.widget_location, nickname);
			views.setTextViewText(R.id.widget_phrase, (CharSequence) currentWeather.getText().getFormatted("-"));
			Log.i(TAG,currentWeather.getText().getFormatted("-"));
			// The feels-like value is formatted with "" instead of the "-" passed for temperature
			// and phrase, then inserted into the localized feels_like string.
			views.setTextViewText(R.id.widget_feelslike, context.getString(R.string.feels_like, currentWeather.getFeelsLike().getFormattedAsString(unit, "")));
			views.setImageViewResource(R.id.widget_condition, currentWeather.getWxIcon().getFormatted(44).getResourceId());
			setSevereWeatherAlert(views, weatherAlertResult.size(), weatherAlertResult.getLowestSeverity());
			views.setOnClickPendingIntent(R.id.widget_main, getTapIntent(context, appWidgetId, location));
			// Each place's refresh icon has its own PendingIntent, as getRefreshIntent builds them.
			views.setOnClickPendingIntent(R.id.refresh_icon, getRefreshIntent(context, location));
			// Reached only when the location was found, so the widget is always pushed with every
			// view filled.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	
}
	
	public static int getLayout() {
		return R.layout.twobytwo;
	}
}
