/*
 * Keeps home-screen weather widgets and status-bar notifications in step with fetched weather for
 * saved locations and the follow-me location. The static refresh helpers start this service with
 * an action intent, and onStartCommand sends each action to doRefresh, once per location.
 * doRefresh decides whether a fetch is needed, cancels notifications whose options are off, loads
 * the alert history, and requests current conditions, alerts and daily forecast. The shared
 * receiver then passes a good response to updateWidgetsForLocation, which posts the ongoing
 * temperature and severe alert notifications and redraws each widget through its provider class,
 * and an error response to updateWidgetsWithNoData. The set of already shown alert ids is shared
 * state, read from and written to a private file on background threads under ioLock.
 */
package com.weather.Weather.widgets;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solveren.Weather.R;
import com.google.common.collect.Sets;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.fields.Temperature;
import com.weather.Weather.fields.WxIconItem;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.locations.FollowMeStatus;
import com.weather.dal.locations.LocationItemOptions;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.SevereNotification;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.system.SystemUtils;
import com.weather.dal.util.ExceptionUtil;
import com.weather.dal.weatherconnections.Refresh;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A started service only: onBind returns null, so all work arrives through onStartCommand intents
 * and the receiver's onFinished callback.
 */
public final class WeatherWidgetService extends Service {

    private static final String TAG = "WeatherWidgetService";
    /**
     * The three weather types every data request asks for; updateWidgetsForLocation later reads
     * each of them back from the response by the same keys.
     */
    private static final Set<WeatherType> weatherSet = EnumSet.of(WeatherType.CurrentConditions, WeatherType.WeatherAlerts, WeatherType.DailyForecast);
    /**
     * One receiver instance is shared by every request this service makes, so all responses funnel
     * through its synchronized onFinished.
     */
    private final ForecastComboWeatherReceiver comboWeatherReceiver = new ForecastComboWeatherReceiver(weatherSet);

    /**
     * Action strings are matched with equals in onStartCommand, so senders must use these
     * constants exactly.
     */
    public static final String WIDGET_ACTION_REFRESH = "com.weather.Weather.WIDGET_REFRESH";
    public static final String WIDGET_ACTION_DELETE = "com.weather.Weather.WIDGET_DELETE";
    public static final String LOCATION_EXTRA = "com.weather.Weather.LOCATION_EXTRA";
    public static final String REFRESH_FROM_WIDGET = "com.solveren.Weather.REFRESH_FROM_WIDGET";
    public static final String OPEN_FROM_WIDGET = "com.weather.Weather.OPEN_FROM_WIDGET";
    public static final String UNIT_CHANGE_INTENT = "com.weather.Weather.UNIT_CHANGE";
    public static final String OPEN_FROM_ONGOING_NOTIF = "com.weather.Weather.OPEN_FROM_ONGOING_NOTIF";
    public static final String OPEN_FROM_SEVERE_NOTIF = "com.weather.Weather.OPEN_FROM_SEVERE_NOTIF";
    /**
     * Offset added to a location's ongoing notification id to get its severe alert notification
     * id, so each location owns a pair of ids.
     */
    private static final int NOTIFICATION_CONSTANT = 39;
    /**
     * 140 - 39 = 101 is the ongoing notification id for a follow-me-only location, and 101 + 39 =
     * 140 is its severe alert id.
     */
    private static final int FOLLOW_ME_NOTIFICATION_ID = 140 - NOTIFICATION_CONSTANT;
    /**
     * Private app file holding the serialized alreadyDisplayedAlerts set between service runs.
     */
    private static final String ALERTS_DATA_SERIALIZED_FILE = "DisplayedAlertsData.ser";
    /**
     * Start id of the latest onStartCommand; updateWidgetsForLocation passes it to stopSelf, which
     * stops the service only if no newer start has arrived since.
     */
    private int newStartId;
    /**
     * Guards both the background read and the background write of the alerts file, so a save never
     * overlaps the first load.
     */
    private final Object ioLock = new Object();

    /**
     * Text ids of alerts already posted as severe notifications; it stays null until the
     * background load in doRefresh finishes, and showSevereAlertNotification does nothing while it
     * is null.
     */
    private AlertsLinkedHashSet alreadyDisplayedAlerts = null;

    /**
     * A null intent is ignored, and an action that matches none of the four constants falls
     * through with no effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (FlagshipApplication.LOG_WIDGET) {
            Log.d(TAG, "WGS.onStartCommand start with startId: " + startId);
        }

        // Recorded before any work so that the stopSelf call after a successful update refers to
        // this start.
        newStartId = startId;

        if (intent != null) {

            final String action = intent.getAction();
            final TwcLocation twcLocation = (TwcLocation) intent.getSerializableExtra(LOCATION_EXTRA);

            // Delete only logs; removing widget data is not done here.
            if (action.equals(WIDGET_ACTION_DELETE)) {
                Log.i(TAG, "WWS.Deleting widget");
            } else if (action.equals(WIDGET_ACTION_REFRESH)) {
                if (FlagshipApplication.LOG_WIDGET) {
                    Log.d(TAG, "WWS.In action refresh");
                }
                doRefresh(twcLocation);
            } else if (action.equals(UNIT_CHANGE_INTENT)) {
                // A unit change must redraw everything, so the follow-me location (if any) and
                // then every saved location are each refreshed through doRefresh.
                final SavedLocationsSnapshot locationsSnapShot = SavedLocations.get().createSnapshot();
                final FollowMeStatus followMeStatus = locationsSnapShot.getFollowMeStatus();
                if (followMeStatus != null) {
                    doRefresh(followMeStatus.getLocation());
                }

                final List<TwcLocation> nonFollowMeLocations = locationsSnapShot.getAllLocations();
                for (TwcLocation loc : nonFollowMeLocations) {
                    doRefresh(loc);
                }
            } else if (action.equals(REFRESH_FROM_WIDGET)) {
                // The toast is shown at once, before any data arrives; the refresh itself is
                // handed to Refresh rather than to doRefresh.
                Toast.makeText(FlagshipApplication.getRootContext(), R.string.widget_refreshing, Toast.LENGTH_SHORT).show();
                Refresh.get().refreshLocation(twcLocation);
            }

        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The intent names this service and carries the refresh action and the location.
     */
    public static void refresh(final Context context, final TwcLocation twcLocation) {
        Log.d(TAG, "refresh from onReceive");
        final Intent serviceIntent = new Intent(context, WeatherWidgetService.class);
        serviceIntent.setAction(WIDGET_ACTION_REFRESH);
        serviceIntent.putExtra(LOCATION_EXTRA, twcLocation);
        context.startService(serviceIntent);
    }

    /**
     * Maps each widget id to its saved location and starts the service once per widget, so two
     * widgets on one location trigger two refreshes; a widget with no saved location sends a null
     * location, which doRefresh logs and drops.
     */
    public static void refresh(final Context context, int[] appWidgetIds) {
        if (FlagshipApplication.LOG_WIDGET) { Log.d(TAG, "refresh from onUpdate"); }
        final SavedLocationsSnapshot savedLocations = SavedLocations.get().createSnapshot();
        for (final int appWidgetId : appWidgetIds) {
            final TwcLocation twcLocation = savedLocations.getLocationByWidgetId(appWidgetId);
            if (FlagshipApplication.LOG_WIDGET) {
                Log.i(TAG, "widgetId: " + appWidgetId + " location: " + twcLocation);
            }
            refresh(context, twcLocation);
        }
    }

    /**
     * Sends a bare action with no location extra, as used for UNIT_CHANGE_INTENT, which collects
     * its own locations from a snapshot.
     */
    public static void refresh(final Context context, final String action) {
        Log.d(TAG, "refresh with action: " + action);
        final Intent serviceIntent = new Intent(context, WeatherWidgetService.class);
        serviceIntent.setAction(action);
        context.startService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Synchronized on the service, so refreshes from a unit change loop run one at a time; it only
     * requests data when a notification option is on or a real widget is attached.
     */
    private synchronized void doRefresh(final TwcLocation twcLocation) {

        // A snapshot gives a consistent view of saved locations for all the checks below.
        final SavedLocationsSnapshot savedLocations = SavedLocations.get().createSnapshot();

        if (twcLocation == null) {
            Log.w(TAG, "Got null location!! This should not happen. Investigate");
            return;
        }
        
        if (!savedLocations.exists(twcLocation)) { // widgets may only reference saved locations
            Log.i(TAG, "returning  because location does not exist yet");
            return;
        }
        
        // Stays false unless some later check finds a notification option or a real widget that
        // needs fresh data.
        boolean performDataCall = false;
        final Set<Integer> appWidgetIds = getRelevantWidgetIds(twcLocation, savedLocations);
        if (FlagshipApplication.LOG_WIDGET) {
            Log.d(TAG, "location: " + twcLocation.getName() + " widget ids: " + appWidgetIds.toString());
        }

        // For the follow-me location, its own options decide both the data call and which of its
        // two notifications (ids 101 and 140) get cancelled.
        final boolean isFollowMe = savedLocations.isFollowMeLocation(twcLocation);
        if (isFollowMe) {
           if (FlagshipApplication.LOG_WIDGET) { Log.d(TAG, "follow me"); }
           final FollowMeStatus followMeStatus = savedLocations.getFollowMeStatus();
           if (followMeStatus != null) {
                LocationItemOptions options = followMeStatus.getOptions();
                if (options.hasTemperatureNotification() || options.getSevereNotification() != null) {
                    if (FlagshipApplication.LOG_WIDGET) { Log.d(TAG, "show temperature for follow me"); }
                    performDataCall = true;
                }
                if (!options.hasTemperatureNotification()) {
                    removeNotification(FOLLOW_ME_NOTIFICATION_ID);
                }
                if (options.getSevereNotification() == null) {
                    removeNotification(FOLLOW_ME_NOTIFICATION_ID + NOTIFICATION_CONSTANT);
                }
            }

        } else {
            if (FlagshipApplication.LOG_WIDGET) { Log.d(TAG, "Not a follow me"); }
        }

        // findUserIndex returns -1 when the location is not in the user's saved list; otherwise
        // that entry's options are applied the same way, using the key hash as the ongoing id and
        // hash + 39 as the severe id.
        final int userIndex = savedLocations.findUserIndex(twcLocation);
        if (userIndex != -1) {
            final LocationItemOptions options = savedLocations.getOptions(userIndex);
            if (options.hasTemperatureNotification() || options.getSevereNotification() != null) {
                performDataCall = true;
            }
            if (!options.hasTemperatureNotification()) {
                removeNotification(twcLocation.getKey().hashCode());
            }
            if (options.getSevereNotification() == null) {
                removeNotification(twcLocation.getKey().hashCode() + NOTIFICATION_CONSTANT);
            }
        }

        // a set holding only -1 means no real widget is attached to this location
        if (!appWidgetIds.contains(-1) || appWidgetIds.size() != 1) {
            // Any id other than -1, or more than one id, means at least one real widget needs
            // data; for example {-1, 7} or {7} both trigger the call, while {-1} alone does not.
            performDataCall = true;
        } else {
            if (FlagshipApplication.LOG_WIDGET) { Log.d(TAG, "Not a widget"); }
        }

        // The alert history load is started on its own thread before the request, so in most cases
        // the set is ready by the time a response reaches showSevereAlertNotification.
        if (performDataCall) {
            if (FlagshipApplication.LOG_WIDGET) {
                Log.d(TAG, "About to make data calls");
            }

            // Load the already displayed alerts from file if they
            // haven't been loaded yet
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The null check is inside the lock so a second refresh cannot load the file
                    // twice; once loaded, the set is kept for the life of the service.
                    synchronized (ioLock) {
                        if (alreadyDisplayedAlerts == null) {
                            try {
                                ObjectInputStream inputStream = new ObjectInputStream(
                                        openFileInput(ALERTS_DATA_SERIALIZED_FILE));
                                Log.i(TAG, "reading from file");
                                alreadyDisplayedAlerts = (AlertsLinkedHashSet) inputStream
                                        .readObject();
                                Log.i(TAG, "alreadyDisplayedAlerts values: "
                                        + String.valueOf(alreadyDisplayedAlerts));
                                inputStream.close();
                            } catch (FileNotFoundException e) {
                                // We are initializing alreadyDisplayedAlerts
                                // for the first time
                                Log.i(TAG,
                                        "possibly initializing alreadyDisplayedAlerts for the first time");
                                // A missing file is the normal first-run case and yields an empty
                                // history.
                                alreadyDisplayedAlerts = new AlertsLinkedHashSet();
                            } catch (Exception e) {
                                // Any other read or cast failure also falls back to an empty
                                // history, so alerts already shown may be notified again.
                                alreadyDisplayedAlerts = new AlertsLinkedHashSet();
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
            // The location is passed twice; onFinished reads the response's user data back as a
            // TwcLocation.
            new ComboWeatherConnection(comboWeatherReceiver).request(twcLocation,twcLocation, false);
        }
    }

    /**
     * Runs on a successful response: it works out which notifications apply, posts them, redraws
     * each real widget, then stops the service for the latest start id.
     */
    public void updateWidgetsForLocation(TwcLocation twcLocation, ComboWeatherResponse comboWeatherResponse) {

        // The location may have been removed between request and response, in which case nothing
        // is updated and stopSelf is not reached.
        final SavedLocationsSnapshot savedLocations = SavedLocations.get().createSnapshot();
        if (!savedLocations.exists(twcLocation)) { // widgets may only reference saved locations
            return;
        }

        final Set<Integer> appWidgetIds = getRelevantWidgetIds(twcLocation, savedLocations);
        if (FlagshipApplication.LOG_WIDGET) {
            Log.d(TAG, "location: " + twcLocation.getName() + "widget ids: " + appWidgetIds.toString());
        }

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(FlagshipApplication.getRootContext());


        final CurrentConditions currentConditionsResult = (CurrentConditions) comboWeatherResponse.getResponse(WeatherType.CurrentConditions);
        final WeatherAlerts weatherAlertResult = (WeatherAlerts) comboWeatherResponse.getResponse(WeatherType.WeatherAlerts);
        final DailyForecast dailyForecastResult = (DailyForecast) comboWeatherResponse.getResponse(WeatherType.DailyForecast);
        final DataConverter.UnitType unitType = DataConverter.getCurrentUnitType(FlagshipApplication.getRootContext());

        if (FlagshipApplication.LOG_WIDGET) {
            Log.d(TAG, "unit type is: " + unitType);
        }

        SevereNotification severeNotification = null;
        boolean isFollowMeLocation = false;
        boolean isFollowMeLocationOnly = false;
        boolean doTemperatureNotification = false;
        boolean doSevereNotification = false;

        // -1 means the location is not in the user's list; it may still be the follow-me location.
        final int userIndex = savedLocations.findUserIndex(twcLocation);

        if(savedLocations.isFollowMeLocation(twcLocation)){
            if (FlagshipApplication.LOG_WIDGET) {
                Log.d(TAG, "this is a follow me location");
            }
            isFollowMeLocation = true;
            // Follow-me only: notifications use the fixed follow-me ids 101 and 140 instead of the
            // key hash.
            if(userIndex == -1){
                if (FlagshipApplication.LOG_WIDGET) {
                    Log.d(TAG, "this is a follow me only location");
                }
                isFollowMeLocationOnly = true;
            } else {
                // When the follow-me location is also saved, notifications move to the saved
                // location's own ids, so both follow-me notifications (101 and 140) are cancelled
                // to avoid duplicates.
                removeNotifications(FOLLOW_ME_NOTIFICATION_ID);
            }
        }

        if (isFollowMeLocation) {
            final FollowMeStatus followMeStatus = savedLocations.getFollowMeStatus();
            if (followMeStatus != null) {
                LocationItemOptions options = followMeStatus.getOptions();
                severeNotification = options.getSevereNotification();
                if (options.hasTemperatureNotification()) {
                    doTemperatureNotification = true;
                }
                if (severeNotification != null) {
                    doSevereNotification = true;
                }
            }
        }

        // Applied after the follow-me options, so for a location that is both, the saved entry's
        // severe setting replaces the follow-me one, while either one can turn a flag on.
        if (userIndex != -1) {
            final LocationItemOptions options = savedLocations.getOptions(userIndex);
            severeNotification = options.getSevereNotification();
            if (options.hasTemperatureNotification()) {
                doTemperatureNotification = true;
            }
            if (severeNotification != null) {
                doSevereNotification = true;
            }
        }

        if (doTemperatureNotification) {
            onGoingNotification(twcLocation, unitType, currentConditionsResult, weatherAlertResult, isFollowMeLocationOnly);
        }

        if (doSevereNotification) { // severe priority set by user
            showSevereAlertNotification(twcLocation, severeNotification, weatherAlertResult, isFollowMeLocationOnly);
        }

        // -1 entries stand for no real widget and are skipped; every other id is redrawn with the
        // same three results.
        for (int appWidgetId : appWidgetIds) {
            if (FlagshipApplication.LOG_WIDGET) {
                Log.d(TAG, "AppWidgetId value is: " + appWidgetId);
            }
            if (appWidgetId != -1) {
                updateWidget(FlagshipApplication.getRootContext(), appWidgetManager, appWidgetId, twcLocation, unitType, currentConditionsResult, weatherAlertResult, dailyForecastResult);
                }
            }
        // Stops only if newStartId is still the latest start, so a newer pending refresh keeps the
        // service alive.
        stopSelf(newStartId);
    }

    /**
     * Chooses the provider by the widget's registered class name; only the 4x1 provider receives
     * the daily forecast, and an unknown or missing provider leaves the widget untouched.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, TwcLocation twcLocation, DataConverter.UnitType unitType, CurrentConditions currentConditions, WeatherAlerts weatherAlerts, DailyForecast dailyForecastResult){
        final String widgetProvider = getProviderName(appWidgetManager, appWidgetId);
        if (widgetProvider != null) {
            if (widgetProvider.equals(WeatherWidgetProvider1x1.class.getName())) {
                WeatherWidgetProvider1x1.updateWidget(context, appWidgetManager, appWidgetId, twcLocation, unitType, currentConditions, weatherAlerts);
            } else if (widgetProvider.equals(WeatherWidgetProvider2x2.class.getName())) {
                WeatherWidgetProvider2x2.updateWidget(context, appWidgetManager, appWidgetId, twcLocation, unitType, currentConditions, weatherAlerts);
            } else if (widgetProvider.equals(WeatherWidgetProvider4x1.class.getName())) {
                WeatherWidgetProvider4x1.updateWidget(context, appWidgetManager, appWidgetId, twcLocation, unitType, currentConditions, weatherAlerts, dailyForecastResult);
            }
        }
    }

    private static String getProviderName(AppWidgetManager appWidgetManager, int appWidgetId){
        final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        // getAppWidgetInfo returns null for an id that is not bound, which callers treat as no
        // provider.
        return (info == null? null: info.provider.getClassName());
    }

    // Includes both follow me location and saved locations
    public void onGoingNotification(TwcLocation twcLocation, DataConverter.UnitType unitType, CurrentConditions currentConditions, WeatherAlerts weatherAlerts, boolean isFMOLocation) {
        if (FlagshipApplication.LOG_WIDGET) {
            Log.d(TAG, "notifyloc : " + twcLocation.getName());
        }

        // The icon is formatted at size 44 and supplies both the dry or wet background and the
        // condition image.
        final WxIconItem tempWxIcon = currentConditions.getWxIcon().getFormatted(44);
        // Lower severity numbers are more serious; 1 is the severe level checked below and in the
        // background colours of the alert notification.
        final int lowestSeverity = weatherAlerts.getLowestSeverity();

        RemoteViews basicNotification;

        // If there is a severe alert
        if(weatherAlerts.size() > 0 && lowestSeverity ==1){
            basicNotification = new RemoteViews(getPackageName(), R.layout.notify_loc_with_severe);
            final List<String> headlineList = weatherAlerts.getHeadlineList();
            basicNotification.setTextViewText(R.id.notif_alert_text, headlineList.get(0));
            basicNotification.setInt(R.id.main_view, "setBackgroundResource", R.color.notif_severe);
        } else {

            // Without a severity-1 alert, the background follows the icon's dry flag and the alert
            // badge is set from the alert count and lowest severity.
            basicNotification = new RemoteViews(getPackageName(), R.layout.notify_loc_no_severe);

            if (tempWxIcon.isDry()) {
                basicNotification.setInt(R.id.main_view, "setBackgroundResource", R.color.day_dry);
            } else {
                basicNotification.setInt(R.id.main_view, "setBackgroundResource", R.color.day_wet);
            }

            WeatherWidgetProvider.setSevereWeatherAlert(
                    basicNotification, weatherAlerts.size(), weatherAlerts.getLowestSeverity());
        }

        final SavedLocationsSnapshot savedLocations = SavedLocations.get().createSnapshot();

        // findFirstIndex returns -1 when the location is in neither list; -2 marks the follow-me
        // entry, whose nickname is replaced with the manufactured name below.
        final int userIndex = savedLocations.findFirstIndex(twcLocation);
        if (userIndex == -1) {
            Log.e(TAG, "no location");
            return;
        }

        String nickname = savedLocations.getOptions(userIndex).getNickname();

        // -2 is the follow me index
        if (userIndex == -2) {
            nickname = twcLocation.getManufacturedName();      
            if (FlagshipApplication.LOG_WIDGET) { Log.d("TAG", "follow me:" + nickname); }
        }

        basicNotification.setTextViewText(R.id.notif_temp,
                                          currentConditions.getTemperature().getFormattedAsString(unitType, "-"));
        basicNotification.setTextViewText(R.id.notif_location, nickname);
        basicNotification.setTextViewText(R.id.notif_phrase,
                                          (CharSequence) currentConditions.getText().getFormatted("-"));
        basicNotification.setImageViewResource(R.id.notif_weather_condition, tempWxIcon.getResourceId());

        // Reposting with the same id replaces the previous notification, so each location keeps a
        // single ongoing notification.
        final int notificationID = isFMOLocation ? FOLLOW_ME_NOTIFICATION_ID : twcLocation.getKey().hashCode();
        // true selects the ongoing-notification action for the activity intent, and the
        // notification id doubles as the request code.
        final PendingIntent contentIntent = getNotificationIntent(FlagshipApplication.getRootContext(), notificationID, twcLocation, true);

        if (FlagshipApplication.LOG_WIDGET) {
            Log.d(TAG, "severityLevel is: " + lowestSeverity);
        }
        // The first temperature reading is used as is for ENGLISH units and converted with
        // toCelsius for any other unit type.
        final int currentTemp = currentConditions.getTemperature().get(0).intValue();

        int convertedTemp = currentTemp;

        if (unitType != DataConverter.UnitType.ENGLISH) { // metric needs conversion
            convertedTemp = Temperature.toCelsius(currentTemp);
        }

        // capping temperature range between [-50, 129]
        final int notifTempAsimetricDelta = Math.max(Math.min(convertedTemp, 129), -50) + 59;

        final Notification basicNotice = new Notification();
        // status bar icon is picked from consecutive temperature drawables
        basicNotice.icon = notifTempAsimetricDelta + 2130837960;
        // iconLevel carries the lowest alert severity for the status bar icon.
        basicNotice.iconLevel = lowestSeverity;
        basicNotice.when = System.currentTimeMillis();
        basicNotice.contentView = basicNotification;
        // NO_CLEAR together with ONGOING_EVENT keeps the temperature notification until
        // removeNotification cancels it by id.
        basicNotice.flags |= Notification.FLAG_NO_CLEAR;
        basicNotice.flags |= Notification.FLAG_ONGOING_EVENT;
        basicNotice.contentIntent = contentIntent;


        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(notificationID, basicNotice);
    }

    /**
     * Posts one severe alert notification listing up to three headlines not shown before, then
     * records every current alert id as shown and saves the set to file.
     */
    private void showSevereAlertNotification(TwcLocation twcLocation, SevereNotification severeNotification, WeatherAlerts weatherAlertResult, boolean isFMOLocation){
        final int alertLevel = severeNotification.getLevel();
        final boolean shouldVibrate = severeNotification.isVibrate();
        final String alertTone = severeNotification.getAudioAlert();

        // Returns early when the lowest alert severity does not reach the user's chosen level.
        if (!shouldShowAlerts(alertLevel, weatherAlertResult.getLowestSeverity())) {
            Log.i(TAG, "Not showing alert because alert level is: " + alertLevel + " lowestSeverity: " + weatherAlertResult.getLowestSeverity());
            return;
        }

        // The history is loaded asynchronously by doRefresh; until it is loaded no severe
        // notification is posted.
        if (alreadyDisplayedAlerts == null) {
            return;
        }

        boolean shouldShowNotification = false;
        // One unseen text id is enough to post; if every alert is already in the history, nothing
        // is posted and nothing is saved.
        for (int index = 0, size = weatherAlertResult.size(); index < size; index++) {
            if (!alreadyDisplayedAlerts.contains(weatherAlertResult.getTextId(index))) {
                Log.i(TAG, "Showing notifications because the following alert was not shown. Alert Text Id: " + weatherAlertResult.getTextId(index));
                shouldShowNotification = true;
                break;
            }
        }

        if (!shouldShowNotification) {
            Log.i(TAG, "Not showing notification because all alerts are already shown");
            return;
        }

        final List<Integer> sortedAlertTextIdList = weatherAlertResult.getTextIdList();
        final List<String> sortedHeadlines = weatherAlertResult.getHeadlineList();

        int size = 0;
        List<String> headlines = new ArrayList<String>();
        // Unseen headlines are collected in sorted-list order; for example with ids [5, 8, 9]
        // where 8 was shown, size becomes 2 and headlines hold those for 5 and 9.
        for (int index = 0, n = sortedAlertTextIdList.size(); index < n; index++) {
            if (!alreadyDisplayedAlerts.contains(sortedAlertTextIdList.get(index))) {
                size++;
                headlines.add(sortedHeadlines.get(index));
            } else {
                Log.i(TAG, "skipping headline: " + sortedHeadlines.get(index));
            }
        }

        RemoteViews alertNotification;

        // The layout is chosen by how many unseen headlines there are; with four or more, only the
        // first three are shown.
        switch (size) {
        // Zero unseen headlines gets the one-line layout with no headline text set.
        case 0:
            alertNotification = new RemoteViews(getPackageName(),
                                                R.layout.severe_one_notif);
            break;
        case 1:
            alertNotification = new RemoteViews(getPackageName(),
                                                R.layout.severe_one_notif);
            alertNotification.setTextViewText(R.id.notif_special_alert_one,
                                              headlines.get(0));
            break;
        case 2:
            alertNotification = new RemoteViews(getPackageName(),
                                                R.layout.severe_two_notif);
            alertNotification.setTextViewText(R.id.notif_special_alert_one,
                                              headlines.get(0));
            alertNotification.setTextViewText(R.id.notif_special_alert_two,
                                              headlines.get(1));
            break;
        default:
            alertNotification = new RemoteViews(getPackageName(),
                                                R.layout.severe_three_notif);
            alertNotification.setTextViewText(R.id.notif_special_alert_one,
                                              headlines.get(0));
            alertNotification.setTextViewText(R.id.notif_special_alert_two,
                                              headlines.get(1));
            alertNotification.setTextViewText(R.id.notif_special_alert_three,
                                              headlines.get(2));
            break;
        }

        final SavedLocationsSnapshot savedLocations = SavedLocations.get().createSnapshot();
        // Same nickname lookup as the ongoing notification: -1 aborts, and -2 (follow-me) uses the
        // manufactured name.
        final int userIndex = savedLocations.findFirstIndex(twcLocation);
        if (userIndex == -1) {
            Log.e(TAG, "no location");
            return;
        }

        String nickname = savedLocations.getOptions(userIndex).getNickname();
        if (userIndex == -2) {
            nickname = twcLocation.getManufacturedName();
        }

        alertNotification.setTextViewText(R.id.notif_location, nickname);

        // Ongoing id plus 39, so the severe notification never replaces the ongoing one for the
        // same location, for example 101 + 39 = 140 for follow-me only.
        final int notificationID = isFMOLocation ? FOLLOW_ME_NOTIFICATION_ID + NOTIFICATION_CONSTANT
                : twcLocation.getKey().hashCode() + NOTIFICATION_CONSTANT;
        final PendingIntent contentIntent = getNotificationIntent(FlagshipApplication.getRootContext(),
                                                                  notificationID, twcLocation, false);

        // default lowest priority
        int severityLevel = 4;

        // use the severity of the first alert in the sorted list
        final int firstTextId = sortedAlertTextIdList.get(0);
        // Finds the sorted list's first text id in the unsorted alerts to read its severity; if no
        // match is found the default of 4 stays and the low colour is used.
        for (int index = 0, n = weatherAlertResult.size(); index < n; index++) {
            if (firstTextId == weatherAlertResult.getTextId(index)) {
                severityLevel = weatherAlertResult.getSeverity(index);
                break;
            }
        }

        // Severity 1 gives the severe colour, 2 the moderate colour, and anything else the low
        // colour.
        if (severityLevel == 1) {
            alertNotification.setInt(R.id.main_view, "setBackgroundResource", R.color.notif_severe);
        } else if (severityLevel == 2) {
            alertNotification.setInt(R.id.main_view, "setBackgroundResource", R.color.notif_moderate);
        } else {
            alertNotification.setInt(R.id.main_view, "setBackgroundResource", R.color.notif_low);
        }

        final Notification severeAlertNotification = new Notification();
        severeAlertNotification.icon = R.drawable.new_alert_icon;
        severeAlertNotification.iconLevel = severityLevel;
        severeAlertNotification.when = System.currentTimeMillis();
        severeAlertNotification.contentView = alertNotification;
        // Unlike the ongoing notification, this one is cleared when the user taps it.
        severeAlertNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        severeAlertNotification.contentIntent = contentIntent;


        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(notificationID, severeAlertNotification);

        // Sound and vibration run only when a notification was actually posted, so alerts already
        // shown stay silent.
        playToneAndVibrate(shouldVibrate, alertTone);

        boolean alertAdded;
        // Every current alert id is added, not just the unseen ones; add returns false for ids
        // already in the set.
        for (int index = 0, n = weatherAlertResult.size(); index < n; index++) {
            alertAdded = alreadyDisplayedAlerts.add(weatherAlertResult.getTextId(index));
            Log.i(TAG, "alertAdded is: " + weatherAlertResult.getTextId(index)
                    + " add returned: " + alertAdded);
        }

        // store data into file on a new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ioLock) {
                    try {
                        Log.i(TAG, "writing alreadyDisplayedAlerts to file");
                        // Mode 0 is private mode, so each save overwrites the whole file with the
                        // current set.
                        ObjectOutputStream file = new ObjectOutputStream(
                                openFileOutput(ALERTS_DATA_SERIALIZED_FILE, 0));
                        file.writeObject(alreadyDisplayedAlerts);
                        file.close();
                    } catch (FileNotFoundException e1) {
                        Log.e(TAG, "got filenotfoundexception");
                        e1.printStackTrace();
                    } catch (IOException e) {
                        Log.e(TAG, "got ioexception");
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    
    /**
     * A null or empty tone falls back to the default notification sound; if no ringtone can be
     * resolved, no sound plays, and vibration is a single 500 ms pulse.
     */
    private void playToneAndVibrate(final boolean vibrate, final String alertTone) {
        Log.i(TAG, "shouldVibrate: " + vibrate + " alertTone: " + alertTone);
        Uri alertUri;
        if (alertTone == null || alertTone.length() == 0) {
            Log.i(TAG, "Got null or zero length alertTone. So, getting defaultRingTone");
            alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        else {
            alertUri = Uri.parse(alertTone);
        }
        if (alertUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alertUri);
            if (ringtone != null) {
                ringtone.play();
            }
        }
        else {
            Log.i(TAG, "Got null alertUri. So, no sound.");
        }

        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator!= null) {
                vibrator.vibrate(500);
            }
        }
    }
    
    /**
     * Alert level -1 disables severe notifications; levels 0, 1 and 2 show alerts of severity 1,
     * of severity up to 2, and of any severity respectively.
     */
    private boolean shouldShowAlerts(int alertLevel, int lowestSeverity) {
        // For example level 1 with lowest severity 3 gives false, level 0 with lowest severity 1
        // gives true, and level -1 always gives false.
        return alertLevel == 0 && lowestSeverity == 1 ||
               alertLevel == 1 && lowestSeverity <= 2 ||
               alertLevel == 2;
    }

    /**
     * Cancels by id through the application context, so it is static and callable without a
     * running service instance.
     */
    private static void removeNotification(final int notificationId) {
        final NotificationManager notificationManager = (NotificationManager) FlagshipApplication.getRootContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Using the notification id as the request code keeps one PendingIntent per notification;
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one with this location.
     */
    public static PendingIntent getNotificationIntent(Context context, int notificationID, TwcLocation twcLocation, boolean isOnGoing) {
        final Intent intent = new Intent(context, WeatherController.class);
        if(isOnGoing){
            intent.setAction(OPEN_FROM_ONGOING_NOTIF);
        } else {
            intent.setAction(OPEN_FROM_SEVERE_NOTIF);
        }
        intent.putExtra(LOCATION_EXTRA, twcLocation);
        // CLEAR_TOP brings an existing WeatherController instance forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                                                                      notificationID, intent,
                                                                      PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }

    /**
     * Cancels both notifications of a saved location: the ongoing one at the key hash and the
     * severe one at hash + 39.
     */
    public static void removeNotifications(TwcLocation twcLocation) {
        int notificationId = twcLocation.getKey().hashCode();
        removeNotifications(notificationId);
    }

    /**
     * Cancels the ongoing id and the matching severe id together.
     */
    private static void removeNotifications(int notificationId) {
        removeNotification(notificationId);
        removeNotification(notificationId + NOTIFICATION_CONSTANT);
        }

    /**
     * Called when the weather request for a location fails
     */

    public void updateWidgetsWithNoData(TwcLocation twcLocation) {

        // Called when the response has errors; each real widget shows a no-data message naming the
        // location, and tapping it opens the app.
        final SavedLocationsSnapshot savedLocations = SavedLocations.get().createSnapshot();
        final Set<Integer> appWidgetIds = getRelevantWidgetIds(twcLocation, savedLocations);
        final Context context = FlagshipApplication.getRootContext();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final String statusMessage = context.getString(R.string.widget_no_data) + " " + twcLocation.getManufacturedName();
        final PendingIntent notificationIntent = WeatherWidgetProvider.getAppIntent(context);

        for (int appWidgetId : appWidgetIds) {
            if (FlagshipApplication.LOG_WIDGET) {
                Log.d(TAG, "In updateWidgetWithNoData AppWidgetId values are: " + appWidgetId);
            }
                if (appWidgetId != -1) {
                updateFollowMeStatus(FlagshipApplication.getRootContext(), appWidgetManager, appWidgetId, notificationIntent, statusMessage);
                }
        }

        // Both notifications for the location are cancelled, and for the follow-me location the
        // follow-me pair (101 and 140) as well, since neither can show current data.
        removeNotifications(twcLocation.getKey().hashCode());

        if (savedLocations.isFollowMeLocation(twcLocation)) {
            removeNotifications(FOLLOW_ME_NOTIFICATION_ID);
        }

    }

    /**
     * Shows a status message on every widget bound to the follow-me index -2 and cancels the
     * follow-me notifications (101 and 140).
     */
    public static void updateFollowMeWidgets(final Context context, boolean isFailure) {
        final List<Integer> appWidgetIds = SavedLocations.get().createSnapshot().getWidgetIds(-2);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(FlagshipApplication.getRootContext());
        // Default: location services disabled, and the tap opens weather settings.
        String statusMessage = context.getString(R.string.lbs_disabled_widget);
        PendingIntent notificationIntent = WeatherWidgetProvider.getWeatherSettingsIntent(context);

        // On failure the message becomes location unavailable and the tap opens the app.
        if (isFailure) {
            statusMessage = context.getString(R.string.location_unavailable);
            notificationIntent = WeatherWidgetProvider.getAppIntent(context);
        }

        // Checked last, so with system location off the tap always opens location settings, while
        // the message still follows isFailure.
        if (!SystemUtils.lbsIsAvailable()) {
            notificationIntent = WeatherWidgetProvider.getLocationIntent(context);
        }

        for (int appWidgetId : appWidgetIds) {
            Log.i(TAG, "AppWidgetId value is: " + appWidgetId);
            if (appWidgetId != -1) {
                updateFollowMeStatus(FlagshipApplication.getRootContext(), appWidgetManager, appWidgetId, notificationIntent, statusMessage);
            }
        }

        removeNotifications(FOLLOW_ME_NOTIFICATION_ID);

    }

    /**
     * Same provider dispatch as updateWidget, but each provider draws the status message with its
     * own layout; unknown or unbound ids are ignored.
     */
    private static void updateFollowMeStatus(Context context, AppWidgetManager appWidgetManager, int appWidgetId, PendingIntent notificationIntent, String statusMessage){
        final String widgetProvider = getProviderName(appWidgetManager, appWidgetId);
        if (widgetProvider != null) {
            if (widgetProvider.equals(WeatherWidgetProvider1x1.class.getName())) {
                WeatherWidgetProvider1x1.updateFollowMeStatus(context, appWidgetManager, appWidgetId, statusMessage, notificationIntent, WeatherWidgetProvider1x1.getLayout());
            } else if (widgetProvider.equals(WeatherWidgetProvider2x2.class.getName())) {
                WeatherWidgetProvider2x2.updateFollowMeStatus(context, appWidgetManager, appWidgetId, statusMessage, notificationIntent, WeatherWidgetProvider2x2.getLayout());
            } else if (widgetProvider.equals(WeatherWidgetProvider4x1.class.getName())) {
                WeatherWidgetProvider4x1.updateFollowMeStatus(context, appWidgetManager, appWidgetId, statusMessage, notificationIntent, WeatherWidgetProvider4x1.getLayout());
            }
        }
    }
    
    /**
     * If both system level and app level location based settings are available,
     * the widgets of the location are used; otherwise only the widgets of the
     * saved location.
     */
    private Set<Integer> getRelevantWidgetIds(final TwcLocation twcLocation, final SavedLocationsSnapshot snapshot) {
        Set<Integer> appWidgetIds;
        // The app preference defaults to false, so without it only the saved entry's widgets are
        // used even when system location is on.
        if (SystemUtils.lbsIsAvailable() && TwcPrefs.get().getBoolean(TwcPrefs.Keys.USE_LBS, false)) {
            if (FlagshipApplication.LOG_WIDGET) {
                Log.d(TAG, "Both System LBS and App LBS are available");
            }
            // With location on, widgets are looked up by the location itself, which can also cover
            // follow-me widgets.
            appWidgetIds = snapshot.getWidgetIds(twcLocation);
        } else {
            // Otherwise only the saved entry's widgets are returned, and an unsaved location
            // yields an empty set.
            final int userIndex = snapshot.findUserIndex(twcLocation);
            appWidgetIds = Sets.newHashSet();
            if (userIndex != -1) {
                appWidgetIds.addAll(snapshot.getWidgetIds(userIndex));
            }
        }
        return appWidgetIds;
    }

    /**
     * Inner class so that it can call the service's update methods; one instance serves every
     * request started by doRefresh.
     */
    private final class ForecastComboWeatherReceiver extends ComboWeatherReceiver {

        public ForecastComboWeatherReceiver(Set<WeatherType> weatherSet) {
            super(weatherSet);
        }

        @Override
        synchronized public void onFinished(ComboWeatherResponse response) {
            // The user data is the location given to request in doRefresh.
            final TwcLocation twcLocation = (TwcLocation) response.getUserData();
            // Any error in the combined response sends the location down the no-data path, and
            // stopSelf is then not called for this response.
            if (!response.hasErrors()) {
                updateWidgetsForLocation(twcLocation, response);
                if (FlagshipApplication.LOG_WIDGET) {
                    Log.d(TAG, "sync location: " + twcLocation.getName());
                }
            } else {
                updateWidgetsWithNoData(twcLocation);
                ExceptionUtil.logExceptionWarning(TAG, "onFinished(): ",
                                                  response.getFirstError());
            }
        }
    }
}
