/*
 * Draws the wide widget for one location with its nickname, the current temperature and icon, and
 * today's and tomorrow's high/low and icons from the daily forecast. It also adds the alert badge,
 * a tap that opens the app and a refresh button. Like the medium widget, it looks the location up
 * in a fresh SavedLocations snapshot and sends nothing when the location is missing. The forecast
 * must hold at least two days, which are read as entries 0 and 1.
 */
package com.weather.Weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solveren.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;

import java.util.Locale;

public class WeatherWidgetProvider4x1 extends WeatherWidgetProvider {

	private static String TAG = "WeatherWidgetProvider2x2";

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			TwcLocation location, DataConverter.UnitType unit, CurrentConditions currentWeather, WeatherAlerts weatherAlertResult,
            DailyForecast dailyForecast) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.onebyfour);
		SavedLocationsSnapshot savedLocationsSnapshot = SavedLocations.get().createSnapshot();
		int pos = savedLocationsSnapshot.findFirstIndex(location);
		if (pos == -1) {
			Log.e(TAG, "no location");
		} else {
			String nickname = savedLocationsSnapshot.getOptions(pos).getNickname();
			// -2 marks the follow-me location
			if(pos == -2)
			{
				// The follow-me location replaces the nickname with its manufactured name.
				nickname = location.getManufacturedName();
				Log.i("TAG","follow me:"+nickname);
			}
			views.setViewVisibility(R.id.widget_loading, View.INVISIBLE);
			views.setViewVisibility(R.id.widget_subframe, View.VISIBLE);
			views.setTextViewText(R.id.widget_location, nickname);
			views.setTextViewText(R.id.now_temp, currentWeather.getTemperature().getFormattedAsString(unit, "-"));
			views.setImageViewResource(R.id.widget_condition_now, currentWeather.getWxIcon().getFormatted(44).getResourceId());
			DailyForecast.Field dayZero = dailyForecast.get(0);
			// Day zero gets the localized "today" string only when its date falls on the current
			// day, so a forecast whose first day has already passed shows that day's weekday name
			// in upper case in the default locale.
			String todayLabel = DateUtils.isToday(dayZero.getDate().getMillis()) ? context.getString(R.string.today) :  dayZero.getDate().getDayOfWeek().toUpperCase(Locale.getDefault());
			views.setTextViewText(R.id.today_label, todayLabel);
	        views.setTextViewText(R.id.today_hilo, dayZero.getHiLo(unit));
	        int iconId = dayZero.getCorrectPeriod().getIcon().getFormatted(44).getResourceId();
	        views.setImageViewResource(R.id.widget_condition_today, iconId);
			DailyForecast.Field dayOne = dailyForecast.get(1);
			// Tomorrow's slot always shows the upper-cased weekday and never a "tomorrow" label.
			views.setTextViewText(R.id.tomorrow_label, dayOne.getDate().getDayOfWeek().toUpperCase(Locale.getDefault()));
			views.setTextViewText(R.id.tomorrow_hilo, dayOne.getHiLo(unit));
	        iconId = dayOne.getCorrectPeriod().getIcon().getFormatted(44).getResourceId();
	        views.setImageViewResource(R.id.widget_condition_tomorrow, iconId);
			
			setSevereWeatherAlert(views, weatherAlertResult.size(), weatherAlertResult.getLowestSeverity());
			views.setOnClickPendingIntent(R.id.widget_main, getTapIntent(context, appWidgetId, location));
			views.setOnClickPendingIntent(R.id.refresh_icon, getRefreshIntent(context, location));
			// Pushed only from this branch, with both forecast days filled.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	
	}
	
	public static int getLayout() {
		return R.layout.onebyfour;
	}
}
