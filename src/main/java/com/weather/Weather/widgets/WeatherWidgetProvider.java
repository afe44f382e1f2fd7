/*
 * Receives widget lifecycle callbacks and app broadcasts and hands each one to
 * WeatherWidgetService. Weather-data updates and a determined follow-me location refresh that
 * location's widgets. Unit and notification changes trigger a refresh keyed by the unit-change
 * action, and follow-me failures, deactivation or missing providers go through
 * updateFollowMeWidgets. Deleted widget ids are dropped from SavedLocations. The static helpers
 * build the PendingIntents, the alert icon and the follow-me status view that the subclasses below
 * reuse when drawing their RemoteViews.
 */
package com.weather.Weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solveren.Weather.R;
import com.weather.Weather.activity.SettingsActivity;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.dal.locations.FollowMeStatus;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.system.SystemUtils;
import com.weather.dal.weatherconnections.WeatherDataUpdateChange;

import java.util.EnumSet;

public class WeatherWidgetProvider extends AppWidgetProvider {

	private static String TAG = "WeatherWidgetProvider";
	/**
	 * Serves both as a broadcast action matched in onReceive and as the value passed to
	 * WeatherWidgetService.refresh for a full refresh, which notification changes reuse too.
	 */
	public static final String UNIT_CHANGE_INTENT = "com.weather.Weather.UNIT_CHANGE";
	/**
	 * The platform's location-providers-changed broadcast, sent when location providers are
	 * switched on or off.
	 */
	public static final String LOCATION_PROVIDER_INTENT = "android.location.PROVIDERS_CHANGED";

	public WeatherWidgetProvider() {
		// System Purpose: null constructor is required by android API
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(TAG, "in onDisabled");
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		Log.i(TAG, "in onEnabled");
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Each deleted id is unlinked from its saved location before the base class runs, and an
		// empty array changes nothing.
		SavedLocations savedLocations=SavedLocations.get();
		for (int appWidgetId : appWidgetIds) {			
			Log.i(TAG, "Deleting widget id: "+appWidgetId);
			savedLocations.removeWidget(appWidgetId);
		}

		super.onDeleted(context, appWidgetIds);
		Log.i(TAG, "in onDelete");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i(TAG, "in onUpdate");
		// Drawing is delegated to WeatherWidgetService with the ids the system asks to update.
		WeatherWidgetService.refresh(context, appWidgetIds);
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs first so that standard widget broadcasts still reach onUpdate,
		// onDeleted, onEnabled and onDisabled, and the app actions below are then matched by
		// string.
		super.onReceive(context, intent);

		String action = intent.getAction();
		
		if(FlagshipApplication.LOG_WIDGET) Log.d(TAG,"action is: "+action);
		
		if ("com.weather.Weather.WEATHER_DATA_UPDATE".equals(action)) {
			if(FlagshipApplication.LOG_WIDGET) Log.d(TAG,"received WEATHER_DATA_UPDATE");
			
			// The extra is cast and used without a null check, so this broadcast must carry a
			// WeatherDataUpdateChange whose location is set.
			WeatherDataUpdateChange change=(WeatherDataUpdateChange)intent.getSerializableExtra("com.weather.Weather.WEATHER_DATA_UPDATE_CHANGE");		
			TwcLocation location = change.getLocation();
			if(FlagshipApplication.LOG_WIDGET) Log.d(TAG,"received WEATHER_DATA_UPDATE for location: "+location.getName());
			WeatherWidgetService.refresh(context, location);
		}		
		else if ("com.weather.Weather.LOCATION_CHANGE".equals(action)) {
			LocationChange change = (LocationChange)intent.getSerializableExtra("com.weather.Weather.LOCATION_CHANGE_EXTRA");
			EnumSet<LocationChange.Flags> flags = change.getFlags();			
			if(FlagshipApplication.LOG_WIDGET) Log.d(TAG,"Received location change intent: " + flags);
		
			// Flags are checked in this order and only the first match is acted on, so a change
			// carrying both FOLLOW_ME_CHANGE and NOTIFICATION_CHANGE refreshes only the follow-me
			// location.
			if (flags.contains(LocationChange.Flags.FOLLOW_ME_ACTIVATED) ||
					flags.contains(LocationChange.Flags.FOLLOW_ME_CHANGE)){
				FollowMeStatus followMeStatus = change.getSnapshot().getFollowMeStatus();
				if (followMeStatus == null) {
					throw new IllegalStateException(TAG + ": followMeStatus should never be null here"); 
				}
				FollowMeStatus.State followMeState = followMeStatus.getState();
				
				if (FlagshipApplication.LOG_WIDGET) Log.d(TAG,"FollowMe state is: "+followMeState);
				// Any other follow-me state leaves the widgets as they are.
				if ( followMeState.equals(FollowMeStatus.State.LOCATION_DETERMINED)){
					TwcLocation location = followMeStatus.getLocation();
					WeatherWidgetService.refresh(context, location);			
				}
			} else if (flags.contains(LocationChange.Flags.NOTIFICATION_ITEM_REMOVED)) {
				TwcLocation location=change.getLocation();
				if(FlagshipApplication.LOG_WIDGET) Log.d(TAG,"About to remove notifications:"+location.getName());
				
				WeatherWidgetService.removeNotifications(location);
			} else if (flags.contains(LocationChange.Flags.FOLLOW_ME_ACTIVATION_FAILURE)){
				// Activation failure passes true and deactivation by the app passes false to the
				// same follow-me widget update.
				WeatherWidgetService.updateFollowMeWidgets(context, true);
			} else if (flags.contains(LocationChange.Flags.FOLLOW_ME_DEACTIVATED_BY_APP)){
				WeatherWidgetService.updateFollowMeWidgets(context, false);
			} else if (flags.contains(LocationChange.Flags.NOTIFICATION_CHANGE)){
				// A notification change is handled like a unit change and refreshes through the
				// same UNIT_CHANGE_INTENT path.
				WeatherWidgetService.refresh(context, UNIT_CHANGE_INTENT);
			}
		}
		else if (UNIT_CHANGE_INTENT.equals(action)){
			WeatherWidgetService.refresh(context, UNIT_CHANGE_INTENT);
		} else if (LOCATION_PROVIDER_INTENT.equals(action)){
			// Without an available provider or with follow me turned off, display the standby state.
			if (SystemUtils.lbsIsAvailable() && TwcPrefs.get().getBoolean(TwcPrefs.Keys.USE_LBS, false)){
				SavedLocations savedLocations = SavedLocations.get();
				SavedLocationsSnapshot savedLocationsSnapshot=savedLocations.createSnapshot();
				FollowMeStatus followMeStatus = savedLocationsSnapshot.getFollowMeStatus();
				// Unlike the LOCATION_CHANGE branch, a missing follow-me status is tolerated here
				// and just skips the refresh.
				if (followMeStatus != null) {
					FollowMeStatus.State followMeState = followMeStatus.getState();
					
					if (FlagshipApplication.LOG_WIDGET) Log.d(TAG,"FollowMe state is: "+followMeState);
					if ( followMeState.equals(FollowMeStatus.State.LOCATION_DETERMINED)){
						TwcLocation location = followMeStatus.getLocation();
						Log.v(TAG,"About to refresh:"+location.getName());
						WeatherWidgetService.refresh(context, location);			
					}
				}
			} else {
				WeatherWidgetService.updateFollowMeWidgets(context, false);
			}
		}
	}

	/**
	 * One PendingIntent per place: the place's hash is the request code, and FLAG_UPDATE_CURRENT
	 * keeps its extras current.
	 */
	protected static PendingIntent getRefreshIntent(Context context, TwcLocation location) {
		Intent intent=new Intent(context, WeatherWidgetService.class);
		intent.setAction("com.solveren.Weather.REFRESH_FROM_WIDGET");
		intent.putExtra("com.weather.Weather.LOCATION_EXTRA", location);
		// Widgets showing the same place therefore share one PendingIntent.
		PendingIntent pendingIntent=PendingIntent.getService(context, location.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Opens WeatherController on the widget's location, and using appWidgetId as the request code
	 * keeps one PendingIntent per widget, whose extra FLAG_UPDATE_CURRENT replaces with the latest
	 * location. CLEAR_TOP reuses an existing WeatherController by dropping the activities above
	 * it.
	 */
	public static PendingIntent getTapIntent(Context context, int appWidgetId, TwcLocation location) {
		Intent intent=new Intent(context, WeatherController.class);
		intent.setAction("com.weather.Weather.OPEN_FROM_WIDGET");
		intent.putExtra("com.weather.Weather.LOCATION_EXTRA", location);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Hides the alert icon when there are no alerts and otherwise colours it by lowestSeverity:
	 * for example, 2 alerts with lowest severity 1 show the red icon, while severity 2 shows
	 * orange and 3 yellow.
	 */
	protected static void setSevereWeatherAlert(RemoteViews views, int numAlerts, int lowestSeverity) {
		if (numAlerts == 0) {
			views.setViewVisibility(R.id.alert, View.GONE);
		} else {
			switch (lowestSeverity) {
				case 1:
					views.setImageViewResource(R.id.alert, R.drawable.alert_red);
					break;
				case 2:
					views.setImageViewResource(R.id.alert, R.drawable.alert_orange);
					break;
				case 3:
					views.setImageViewResource(R.id.alert, R.drawable.alert_yellow);
					break;
				default:
					// Unexpected severity, fall back to the mildest alert icon.
					views.setImageViewResource(R.id.alert, R.drawable.alert_yellow);
					break;
			} 
			views.setViewVisibility(R.id.alert, View.VISIBLE);
		}
	}
	
	/**
	 * Replaces the widget content with a status message: the subframe is hidden but keeps its
	 * space, the loading text shows status (or the short location string on the onebyone layout),
	 * and a tap fires the given pendingIntent.
	 */
	public static void updateFollowMeStatus(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String status, PendingIntent pendingIntent, int layoutId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		views.setTextViewText(R.id.widget_loading, (layoutId == R.layout.onebyone ? context.getString(R.string.lbs_short) : status));
		views.setViewVisibility(R.id.widget_loading, View.VISIBLE);
		views.setViewVisibility(R.id.widget_subframe, View.INVISIBLE);
		views.setOnClickPendingIntent(R.id.widget_main, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Opens the system location-source settings, and although request code 0 and no flags are
	 * shared with the helpers below, their differing intents keep each PendingIntent distinct.
	 */
	protected static PendingIntent getLocationIntent(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		return pendingIntent;
	}
	
	protected static PendingIntent getWeatherSettingsIntent(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		return pendingIntent;
	}
	
	public static PendingIntent getAppIntent(Context context) {
		Intent intent = new Intent(context, WeatherController.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		return pendingIntent;
	}

}
