/*
 * Keeps weather data for saved places and home-screen widgets up to date in an Android service,
 * driven by action strings that reach onStart from alarms, from the static helper methods at the
 * bottom and from location updates. Alarms set by goActive, goActiveFetch and startDailyUpdate
 * re-deliver those actions, and each tick starts a worker thread: one walks every widget and the
 * home place, one drains a queue of pending loads a few at a time, and one refreshes a daily
 * factoid table. Current-conditions and forecast objects are cached in static hashtables keyed by
 * location id. Their handlers push results to widgets, to a persistent home-temperature
 * notification, to severe-alert notifications and to callbacks registered through the binder.
 * Location for follow-me widgets comes from last known fixes, and tracking is started only when
 * the stored fix is stale.
 */
package com.solveren.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.solveren.Weather.R;
import com.solveren.Weather.activities.gadget.WeatherGadgetConfigurePreferences;
import com.solveren.Weather.data.Factoid.FactoidDB;
import com.solveren.Weather.data.Factoid.FeedParser;
import com.solveren.Weather.data.Factoid.Message;
import com.solveren.Weather.data.Factoid.XmlPullFeedParser;
import com.solveren.Weather.data.twcAlert;
import com.solveren.Weather.data.twcBaseWeatherData;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.data.twcForecast;
import com.solveren.Weather.data.twcSearch;
import com.solveren.Weather.utils.DataConverter;
import com.solveren.Weather.utils.StringLocation;
import com.solveren.Weather.utils.StringPlaces;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every field is static, so the handlers, worker threads and static helpers share one set of
 * caches, alarm intents and flags no matter which service instance set them.
 */
public class WeatherService extends Service {
           
   final private static String  TAG                    = "WeatherService";
             
   /**
    * Cap on the alert ids remembered in _alertsShown; the oldest ids are dropped first, so an
    * alert whose id has been dropped can raise a notification again.
    */
   private static final int MAX_ALERTS_TO_HOLD         = 25;
   
   /**
    * Notification id and PendingIntent request code for the persistent home temperature
    * notification; the REMOVE_NOTIFICATION action cancels by this id.
    */
   private static final int TEMPID                     = 1234;
           
   /**
    * Repeat period of the GETDATA alarm that goActive sets, which drives getWeatherUpdateInThread.
    */
   private static final long UPDATE_INTERVAL                = 1000 * 60 * 5;  // 5 Mins in milliseconds   
   /**
    * Repeat period of the GETDATA_ACTIVE alarm that goActiveFetch sets, which drains dataQueue.
    */
   private static final long UPDATE_INTERVAL_ACTIVE         = 1000 * 60;      // 1 Min in milliseconds   
   
   /**
    * Queued requests taken per drain run; with the one-minute alarm a queue of 7 empties over
    * three runs taking 3, 3 and 1.
    */
   private static final int UPDATE_GROUPING                 = 3;
           
   /**
    * How long trackProvider lets location updates run before its timer task calls
    * stopTrackingMyLocation.
    */
   private static final long GPS_TIMEOUT_INTERVAL      = 1000 * 60 * 2;  // 2 Minutes in milliseconds
   /**
    * Replaced with a new Timer in trackProvider on every start, because a java.util.Timer cannot
    * schedule tasks once it has been cancelled, and both onStart and trackProvider cancel it.
    */
   private static Timer _gpsTimer                      = new Timer();
           
   /**
    * Registered in onCreate for the actions in its filter and unregistered in onDestroy.
    */
   private static WeatherServiceBroadcastReceiver mActiveStateIntentReceiver = new WeatherServiceBroadcastReceiver();
       
   /**
    * Broadcast PendingIntent carrying com.solverenLBS_UPDATE, built once by trackProvider and
    * handed to LocationManager; stopTrackingMyLocation needs this same object to remove those
    * updates.
    */
   private static PendingIntent _contentIntent             = null;
   /**
    * True from a location request in trackProvider until stopTrackingMyLocation;
    * startTrackingMyLocation checks it so that only one request is active at a time.
    */
   private static boolean       _trackingMyLocation        = false;
   
   /**
    * Insertion-ordered set of alert ids already notified; the order matters because trimming
    * removes from the front of its iterator, which holds the oldest ids.
    */
   private static LinkedHashSet<Integer> _alertsShown      = new LinkedHashSet<Integer>();
   
   /**
    * Callback lists keyed by location id; doCCCallbacks and doFCCallbacks notify the list for the
    * data's location and then every callback in mAnyWeatherChangeCallbacks.
    */
   private static Hashtable<String, RemoteCallbackList<IWeatherServiceWeatherChangedCallback>> mLocalWeatherChangeCallbacks = new Hashtable<String ,RemoteCallbackList<IWeatherServiceWeatherChangedCallback>>();
   /**
    * Location id to the ids of widgets waiting for that location's conditions to load;
    * CCHandler.run updates them and then removes the entry, and each getWeatherUpdateInThread pass
    * clears the whole table before rebuilding it.
    */
   private static Hashtable<String, HashSet<Integer>> mWidgetLocs = new Hashtable<String, HashSet<Integer>>();

   /**
    * Callbacks registered with a null location id; they hear about every location.
    */
   private static RemoteCallbackList<IWeatherServiceWeatherChangedCallback> mAnyWeatherChangeCallbacks = new RemoteCallbackList<IWeatherServiceWeatherChangedCallback>();
   
   /**
    * Cache of conditions by location id, also used as the lock around find-or-create;
    * CCHandler.error removes an entry so the next request starts from a new object.
    */
   private static Hashtable<String, twcCurrentConditions> mCurrentConditionsSet = new Hashtable<String, twcCurrentConditions>();
   /**
    * Forecast counterpart of mCurrentConditionsSet, locked and pruned the same way by getFC and
    * FCHandler.
    */
   private static Hashtable<String, twcForecast>          mForecastSet          = new Hashtable<String, twcForecast>();

   /**
    * Set on every onStart and read by the static helpers and worker threads, so those depend on at
    * least one onStart having run.
    */
   private static Context mApplicationContext               = null;

   private static twcSearch mSearch                        = null;
   
   /**
    * Home location id, set from the saved places in getWeatherUpdateInThread and by
    * createTempNotification; createNotifications skips this location, since its alerts go into the
    * temperature notification instead.
    */
   private static String mHomeLocId                        = null;
   /**
    * Last fix delivered through the LOCATION_UPDATE action; getLocation falls back to it when no
    * provider has a last known location.
    */
   private static Location mLastLocation                   = null;
   /**
    * Time of the last location request or delivered fix; it starts at 0, so the first getLocation
    * call sees it as older than 30 minutes and starts tracking.
    */
   private static Long mLastLocationRefresh                = 0L;
   
   /**
    * Set by goActiveFetch and cleared by goInactiveFetch; while true, getWeatherUpdateInThread
    * also refreshes every other saved place, and updateWidgets queues unloaded data instead of
    * waiting on it.
    */
   private static boolean _fetchActively                   = false;
   
   /**
    * Assigned by the worker threads from the twcprefs file; createTempNotification and
    * CCHandler.run read mPrefs and mPlaces, so they rely on one of those threads having assigned
    * them first.
    */
   private static SharedPreferences mPrefs;
   private static StringPlaces mPlaces;
   /**
    * Fetched lazily by each alarm method. The three PendingIntents below all use request code 0
    * but carry different actions, so the system keeps them apart and each can be cancelled alone.
    */
   private static AlarmManager mAlarmManager               = null;
   private static PendingIntent _inactiveFetchIntent       = null;
   private static PendingIntent _activeFetchIntent         = null;
   private static PendingIntent _dailyUpdateIntent         = null;
   
   /**
    * Negative handler tags for CCHandler, which reads a positive tag as a widget id; CC_FOR_HOME
    * also makes run post the temperature notification.
    */
   private static final int CC_FOR_HOME               = -1;
   private static final int CC_NOTFOR_HOME            = -2;
   
   /**
    * Weather objects waiting to be loaded by getBackgroundWeatherUpdateThread; the same object can
    * be queued more than once, and each copy triggers its own load.
    */
   private static LinkedList<twcBaseWeatherData> dataQueue      = new LinkedList<twcBaseWeatherData>();

   @Override
   public IBinder onBind(Intent intent) {
      // Clients reach getCurrentConditions, getForecast and the callback registration through this
      // stub.
      return mBinder;
   }
   
   @Override
   public void onStart(Intent intent, int startId) {
      // Refreshed on every start, because the static methods below use this context rather than a
      // service instance.
      mApplicationContext = WeatherService.this.getApplicationContext();
      // A null intent becomes an empty action, which matches no branch and falls to the final
      // else, so the service still schedules an update.
      String action = intent != null ? intent.getAction() : "";     
      
      Log.d(TAG, "onStart:" + action); 
      
      // Runs on every start but schedules only once per process, since startDailyUpdate does
      // nothing after _dailyUpdateIntent exists.
      startDailyUpdate();
      
      if (action.equals("com.solveren.Weather_SERVICE_LOCATION_UPDATE")) {
         stopTrackingMyLocation(); // We know we have a location but stop looking
         
         Bundle b = intent.getExtras();

         // Cancels the pending timeout so it cannot later stop a new tracking session;
         // trackProvider builds a new Timer before scheduling again.
         _gpsTimer.cancel();
         
         // Reads the Location that sendLocationUpdate put under the "location" key.
         mLastLocation = (Location) b.get("location");
         // Stamping the time keeps getLocation from requesting another fix for the next 30
         // minutes.
         mLastLocationRefresh = System.currentTimeMillis();

         // Restarts the update alarm at once so follow-me widgets are redrawn with the new fix.
         goActive();

      } else if (action.equals("com.solveren.Weather_SERVICE_REMOVE_NOTIFICATION")) {
         ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(TEMPID);                     
         
         // The update fired here reposts the notification whenever a home place with loaded
         // conditions exists, so the removal lasts only until then.
         goActive();
      } else if (action.equals("com.solveren.Weather_SERVICE_GETDATA_ACTIVE")) {    
         // One-minute alarm from goActiveFetch: loads the next few queued requests.
         getBackgroundWeatherUpdate();
      } else if (action.equals("com.solveren.Weather_SERVICE_GETDATA")) {  // Coming from the alarm manager      
         // Five-minute alarm from goActive: refreshes widgets, the home place and, while fetching
         // actively, the other saved places.
         getWeatherUpdate();      
      } else if (action.equals("com.solveren.Weather_SERVICE_DAILY_UPDATE")) {  // Coming from the alarm manager      
         // Daily alarm from startDailyUpdate.
         getFactoidUpdate();      
          } else if (action.equals("com.solveren.Weather_SERVICE_GETDATA")) {  // Coming from the alarm manager      
             getWeatherUpdate();      
      } else if (action.equals("com.solveren.Weather_SERVICE_WIDGET")) { // Adding Widget
         // A widget was added; goActive runs a full update right away.
         goActive();
      } else if (action.equals("com.solveren.Weather_SERVICE_ACTIVE_FETCH")) { // Start fetching actively
         goActiveFetch();
      } else if (action.equals("com.solveren.Weather_SERVICE_INACTIVE_FETCH")) { // Stop fetching actively
         goInactiveFetch();
      } else if (action.equals("com.solveren.Weather_SERVICE_GOINACTIVE")) { // Removing last remaining widget
         // Passing false cancels the alarms but keeps the service running.
         goInActive(false);
      } else {
         // Also handles the GOACTIVE and UPDATE actions sent by sendGoActive and sendUpdate, which
         // have no branch of their own.
         goActive();  // Give 'em one anyway
      }      
   };
    
   
   /**
    * Looks up or creates the cached conditions for loc, attaches a handler and asks the object to
    * update; a later load completion reaches CCHandler.run, which stores the result and notifies
    * callers.
    */
   private twcCurrentConditions getCC(String loc, boolean home, boolean forceUpdate, boolean dontSpawn) {     
      synchronized(mCurrentConditionsSet) {
         Log.d(TAG, "getCC: " + loc + "," + home + "," + forceUpdate + "," + dontSpawn);
         
         twcCurrentConditions twcCC = mCurrentConditionsSet.get(loc);
      
         if (twcCC == null) {
            // A placeholder is stored before it loads, so concurrent requests for the same
            // location share one object and the handler writes the result back to the same key.
            twcCC = new twcCurrentConditions();      
            mCurrentConditionsSet.put(loc, twcCC);   
         }

         // Both tags are negative, so CCHandler.run sends binder callbacks; the home tag
         // additionally reposts the temperature notification.
         if (home) {
            twcCC.setHandler(new CCHandler(CC_FOR_HOME));         
         } else {
            twcCC.setHandler(new CCHandler(CC_NOTFOR_HOME));                     
         }
         
         // dontSpawn is passed through to the data object, and below it also decides whether an
         // unloaded object is put on dataQueue.
         twcCC.UpdateLocation(loc, WeatherService.this, dontSpawn);   
         
         if (!twcCC.IsLoaded()) {
            if (dontSpawn) {
               queueRequest(twcCC);
            }
         } else if (home) {
            createTempNotification(twcCC);               
         }
         
         return(twcCC);      
      }
   }
   
   /**
    * Forecast counterpart of getCC with the same find-or-create, update and queue steps; home
    * makes no difference here, because FCHandler only stores the result and sends callbacks.
    */
   private twcForecast getFC(String loc, boolean home, boolean forceUpdate, boolean dontSpawn) {                 
      synchronized(mForecastSet) {
         
         Log.d(TAG, "getFC: " + loc);
         
         twcForecast twcFC = mForecastSet.get(loc);
      
         if (twcFC == null) {
            twcFC = new twcForecast();      
            mForecastSet.put(loc, twcFC); 
         }

         twcFC.setHandler(new FCHandler());               
         twcFC.UpdateLocation(loc, WeatherService.this, dontSpawn);   
         
         if (!twcFC.IsLoaded()) {
            if (dontSpawn) {
               queueRequest(twcFC);
            }
         }
         
         return(twcFC);      
      }
   }

   /**
    * Registers the receiver and calls goActive, so the update alarm is set as soon as the service
    * is created, before the first onStart.
    */
   public void onCreate() {
      super.onCreate();
      System.gc();
      Log.d(TAG, "onCreate ");   
   
      final IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      // Action carried by the PendingIntent that trackProvider gives to LocationManager, so
      // location fixes reach this receiver.
      filter.addAction("com.solverenLBS_UPDATE");
      filter.addAction("com.solveren.Weather_SERVICE_GETDATA");
      filter.addAction("com.solveren.Weather_SERVICE_DAILY_UPDATE");
      filter.addAction("com.solveren.Weather_SERVICE_GETDATA_ACTIVE");               
        
      registerReceiver(mActiveStateIntentReceiver, filter); 
      
      goActive();
   }

   /**
    * Only the receiver is unregistered; alarms built on service PendingIntents stay scheduled and
    * will start the service again.
    */
   public void onDestroy() {
      super.onDestroy();
      Log.d(TAG, "onDestroy");
 
      unregisterReceiver(mActiveStateIntentReceiver); 
   }   

   /**
    * Takes the same lock the drain thread holds, so a caller blocks while a batch is being
    * processed.
    */
   private void queueRequest(twcBaseWeatherData twcData) {
      synchronized(dataQueue) {
         dataQueue.add(twcData);      
      }
   }

   /**
    * Serves a follow-me widget: finds the current position, resolves it to a location id through
    * twcSearch, then loads conditions for that id with a handler tagged with the widget id. The
    * search completes asynchronously, so the widget is drawn from the post handler, not before
    * this method returns.
    */
   private synchronized void getLocationUpdate(int gadgetId) {
      Log.d(TAG, "getLocationUpdate:" + gadgetId);
      
      Location loc = getLocation(WeatherService.this);
      
      // Without any fix, the widget shows a message instead of weather.
      if (loc == null) {
         updateWidget(gadgetId, null, true, "GPS Unavailable");                  
      } else {
         // A new search replaces mSearch on every call; the handler carries gadgetId and reads it
         // back as mId.
         mSearch = new twcSearch(WeatherService.this);   
         mSearch.LoadLocation(loc.getLatitude(), 
                              loc.getLongitude(), 
                              new twcSearch.LocPostHandler(gadgetId) {
                                 public void run(StringLocation response) {
                                    // An empty location id is treated like a failed lookup.
                                    if (response == null || response.getLocationID().length() <= 0) { 
                                       updateWidget(mId, null, true, "Weather Unavailable");                  
                                       return;
                                    }
      
                                    synchronized(mCurrentConditionsSet) {
                                       twcCurrentConditions twcCC = mCurrentConditionsSet.get(response.getLocationID());
                                                                           
                                       if (twcCC == null) {
                                          twcCC = new twcCurrentConditions();      
                                          mCurrentConditionsSet.put(response.getLocationID(), twcCC);                          
                                       }                      
                                       
                                       // Tagging the handler with the widget id makes
                                       // CCHandler.run redraw this widget and any others waiting
                                       // on the same location.
                                       twcCC.setHandler(new CCHandler(mId));         
                                       twcCC.UpdateLocation(response.getLocationID(), WeatherService.this, false);   
                                       
                                       // Loaded data is drawn at once; otherwise the widget is
                                       // added to the waiting set that CCHandler.run uses when the
                                       // load finishes.
                                       if (twcCC.IsLoaded()) {                                                                    
                                          updateWidget(mId, twcCC, false, null);                                 
                                       } else {
                                          HashSet<Integer> hs = mWidgetLocs.get(response.getLocationID());
                                          
                                          if (hs == null) {
                                             hs = new HashSet<Integer>();
                                             mWidgetLocs.put(response.getLocationID(), hs);
                                          }
                                          
                                          hs.add(new Integer(mId));
                                       }                       
                                    }
                                 }
                                 
                                 // Only server-side errors put a message on the widget; other
                                 // failures leave the widget as it was.
                                 public void error(boolean errorFromServer) {
                                    if (errorFromServer) {
                                       updateWidget(mId, null, true, "Weather Unavailable");                  
                                    }
                                 }
                              }, WeatherService.this);                         
      }
   }
      
   /**
    * Sends new conditions first to the callbacks registered for this location and then to those
    * registered for every location, so a client in both lists hears twice.
    */
   static void doCCCallbacks(twcCurrentConditions twcCC) {
      int i = 0;
      
      RemoteCallbackList<IWeatherServiceWeatherChangedCallback> s = mLocalWeatherChangeCallbacks.get(twcCC.LocationIdentifier()); 
 
      if (s != null) {
         // beginBroadcast and finishBroadcast must bracket the loop, and the items are valid only
         // between them.
         final int N = s.beginBroadcast();
         
         for (i = 0; i < N; i++) {
            try {
               s.getBroadcastItem(i).currentConditionsChanged(twcCC);
            } catch (RemoteException e) {
               
            }      
         }
         
         s.finishBroadcast();
      }
      
      final int N = mAnyWeatherChangeCallbacks.beginBroadcast();
      
      for (i = 0; i < N; i++) {
         try {
            mAnyWeatherChangeCallbacks.getBroadcastItem(i).currentConditionsChanged(twcCC);
         } catch (RemoteException e) {
            
         }      
      }
      
      mAnyWeatherChangeCallbacks.finishBroadcast();
   }
   
   /**
    * Forecast counterpart of doCCCallbacks, with the same order and error handling but calling
    * forecastChanged.
    */
   static void doFCCallbacks(twcForecast twcFC) {
      int i = 0;
      
      RemoteCallbackList<IWeatherServiceWeatherChangedCallback> s = mLocalWeatherChangeCallbacks.get(twcFC.LocationIdentifier()); 
           
      if (s != null) {
         final int N = s.beginBroadcast();
         
         for (i = 0; i < N; i++) {
            try {
               s.getBroadcastItem(i).forecastChanged(twcFC);
            } catch (RemoteException e) {
               
            }      
         }
         
         s.finishBroadcast();
      }
      
      final int N = mAnyWeatherChangeCallbacks.beginBroadcast();
      
      for (i = 0; i < N; i++) {
         try {
            mAnyWeatherChangeCallbacks.getBroadcastItem(i).forecastChanged(twcFC);
         } catch (RemoteException e) {
            
         }      
      }
      
      mAnyWeatherChangeCallbacks.finishBroadcast();
   }
   
   //
   // Work off the queued weather requests a few at a time
   //
   class getBackgroundWeatherUpdateThread extends Thread {    
      public void run() {
         getBackgroundWeatherUpdateInThread();            
      }
      
      /**
       * Holds the dataQueue lock for the whole batch, so queueRequest callers wait until up to
       * UPDATE_GROUPING loads have been started.
       */
      public synchronized void getBackgroundWeatherUpdateInThread() {
         Log.d(TAG, "getBackgroundWeatherUpdate");
      
         synchronized(dataQueue) {
            int i;
            ListIterator<twcBaseWeatherData> iterator = dataQueue.listIterator(0);
            
            // Takes items from the head in queue order; with 5 queued, three are handled and two
            // remain for the next tick.
            for (i = 0; i < UPDATE_GROUPING && iterator.hasNext(); i++) {
               twcBaseWeatherData data = iterator.next();
                              
               // dontSpawn is false here, so the object handles the load itself and reports
               // through its handler.
               data.UpdateLocation(data.LocationIdentifier(), mApplicationContext, false);   
               // The item leaves the queue whether or not the load succeeds; nothing here puts it
               // back.
               iterator.remove();
            }
         }         
      }
   }

   private void getBackgroundWeatherUpdate() {   
      // A new thread per alarm tick; runs can overlap, but the dataQueue lock lets only one drain
      // at a time.
      getBackgroundWeatherUpdateThread thread = new getBackgroundWeatherUpdateThread();
      thread.start();         
   }

   //
   // Update weather for the locations saved
   //
   class getWeatherUpdateThread extends Thread {    
      public void run() {
         getWeatherUpdateInThread();            
      }
      
      /**
       * One full pass: reload the saved places, redraw every widget of the three providers,
       * refresh home, optionally refresh the other places, and stop the service when nothing needs
       * it.
       */
      public synchronized void getWeatherUpdateInThread() {
         Log.d(TAG, "getWeatherUpdate");
      
         boolean anyFindMeWidgets = false;
         int gadgetCount = 0;
         
         // Preferences are read again each pass, so edits to saved places take effect on the next
         // tick.
         mPrefs = getSharedPreferences("twcprefs", MODE_PRIVATE);
         mPlaces = new StringPlaces(mPrefs.getString("twcMyLocations", ""), true);
         
         mHomeLocId = mPlaces.getHomeLocationId();
         
         AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mApplicationContext);                 
         
         // Widgets of these three providers are the ones scanned; the loop below takes exactly
         // these three entries.
         String[] widgetClasses = new String[]{ "com.solveren.service.WeatherGadgetProvider2x2",
                                                "com.solveren.service.WeatherGadgetProvider1x1",
                                                "com.solveren.service.WeatherGadgetProvider4x1" };
               
         // Waiting lists from the previous pass are dropped, and updateWidgets rebuilds them for
         // widgets whose data is still loading.
         mWidgetLocs.clear();
         
         for (int i = 0; i < 3; i++) {
            ComponentName cn = new ComponentName("com.solveren.Weather", widgetClasses[i]);
            int[] gadgetIds = appWidgetManager.getAppWidgetIds(cn);
            
            gadgetCount += gadgetIds.length;
            
            // updateWidgets reports whether any widget follows the device location; the results
            // are ORed across all three providers.
            anyFindMeWidgets |= updateWidgets(gadgetIds);
         }
         
         if (!anyFindMeWidgets) {
            // With no follow-me widget left, an active location request would serve no one, so it
            // is removed.
            stopTrackingMyLocation();
         }
         
         // Always update home no matter where you are
         int homePos = mPlaces.getHomePosition();
                  
         // A negative position means no home place is saved; otherwise home gets conditions only,
         // loaded directly rather than queued.
         if (homePos >= 0) {                  
            processPlace(mPlaces.getHomeLocation(), false, false);
         }

         // When fetching actively, update all the other saved places too
         if (_fetchActively) {
            // The other places get conditions and forecast with dontSpawn true, so unloaded ones
            // are queued for the one-minute drain thread.
            for (int i = 0; i < mPlaces.size(); i++) {
               if (homePos != i) {               
                  processPlace(mPlaces.getLocation(i), true, true);
               }
            }
         }   
         
         // The service stops only when there are no widgets, no active fetching and no home place.
         if (gadgetCount == 0 &&!_fetchActively && homePos < 0) {
            // Nothing left to do, so stop the service
            goInActive(true);
         } 
      }
   }
   
   private void getWeatherUpdate() {   
      getWeatherUpdateThread thread = new getWeatherUpdateThread();
      thread.start();         
   }

   //
   // Update the Factoids
   //
   class getFactoidUpdateThread extends Thread {    
      public void run() {
         // Runs from the daily alarm; the download happens only when the stored last-download day
         // differs from today, or when nothing was ever downloaded.
         mPrefs = getSharedPreferences("twcprefs", MODE_PRIVATE);

         // Zero means no successful download yet and forces one.
         long   lastFactoidDL = mPrefs.getLong("twcFactoidLastDL", 0L);
         Date   lastFactoidDate = new Date(lastFactoidDL);
         // getDay gives the day of the week, so the test compares weekdays: a last download on a
         // Tuesday and a run on Wednesday triggers a new download.
         Date   today = new Date(System.currentTimeMillis());
         
         // Most of the time, we don't actually have to do anything so don't if we don't need to!
         if ((today.getDay() != lastFactoidDate.getDay()) || (lastFactoidDL == 0L)) {
            // The feed file is named by month and day, so March 7 gives 0307.
            SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
            
            String feedURL;
            // A test-mode preference chooses between two feed folders for the same file name.
            boolean testMode = mPrefs.getBoolean("twcAdTestMode", false);
            
            if (testMode) {
               feedURL = new String("http://xml.weather.com/mobile/android/factoids/testing/" + sdf.format(today) + ".xml");
            } else {
               feedURL = new String("http://xml.weather.com/mobile/android/factoids/delivery/" + sdf.format(today) + ".xml");                               
            }

            Log.i(TAG, "feedURL: " + feedURL);
            boolean success = loadFactoidFeedData(feedURL);
            
            SharedPreferences.Editor editor = mPrefs.edit();
            // Success records the time, which suppresses more downloads that day; failure hides
            // the factoid display instead.
            if (success) {
               editor.putLong("twcFactoidLastDL", System.currentTimeMillis());
            } else {
               editor.putBoolean("com.solverenSHOW_FACTOID", false);                  
            }
            editor.commit();            
         }
      }  
            
      /**
       * Replaces the factoid table with the parsed feed and decides whether the factoid display
       * should be shown; it returns true only if every step ran without throwing.
       */
      private boolean loadFactoidFeedData(final String feedURL) {
         boolean result = false;
         
         FactoidDB mDbHelper = null;
                        
         try {
            mDbHelper = new FactoidDB(mApplicationContext);
            mDbHelper.open();
            // The old rows are deleted before parsing, so after a failed parse the table stays
            // empty.
            mDbHelper.deleteAllFactoids();
            
            FeedParser parser = new XmlPullFeedParser(feedURL);
            List<Message> messages = new ArrayList<Message>();
            // Filled by the parser with the feed's prompt date, used below to tell whether the
            // prompt changed.
            StringBuffer sbPromptDate = new StringBuffer();

            parser.parse(messages, sbPromptDate);
               
            Message msg;
            Log.i(TAG, "factoids count is " + messages.size());
            
            // An empty feed still counts as success but leaves the show flag unchanged.
            if (messages.size() > 0) {
               Iterator<Message> iter = messages.iterator();
    
               while(iter.hasNext()){
                  msg = iter.next();
                  mDbHelper.insertFactoid(msg.getTitle(), msg.getDescription());                           
               }
                                 
               // When factoids are enabled, every download shows them; when disabled, they are
               // shown only when the prompt date differs from the last one stored, which defaults
               // to "0".
               boolean factoids_enabled = mPrefs.getBoolean("twcFactoid", true);              
               
               if (factoids_enabled) {
                  SharedPreferences.Editor editor = mPrefs.edit();
                  editor.putBoolean("com.solverenSHOW_FACTOID", true);
                  editor.commit();
               } else {
                  String promptTrigger = sbPromptDate.toString();
                  String lastTrigger = mPrefs.getString("twcFactoidLastTrigger", "0");
                  
                  if (!promptTrigger.equals(lastTrigger)) {
                     SharedPreferences.Editor editor = mPrefs.edit();
                     editor.putString("twcFactoidLastTrigger", promptTrigger);
                     editor.putBoolean("com.solverenSHOW_FACTOID", true);
                     editor.commit();               
                  }
               }
            }
            
            mDbHelper.close();
            result = true;
            
         } catch (Throwable e) {
            if (mDbHelper != null) {
               mDbHelper.close();
            }
           
            Log.e(TAG, e.getMessage(), e);        
         }    
         
         return(result);
      }
   }

   private void getFactoidUpdate() {   
      getFactoidUpdateThread thread = new getFactoidUpdateThread();
      thread.start();         
   }
      
   /**
    * Skips places with no location id; passing isHome makes getCC post the temperature
    * notification for the home place.
    */
   private void processPlace(StringLocation sl, boolean fc, boolean dontSpawn) {            
      String loc = sl.getLocationID();
      
      if (loc != null && loc.length() > 0) {
         getCC(sl.getLocationID(), sl.isHome(), true, dontSpawn);
         if (fc) {
            getFC(sl.getLocationID(), sl.isHome(), true, dontSpawn);
         }
      }      
   }
   
   /**
    * Redraws each widget id or arranges for it to be redrawn when its data loads, and returns true
    * if any widget follows the device location. A widget with no config is treated as follow-me,
    * one whose config is not yet done is skipped, and the rest use their saved location.
    */
   private boolean updateWidgets(int[] gadgetIds) {
      boolean isAFollow = false;
      
      Log.d(TAG, "updateWidgets:" + gadgetIds.length);
            
      for (int gadgetId : gadgetIds) {
         if (!WeatherGadgetConfigurePreferences.doesGadgetHaveConfig(WeatherService.this, gadgetId)) {
            getLocationUpdate(gadgetId);
            isAFollow = true;
         } else {        
            if (WeatherGadgetConfigurePreferences.isGadgetConfigDone(WeatherService.this, gadgetId)) {
               String loc = WeatherGadgetConfigurePreferences.getGadgetLoc(WeatherService.this, gadgetId); 
                              
               // This marker value selects the device location instead of a saved place.
               if ("***FOLLOWME***".equals(loc)) {
                  getLocationUpdate(gadgetId);
                  isAFollow = true;
               } else {
                  synchronized(mCurrentConditionsSet) {
                     twcCurrentConditions twcCC = mCurrentConditionsSet.get(loc);
                     
                     if (twcCC == null) {
                        twcCC = new twcCurrentConditions();      
                        mCurrentConditionsSet.put(loc, twcCC);                          
                     }         
                     
                     // The handler is tagged with this widget id, so CCHandler.run redraws it when
                     // the load finishes.
                     twcCC.setHandler(new CCHandler(gadgetId));         
                     // While fetching actively, loads go through the queue instead of being
                     // started here.
                     twcCC.UpdateLocation(loc, WeatherService.this, _fetchActively);   
                     
                     // Three outcomes: loaded data is drawn now, active mode queues the load, and
                     // otherwise the widget joins the waiting set for this location.
                     if (twcCC.IsLoaded()) {                                                                    
                        updateWidget(gadgetId, twcCC, false, null);                                 
                     } else if (_fetchActively) {
                        queueRequest(twcCC);
                     } else {
                        HashSet<Integer> hs = mWidgetLocs.get(loc);
                        
                        if (hs == null) {
                           hs = new HashSet<Integer>();
                           mWidgetLocs.put(loc, hs);
                        }
                        
                        hs.add(new Integer(gadgetId));
                     }                       
                  }               
               }
            }                 
         }
      }
      
      return(isAFollow);
   }
      
   // Pushes a fresh view to the widget; with no conditions the message is shown instead
   static void updateWidget(int appWidgetId, twcCurrentConditions cc, boolean showMessage, String message) {
      // Alert notifications are considered only when there are conditions to describe.
      if (cc != null) {
         createNotifications(cc, mApplicationContext, appWidgetId);
         Log.d(TAG, "updateWidget:" + appWidgetId + "," + cc.LocationIdentifier()); 
      } else {
         Log.d(TAG, "updateWidget:" + message); 
      }
      
      AppWidgetManager    appWidgetManager    = AppWidgetManager.getInstance(mApplicationContext);          
      // A null info means the widget id no longer exists, and nothing is drawn.
      AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
         
      if (info != null) {           
         // The provider class picks the layout builder; a provider other than these three gets no
         // update.
         String providerName = info.provider.getClassName();
         RemoteViews updateViews = null;         
                  
         if (providerName.equals(WeatherGadgetProvider1x1.class.getName())) {
            updateViews = WeatherGadgetProvider1x1.buildUpdate(mApplicationContext, appWidgetId, cc, showMessage, message);            
         } else if (providerName.equals(WeatherGadgetProvider2x2.class.getName())) {
            updateViews = WeatherGadgetProvider2x2.buildUpdate(mApplicationContext, appWidgetId, cc, showMessage, message);
         } else if (providerName.equals(WeatherGadgetProvider4x1.class.getName())) {
            updateViews = WeatherGadgetProvider4x1.buildUpdate(mApplicationContext, appWidgetId, cc, showMessage, message);
         }
         
         if (updateViews != null) {
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);            
         }
      }      
   }
   
   /**
    * Posts a severe-alert notification for one widget's location, listing alerts not yet shown
    * that pass that widget's urgency filter; the home location is skipped here because
    * createTempNotification covers it.
    */
   static void createNotifications(twcCurrentConditions cc, Context c, int gadgetId) {
      if (mHomeLocId == null || mHomeLocId.compareTo(cc.LocationIdentifier()) != 0) {
         // The per-widget filter is stored as a string; a negative value turns alerts off for that
         // widget.
         int severeFilter = Integer.valueOf(WeatherGadgetConfigurePreferences.getGadgetNotificationFilter(c, gadgetId));
                  
         if (cc.getSevereWeatherAlertCount() > 0 && WeatherGadgetConfigurePreferences.isGadgetConfigDone(c, gadgetId) && severeFilter >= 0) {        
            DataConverter dc = new DataConverter(WeatherGadgetConfigurePreferences.getGadgetUnits(c, gadgetId));
            String tickerText = "";
            
            RemoteViews contentView = new RemoteViews(c.getPackageName(), R.layout.gadget_alert);
    
            // The icon id is a fixed base plus the conditions icon code, so a code of 4 selects
            // the id four past the base.
            contentView.setImageViewResource(R.id.alert_icon, 2130837562 + cc.Icon());
                            
            contentView.setTextViewText(R.id.alert_title, "Now in " + cc.LocationName());
            contentView.setTextViewText(R.id.alert_temp, cc.convertedTemperatureString(dc, c));
            contentView.setTextViewText(R.id.alert_conditions, cc.Conditions());
    
            int  shownSoFar = 0;
                  
            for(int i = 0; i < cc.getSevereWeatherAlertCount(); i++) {
               twcAlert alert = cc.getSevereWeatherAlert(i);                     
               Integer alertId = new Integer(alert.AlertId().intValue());
               
               synchronized(_alertsShown){ 
                  // An alert qualifies once: its id must be new, and its urgency must be
                  // non-negative and at least the filter, so with a filter of 2 urgency 1 is
                  // skipped and urgency 3 is shown.
                  if (!_alertsShown.contains(alertId) && alert.UrgenceyCode().intValue() >= 0 && alert.UrgenceyCode().intValue() >= severeFilter) {                  
                     // The ticker joins every qualifying summary with no separator.
                     tickerText += alert.AlertSummary();
    
                     // Only the first three summaries fit, addressed as alert_severe01 plus 0, 1
                     // or 2.
                     if (shownSoFar < 3) {
                        contentView.setTextViewText(R.id.alert_severe01 + shownSoFar, alert.AlertSummary());
                     }
                     
                     _alertsShown.add(alertId);                  
                     shownSoFar++;
                  }
               }
            }
            
            // With five qualifying alerts the footer reads the click-for-more text followed by "3
            // of 5".
            if (shownSoFar > 3) {         
               contentView.setTextViewText(R.id.alert_click, c.getResources().getString(R.string.gadget_loc_click_for_more) + " 3 of " + shownSoFar);
            }
            
            // Trimming removes from the front of the insertion order; at 27 ids, the two oldest
            // are dropped to get back to 25.
            Iterator<Integer> iterator = _alertsShown.iterator();
            
            // Keep a max of the last 25 alerts in the list.  Keeps the memory and work overhead to a minimum
            while (_alertsShown.size() > MAX_ALERTS_TO_HOLD) {
               iterator.next();
               iterator.remove();
            }
            
            // A notification is posted only if at least one new alert passed the filter.
            if (shownSoFar > 0) {     
               int icon = R.drawable.severe_alert_25x25;
               long when = System.currentTimeMillis();
     
               NotificationManager notificationManager = (NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
               Notification notification = new Notification(icon, tickerText, when);
              
               notification.contentView = contentView;   
               Intent intent = new Intent();         
    
               ComponentName comp = new ComponentName("com.solveren.Weather",
                                                      "com.solveren.Weather.activities.WeatherMainActivity");
               
               intent.setComponent(comp); 
               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.setAction("com.solverenOPEN_FROM_WIDGET");
                  
               // The extra packs id, name, latitude and longitude joined by semicolons.
               intent.putExtra("twcLocExtra",
                               cc.LocationIdentifier() + ";" + cc.LocationName() + ";" + cc.Latitude() + ";" + cc.Longitude());
               
               // Using the widget id as the request code keeps each widget's PendingIntent
               // separate, and FLAG_UPDATE_CURRENT replaces its extras with the latest location.
               PendingIntent contentIntent = PendingIntent.getActivity(c, gadgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);                                
               notification.contentIntent = contentIntent;            
   
               notification.sound = Uri.parse(WeatherGadgetConfigurePreferences.getGadgetRingtone(c, gadgetId));
   
               if (WeatherGadgetConfigurePreferences.getGadgetVibrate(c, gadgetId)) {
                  // Notification.vibrate alternates off and on durations in milliseconds, starting
                  // with a pause.
                  long[] pattern = 
                  { 100,  // Pause
                    200,  // Vibrate
                    150,  // Pause
                    500,  // Vibrate
                  };
                   
                  notification.vibrate = pattern;
               }
               // The widget id is also the notification id, so each widget has at most one alert
               // notification, replaced by the next one.
               notificationManager.notify(gadgetId, notification);
            }
         }
      }
   }

   /**
    * Builds the persistent notification for the home place, showing temperature, conditions and up
    * to three alerts, with a status-bar icon chosen by temperature.
    */
   static void createTempNotification(twcCurrentConditions cc) {   
      // Recording home here is what makes createNotifications skip this location's alerts.
      mHomeLocId = cc.LocationIdentifier();
      // Units come from the application-wide setting, not from any widget's configuration.
      DataConverter dc = new DataConverter(mApplicationContext);
      RemoteViews contentView = new RemoteViews(mApplicationContext.getPackageName(), R.layout.gadget_alert);
      
      contentView.setImageViewResource(R.id.alert_icon, 2130837562 + cc.Icon());
               
      contentView.setTextViewText(R.id.alert_title, "Now in " + cc.LocationName());
      contentView.setTextViewText(R.id.alert_temp, cc.convertedTemperatureString(dc, mApplicationContext));
      contentView.setTextViewText(R.id.alert_conditions, cc.Conditions());

      String tickerText = "";
      int    shownSoFar = 0;           
      long   when = System.currentTimeMillis();

      NotificationManager notificationManager = (NotificationManager)mApplicationContext.getSystemService(NOTIFICATION_SERVICE);

      // Blanks the three alert slots so none show unless filled below.
      contentView.setTextViewText(R.id.alert_severe01, "");
      contentView.setTextViewText(R.id.alert_severe02, "");
      contentView.setTextViewText(R.id.alert_severe03, "");
      
      // Reads the global filter from mPrefs, which must already be set by a worker thread; "0" is
      // the default.
      int severeFilter = Integer.valueOf(mPrefs.getString("twcSevereFilter", "0"));
      
      if (cc.getSevereWeatherAlertCount() > 0) {           
         for(int i = 0; i < cc.getSevereWeatherAlertCount(); i++) {
            twcAlert alert = cc.getSevereWeatherAlert(i);                     
            Integer alertId = new Integer(alert.AlertId().intValue());
            
            synchronized(_alertsShown){                         
               // Unlike createNotifications, already-seen ids are not skipped, so every qualifying
               // alert is listed on each refresh; its id is still added to _alertsShown.
               if (severeFilter >= 0 && alert.UrgenceyCode().intValue() >= 0 && alert.UrgenceyCode().intValue() >= severeFilter) {                  
                  _alertsShown.add(new Integer(alertId.intValue()));               
                  tickerText += alert.AlertSummary();

                  if (shownSoFar < 3) {
                     contentView.setTextViewText(R.id.alert_severe01 + shownSoFar, alert.AlertSummary());
                  }
                  shownSoFar++;
               }
            }
         }
      }
      
      int icon;
      
      // Icon is picked by temperature, clamped to the available range
      if (shownSoFar > 0) {   
         // The converted temperature is clamped to the range -50 to 129 and added to a base id,
         // with a separate base when alerts are shown; 72 gives base plus 72 and 150 gives base
         // plus 129.
         icon = Math.max(Math.min(dc.convertTemp( cc.Temperature(), mApplicationContext), 129),-50) + 2130837695;
      } else {
         icon = Math.max(Math.min(dc.convertTemp( cc.Temperature(), mApplicationContext), 129),-50) + 2130837903;
      }
      
      // A null ticker means the status bar shows no scrolling text when this is posted.
      Notification notification = new Notification(icon, null, when);

      notification.contentView = contentView;
        
      // FLAG_NO_CLEAR keeps clear-all from dismissing it; the REMOVE_NOTIFICATION action cancels
      // it by TEMPID.
      notification.flags |= Notification.FLAG_NO_CLEAR;
      
      Intent intent = new Intent();         

      ComponentName comp = new ComponentName("com.solveren.Weather",
                                             "com.solveren.Weather.activities.WeatherMainActivity");
      
      intent.setComponent(comp); 
      intent.setAction("com.solverenOPEN_FROM_NOTIFICATION");
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         
      PendingIntent contentIntent = PendingIntent.getActivity(mApplicationContext, TEMPID, intent, PendingIntent.FLAG_UPDATE_CURRENT);                                
      notification.contentIntent = contentIntent;   
      // Posting under the same id each time replaces the previous notification.
      notificationManager.notify(TEMPID, notification);
   }

   /* Binder interface through which clients get weather data from the service
    */

   private final IWeatherData.Stub mBinder = new IWeatherData.Stub() {
      // Queues the forecast first, then starts the conditions load and returns the cached object,
      // which may not be loaded yet; callers learn about later data through the registered
      // callbacks.
      public twcCurrentConditions getCurrentConditions(String loc) throws RemoteException {
         getFC(loc, false, false, true);   
         return(getCC(loc, false, false, false));
      }
      
      // Mirror of getCurrentConditions, with conditions queued and the forecast returned.
      public twcForecast getForecast(String loc) throws RemoteException {
         getCC(loc, false, false, true);   
         return(getFC(loc, false, false, false));
      }    
      
      public void monitorLoc(String loc, int id, boolean showNotification, String units, String ringtone, boolean vibrate) throws RemoteException {
              
      }

      public void unMonitorLoc(String loc) throws RemoteException {
              
      }

      public void getWeatherUpdate() throws RemoteException { 
         // goActive fires the update alarm at once, which gives an immediate full refresh.
         goActive();
      }
      
      @Override
      public void unRegisterWeatherChangedCallback( IWeatherServiceWeatherChangedCallback cb) throws RemoteException {
         // Removes the callback from every per-location list as well as the all-locations list,
         // since the caller does not say which it used.
         if (cb != null) {                    
            Enumeration<RemoteCallbackList<IWeatherServiceWeatherChangedCallback>> enumer = mLocalWeatherChangeCallbacks.elements();

            while (enumer.hasMoreElements()) {
               enumer.nextElement().unregister(cb);               
            }

            mAnyWeatherChangeCallbacks.unregister(cb);  
         }
      }

      @Override
      public void registerWeatherChangedCallback(String locid, IWeatherServiceWeatherChangedCallback cb) throws RemoteException {
         if (cb != null) {
            // A null location id subscribes to every location; otherwise the list for that id is
            // created on first use and stored after registering.
            if (locid == null) {
               mAnyWeatherChangeCallbacks.register(cb);
            } else {
               RemoteCallbackList<IWeatherServiceWeatherChangedCallback> s = mLocalWeatherChangeCallbacks.get(locid);
               
               if(s == null){
                  s = new RemoteCallbackList<IWeatherServiceWeatherChangedCallback>();
               }
               
               s.register(cb);
   
               mLocalWeatherChangeCallbacks.put(locid, s);
            }
         }
      }
   };
   
   /**
    * Cancels and re-sets the GETDATA alarm with a start time just in the past, so it fires at once
    * and then every UPDATE_INTERVAL; repeated calls reset the schedule instead of adding alarms,
    * and RTC_WAKEUP wakes the device.
    */
   public synchronized void goActive() {
      Log.d(TAG, "goActive");
   
      if (mAlarmManager == null) {
         mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      }

      // Update weather info every UPDATE_INTERVAL
      if (_activeFetchIntent == null) {
         Intent intent = new Intent(WeatherService.this, WeatherService.class); // explicit intent
         intent.setAction("com.solveren.Weather_SERVICE_GETDATA");
         _activeFetchIntent = PendingIntent.getService(WeatherService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
         
      mAlarmManager.cancel(_activeFetchIntent);            
      
      mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
                                 System.currentTimeMillis() - 10,  // Just fire now 
                                 UPDATE_INTERVAL,  
                                 _activeFetchIntent);      
   }   

   /**
    * Schedules the factoid alarm only the first time in a process, because it runs only while
    * _dailyUpdateIntent is null.
    */
   public synchronized void startDailyUpdate() {
      Log.d(TAG, "dailyUpdate");
   
      if (mAlarmManager == null) {
         mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      }
     
      if (_dailyUpdateIntent== null) {           
         Intent intent = new Intent(WeatherService.this, WeatherService.class); // explicit intent
         intent.setAction("com.solveren.Weather_SERVICE_DAILY_UPDATE");
         _dailyUpdateIntent = PendingIntent.getService(WeatherService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
     
         mAlarmManager.cancel(_dailyUpdateIntent);
         Random generator = new Random();
   
         Date now = new Date();
         // Midnight today plus a random 0 to 4 minutes and 0 to 59 seconds; draws of 3 and 20 give
         // 00:03:20. Later in the day that time is already past, so the alarm fires promptly and
         // then about daily.
         Date firstThingInTheMorning = 
           new Date (now.getYear(), now.getMonth(), now.getDate(), 0, generator.nextInt(5), generator.nextInt(60));
     
         // Plain RTC does not wake the device; the alarm is delivered when the device next wakes.
         mAlarmManager.setRepeating(AlarmManager.RTC, 
                                    firstThingInTheMorning.getTime(),    // Fire first thing in the morning                      
                                    AlarmManager.INTERVAL_DAY,  // basially once a day                          
                                    _dailyUpdateIntent);             
      }
   }

   /**
    * Turns on active mode and starts the one-minute GETDATA_ACTIVE alarm, held in
    * _inactiveFetchIntent, first firing 30 ms from now.
    */
   public synchronized void goActiveFetch() {
      Log.d(TAG, "goActiveFetch");
         
      _fetchActively = true;
   
      if (mAlarmManager == null) {
         mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      }

      if (_inactiveFetchIntent == null) {           
         Intent intent = new Intent(WeatherService.this, WeatherService.class); // explicit intent
         intent.setAction("com.solveren.Weather_SERVICE_GETDATA_ACTIVE");
         _inactiveFetchIntent = PendingIntent.getService(WeatherService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
     }
      
      mAlarmManager.cancel(_inactiveFetchIntent);
      
      mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
                                 System.currentTimeMillis() + 30,    // Just fire now to give the screen a second to respond  
                                 UPDATE_INTERVAL_ACTIVE,  // about once every minute                          
                                 _inactiveFetchIntent);   
   }

   /**
    * Turns off active mode and cancels the one-minute alarm; items still in dataQueue stay there
    * until goActiveFetch sets the alarm again.
    */
   public synchronized void goInactiveFetch() {
      Log.d(TAG, "goInActiveFetch");
   
      _fetchActively = false;

      if (mAlarmManager == null) {
         mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      }

      // The intent is built if missing so the cancel has a matching PendingIntent even when
      // goActiveFetch never ran.
      if (_inactiveFetchIntent == null) {
         Intent intent = new Intent(WeatherService.this, WeatherService.class); // explicit intent
         intent.setAction("com.solveren.Weather_SERVICE_GETDATA_ACTIVE");
         _inactiveFetchIntent = PendingIntent.getService(WeatherService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      mAlarmManager.cancel(_inactiveFetchIntent);  // Whether it was there or not   
   }

   /**
    * Cancels the five-minute and one-minute alarms but not the daily one; the service stops itself
    * only when asked.
    */
   public synchronized void goInActive(boolean stopSelf) {
      Log.d(TAG, "goInActive");
       
      if (mAlarmManager == null) {
         mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      }

      if (_activeFetchIntent == null) {
         Intent intent = new Intent(WeatherService.this, WeatherService.class); // explicit intent
         intent.setAction("com.solveren.Weather_SERVICE_GETDATA");
         _activeFetchIntent = PendingIntent.getService(WeatherService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      mAlarmManager.cancel(_activeFetchIntent);
      
      goInactiveFetch();
       
      if (stopSelf) {
         stopSelf();         
      }
   }

   private static void ProcessError(int nError, String strError) {
   }

   private static void ProcessStatus(String status) {
   }
   
   /**
    * Removes location updates only if a request was made, then clears the flag in every case; it
    * also runs from the timeout TimerTask on the timer thread.
    */
   private synchronized void  stopTrackingMyLocation()
   {     
      Log.d(TAG, "stopTracking");   

      if(_contentIntent != null && _trackingMyLocation) {
         LocationManager locMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);  
         Log.d(TAG, "removing LBS updates(a)");   
         locMgr.removeUpdates(_contentIntent);
      }
      
      _trackingMyLocation = false;
   }   

   /**
    * Returns the best available fix without waiting: the chosen provider's last known location,
    * then GPS, then network, then the last fix delivered to the service. It may start a new
    * location request, whose fix arrives later through the LOCATION_UPDATE action handled in
    * onStart.
    */
   private synchronized Location getLocation(Context c) {
      Location loc;
      LocationManager locMgr = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);  
      
      loc = null;
      
      String provider = getBestProvider(locMgr);

      // With no provider, none of the last-known lookups run, including the GPS and network
      // fallbacks.
      if (provider != null) {
         Log.d(TAG, "provider:" + provider + locMgr.isProviderEnabled(provider));
         
         loc = locMgr.getLastKnownLocation(provider);
      
         if (loc == null) {
            loc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
         }
            
         if (loc == null) {
            loc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
         }               
      }
         
      long now = System.currentTimeMillis();

      // Fall back to the last location reported to the service
      if (loc == null) {
         loc = mLastLocation;
      }
      
      // Tracking starts when the last request is over 30 minutes old, or when there is no fix at
      // all and it is over 5 minutes old; a null fix 10 minutes after the last request starts
      // tracking, and a present one does not.
      if (((now - mLastLocationRefresh) > (1000 * 60 * 30)) ||                  //      Too old anyway refresh       
          (loc == null && (now - mLastLocationRefresh) > (1000 * 60 * 5))) {    // And we have nothing so refresh
         // Check for location
         startTrackingMyLocation(c);
      }
      
      return(loc);
   }            
   
   /**
    * Returns true only for one device string with an OS release at or below 1.5 and a matching
    * incremental build string.
    */
   public static boolean NetworkFixDoesntWork() {
      double release = 0.0;
      
      try {
         release = Double.parseDouble(Build.VERSION.RELEASE);
      } catch(NumberFormatException e) {
         // Strips everything but whitespace, digits and dots, so "2.1-update1" becomes "2.11"; if
         // that still does not parse, release stays 0.0, which passes the 1.5 test.
         String output = Build.VERSION.RELEASE.replaceAll("[^\\s0-9.]", "");
         Log.d(TAG, "NFDW" + output);
         try {
            release = Double.parseDouble(output);
         } catch(Exception ex) {
            Log.e(TAG, "NFDW2" + ex.toString());            
         }                                             
      } catch(Exception e) {
         Log.e(TAG, "NFDW" + e.toString());
      }
      
      return(Build.DEVICE.compareTo("SPH-M900") == 0 &&
             release <= 1.5 &&
             Build.VERSION.INCREMENTAL.compareTo("CJ05") == 0);
   }
   
   /**
    * Forces GPS when the check above is true; otherwise asks for a coarse, no-cost provider among
    * enabled ones, which gives null if none matches.
    */
   private String getBestProvider(LocationManager locMgr) {
      String provider;
      
      if (locMgr == null || NetworkFixDoesntWork()) {
         provider = LocationManager.GPS_PROVIDER;
      } else {             
         final Criteria locCriteria = new Criteria();
          
         locCriteria.setAccuracy(Criteria.ACCURACY_COARSE);             
         locCriteria.setAltitudeRequired(false); 
         locCriteria.setBearingRequired(false);
         locCriteria.setCostAllowed(false);
         locCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
         locCriteria.setSpeedRequired(false);         
             
         provider = locMgr.getBestProvider(locCriteria, true);
      }
      
      return(provider);
   }
   
   /**
    * Starts broadcast-based location updates from one provider with a GPS_TIMEOUT_INTERVAL cutoff;
    * a null provider leaves the tracking flag false.
    */
   private void trackProvider(LocationManager locMgr, String provider) {            
      if (provider != null) {
         if (_contentIntent == null) {                             
            final Intent moved = new Intent(); 
            moved.setAction("com.solverenLBS_UPDATE");
               
            // Request code -3 and FLAG_UPDATE_CURRENT make this broadcast intent one fixed
            // PendingIntent, which removeUpdates later matches.
            _contentIntent = PendingIntent.getBroadcast(this, -3, moved, PendingIntent.FLAG_UPDATE_CURRENT);          
         }
         
         _gpsTimer.cancel();
         _gpsTimer = new Timer();  
   
         _gpsTimer.schedule(
            new TimerTask() {
                      public void run() {
                         // Means we didn't find anything!!!!!
                         stopTrackingMyLocation();
                      }
                     
                    }, GPS_TIMEOUT_INTERVAL );      // No real reason to track this too long or consume all the tower/GPS juice
            
         // Stamping the request time keeps getLocation from starting another request for at least
         // 5 minutes even if no fix arrives.
         mLastLocationRefresh = System.currentTimeMillis();
         // A minimum time and distance of 0 ask for every update the provider produces. The
         // broadcast comes back as com.solverenLBS_UPDATE.
         locMgr.requestLocationUpdates(provider, 0, 0, _contentIntent );
         
         _trackingMyLocation = true;
      }     
   }

   public synchronized void startTrackingMyLocation(Context c) {
      // Skips the request while one is already active.
      if (!_trackingMyLocation) {
         LocationManager locMgr = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);   
      
         if (locMgr != null) {
            trackProvider(locMgr, getBestProvider(locMgr));
         
            Log.d(TAG, "startTrackingRequest");
         }
      }
   }

   /**
    * Sends an explicit start intent to this service; onStart then acts on the action string.
    */
   public static void doAction(Context context, String action) {
      final Intent serviceIntent = new Intent(context, WeatherService.class);
      
      serviceIntent.setAction(action);
      context.startService(serviceIntent);
   }

   public static void sendGoInactive(Context context) {
      doAction(context, "com.solveren.Weather_SERVICE_GOINACTIVE");      
   }
   
   public static void sendGoActive(Context context) {
      doAction(context, "com.solveren.Weather_SERVICE_GOACTIVE");      
   }
   
   public static void sendUpdate(Context context) {
      doAction(context, "com.solveren.Weather_SERVICE_UPDATE");      
   }
   
   /**
    * The Location goes in as a parcelable extra under "location", the key onStart reads back.
    */
   public static void sendLocationUpdate(Context context, Location location) {
      final Intent serviceIntent = new Intent(context, WeatherService.class);
      
      serviceIntent.setAction("com.solveren.Weather_SERVICE_LOCATION_UPDATE");
      serviceIntent.putExtra("location", location);
         
      context.startService(serviceIntent);
   }

   public static void removeNotification(Context context) {
      final Intent serviceIntent = new Intent(context, WeatherService.class);
      
      serviceIntent.setAction("com.solveren.Weather_SERVICE_REMOVE_NOTIFICATION");     
      context.startService(serviceIntent);
   }   

   // This is for continuous monitoring - fetching or prefetching
   public static void startActiveFetching(Context context) {
      doAction(context, "com.solveren.Weather_SERVICE_ACTIVE_FETCH");      
   }

   // NOT monitoring just fetching anything not cached once in awhile in the background
   public static void stopActiveFetching(Context context) {
      doAction(context, "com.solveren.Weather_SERVICE_INACTIVE_FETCH");           
   }
   
   /**
    * Handles completion of a conditions load; mInt is the tag given at construction, either a
    * widget id or one of the negative markers, and mExtraData holds the loaded object.
    */
   static class CCHandler extends twcBaseWeatherData.PostHandler {
      CCHandler(int i) {
         super(i);
      }
      
      public void run(String response) {        
         twcCurrentConditions twcCC = (twcCurrentConditions)mExtraData;
        
         synchronized(mCurrentConditionsSet) {
            // Puts the object back under its id, restoring an entry that an earlier error removed.
            mCurrentConditionsSet.put(twcCC.LocationIdentifier(), twcCC);                                 
         }
            
         // The home notification is posted for the home tag or when the id matches the saved home
         // id, ignoring case.
         if (mInt == CC_FOR_HOME || twcCC.LocationIdentifier().equalsIgnoreCase(mPlaces.getHomeLocationId())) {
            createTempNotification(twcCC);               
         }
         
         // A positive tag is a widget id: that widget and every widget waiting on the same
         // location are redrawn, and no binder callbacks are sent.
         if (mInt > 0) { // Coming from the widget load/search
            updateWidget(mInt, twcCC, false, null);
            
            HashSet<Integer> hs = mWidgetLocs.get(twcCC.LocationIdentifier());
            
            if (hs != null) {
               Iterator<Integer> iterator = hs.iterator();
                  
               while (iterator.hasNext()) {
                  Integer i = iterator.next();                
                  updateWidget(i.intValue(), twcCC, false, null);                                                  
               }
            }
            
            // The waiting set is removed after one use, and the next update pass rebuilds it if
            // needed.
            mWidgetLocs.remove(twcCC.LocationIdentifier());

         } else { // Coming from the service
            Log.d(TAG, "CCHANDLER" + twcCC.LocationIdentifier());
            // Loads started by getCC or getFC reach binder clients only through this branch.
            doCCCallbacks(twcCC);              
         }
      }
      
      /**
       * Drops the failed entry so the next request creates a new object instead of reusing a
       * failed one.
       */
      public void error(int code, String error) {
         twcCurrentConditions twcCC = (twcCurrentConditions)mExtraData;
         
         if (twcCC != null) {
            if (twcCC.LocationIdentifier() != null && twcCC.LocationIdentifier().length() > 0) {
               mCurrentConditionsSet.remove(twcCC.LocationIdentifier());                  
            }               
         }
         
         WeatherService.ProcessError(code, error);
      }      
      public void status(String status) {
         WeatherService.ProcessStatus(status);
      } 
   }
      
   /**
    * Handles completion of a forecast load by storing it and sending forecast callbacks; forecasts
    * never drive widgets or notifications.
    */
   static class FCHandler extends twcBaseWeatherData.PostHandler {
      public void run(String response) {        
         twcForecast twcFC = (twcForecast)mExtraData;
        
         synchronized(mForecastSet) {
            mForecastSet.put(twcFC.LocationIdentifier(), twcFC);                                 
         }
            
         Log.d(TAG, "FCHANDLER" + twcFC.LocationIdentifier());
         doFCCallbacks(twcFC);          
      }
      
      /**
       * Same cleanup as CCHandler.error, applied to the forecast cache.
       */
      public void error(int code, String error) {
         twcForecast twcFC = (twcForecast)mExtraData;
         
         if (twcFC != null) {
            if (twcFC.LocationIdentifier() != null && twcFC.LocationIdentifier().length() > 0) {
               mForecastSet.remove(twcFC.LocationIdentifier());                  
            }               
         }
         
         WeatherService.ProcessError(code, error);
      }      
      public void status(String status) {
         WeatherService.ProcessStatus(status);
      } 
   }
}
