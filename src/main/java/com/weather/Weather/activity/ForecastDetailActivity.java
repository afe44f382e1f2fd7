/*
 * Shows a landscape-only detailed forecast for the current saved location, and finishes itself
 * whenever it is in portrait. onCreate builds the action bar location drop-down and, on tablets in
 * landscape, a horizontal forecast list whose column views send positions to
 * LandscapeHourlyNowcastHandler, which rewrites, hides or shows the hourly header. While resumed,
 * onChange takes each location change, replaces the snapshot, queues an ad refresh and requests
 * combined weather data, which ForecastComboWeatherReceiver applies to the adapters on the UI
 * thread. The forecast results, the header holder and the last handler message live in static
 * fields shared by the handler, the receiver and updateLastUpdateTime. In the drop-down, entry 0
 * is follow-me, entries 1 to count are saved locations and count + 1 opens manage locations.
 */
package com.weather.Weather.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.debug.hv.ViewServer;
import com.solveren.Weather.R;
import com.sessionm.api.ext.SessionM;
import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.dfpp.ads.AdCallData;
import com.weather.Weather.dfpp.ads.TwcAdView;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.sessionm.SessionMSherlockFragmentActivity;
import com.weather.Weather.util.FindMeUtil;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.LastUpdatedUtil;
import com.weather.Weather.util.OOMExceptionHandler;
import com.weather.Weather.util.SearchUtil;
import com.weather.Weather.util.ShareUtil;
import com.weather.Weather.util.UIUtil;
import com.weather.Weather.view.ActivityIndicatorHelper;
import com.weather.Weather.view.FeedbackViewHelper;
import com.weather.Weather.view.ForecastDetailLandscapeListAdapter;
import com.weather.Weather.view.ForecastDetailListAdapter;
import com.weather.Weather.view.HorizontialListView;
import com.weather.Weather.view.LandscapeDailyForecastColumnView;
import com.weather.Weather.view.LandscapeHourlyForecastColumnView;
import com.weather.Weather.view.TutorialViewHelper;
import com.weather.Weather.view.WeatherLocationListAdapter;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.NarrativeForecast;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.LocationChangeBroadcaster;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.util.ChangeBroadcaster;
import com.weather.dal.util.ExceptionUtil;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The interfaces implemented here are served by onNavigationItemSelected, onChange,
 * updateLastUpdateTime and isOkForAdRefresh.
 */
public final class ForecastDetailActivity extends SessionMSherlockFragmentActivity
        implements ActionBar.OnNavigationListener, ChangeBroadcaster.ChangeListener<LocationChange>,
        UpdateTimeable, TwcAdView.AdRefreshEligibility {

    private static final String TAG = "ForecastDetailActivity";

    /**
     * Bundle key set in onSaveInstanceState when a tutorial overlay is on screen, so
     * onRestoreInstanceState can show it again after recreation.
     */
    private static final String TUTORIAL_KEY = "display_tutorial";

    private SearchUtil searchUtil;

    private ListView portraitListView;

    private ForecastDetailListAdapter forecastDetailAdapter;

    private HorizontialListView landscapeListView;

    /** Handler that receives and updates the hourly forecast column on the landscape UI based on measurements from the landscape views */
	private LandscapeHourlyNowcastHandler handler;

    private ForecastDetailLandscapeListAdapter forecastDetailLandscapeAdapter;

    /**
     * True from onCreate until the first onNavigationItemSelected call, which is only logged, so
     * that first callback neither changes the current location nor sends beacons.
     */
    private boolean initialLaunch;

    // true once the activity has been paused - false otherwise
    private boolean isLaunchFromBackground;

    private WeatherLocationListAdapter weatherLocationListAdapter;

    private RelativeLayout mainLayout;

    private Menu menu;

    // Handler to update the time
    private UpdateTimeableHandler updateTimeableHandler;

    // allow ad refresh when ok
    private boolean okForAdRefresh;

    // snapshot of locations
    private SavedLocationsSnapshot snapshot;
    
    /**
     * These are static so that the static handler can read them; each successful weather response
     * overwrites them, and they outlive any single activity instance.
     */
    private static DailyForecast dailyForecastResult;
    private static NarrativeForecast narrativeForecastResult;

    /**
     * Replaced on each landscape tablet onCreate; the handler always writes into the header
     * created last.
     */
    private static ViewHolderHourlyHeader hourlyHeader;

    /**
     * Milliseconds the refresh activity indicator stays visible, so 3000 is three seconds.
     */
    private static final long DISPLAY_DURATION = 3000L;

    /**
     * File name that startSharing saves the screenshot under and then builds the share intent
     * from.
     */
    private static final String SHARED_FILE_NAME = "twc_share.jpg";

    /*
     * The last updated time stamp text.
     */

    private static String lastUpdatedString;
    
    /**
     * Holds the last what value the handler received, and updateLastUpdateTime replays it to
     * redraw the header; 0 is the first day part.
     */
    private static int lastReceivedMessageValue = 0;

    static {
        // Placeholder until updateLastUpdateTime computes the real text.
        lastUpdatedString = "-";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Configuration configuration = getResources().getConfiguration();
        // In portrait the activity closes at once, so none of the fields below are set, and later
        // callbacks must allow for nulls.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            finish();
        } else {
            TwcAdView.resetNextRequestMinimumMillis();
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(weatherLocationListAdapter, this);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Copy of the saved locations taken now; onNavigationItemSelected, startSharing and
            // updateLastUpdateTime read it until onChange replaces it.
            snapshot = SavedLocations.get().createSnapshot();
            initialLaunch = true;
            int currentLoc = snapshot.getCurrentLocationIndex();
            // -1 is not a list position; follow-me (-2) maps to entry 0 and saved index i to i + 1.
            if (currentLoc != -1) {
                // For example, saved index 2 selects drop-down entry 3.
                actionBar.setSelectedNavigationItem((currentLoc == -2) ? 0 : currentLoc + 1);
            }

            // Adapter for the location drop-down; onResume hands it to the action bar again and
            // onDestroy unregisters it.
            weatherLocationListAdapter = new WeatherLocationListAdapter(this);

            // List position the caller asked to open at, 0 when the extra is absent.
            int position = getIntent().getIntExtra("position", 0);
            // The landscape list, header and handler exist only on tablets; on landscape phones
            // they stay null, which the null checks in updateLastUpdateTime and the receiver
            // depend on.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && UIUtil.isTablet(this)) {
                forecastDetailLandscapeAdapter = new ForecastDetailLandscapeListAdapter(this);
                mainLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.forecast_detail_landscape, null);
                setContentView(mainLayout);

                hourlyHeader = new ViewHolderHourlyHeader(findViewById(R.id.forecast_detail_hourly_header));
                landscapeListView = (HorizontialListView) findViewById(R.id.forecast_detail_adapter_view_landscape);

                landscapeListView.setAdapter(forecastDetailLandscapeAdapter);

                // the handler hides the hourlyHeader if the 
                // Activity is launched at > 1 initial position
                int initialPos = position;
                // A requested position of 10 is passed to the adapter as 9; every other value
                // passes unchanged.
                if (initialPos == 10) {
                    initialPos--;
                }
                forecastDetailLandscapeAdapter.setInitialPosition(initialPos);

                handler = new LandscapeHourlyNowcastHandler();
                // Starting past position 1 hides the header at once through the handler's -1 case;
                // for example, position 5 hides it and position 1 keeps it.
                if (position > 1) {
                    handler.sendEmptyMessage(-1);
                }

                // Reads the full display width in pixels to set the column transition ranges.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                
                // Hourly columns get 0, width / 2 and width, and daily columns get width / 2 and
                // three quarters of the width, both reporting to handler; a 1280 px screen gives
                // 0, 640, 1280 and 640, 960.
                LandscapeHourlyForecastColumnView.setTransitionThreshold(0, width / 2, width, handler);
                LandscapeDailyForecastColumnView.setTransitionThreshold(width / 2, (int) (width * .75f), handler);
            }
            TwcCfgBeacons.sendBeacon(this, "display-page:weather:detail");
            
            // Debug server builds register this window with ViewServer and install an
            // out-of-memory handler on the current, UI, thread.
            if (FlagshipApplication.isBuildServerDebug()) {
                Log.d(TAG, "is debug!!!");
                ViewServer.get(this).addWindow(this);
                Thread.currentThread().setUncaughtExceptionHandler(
                        new OOMExceptionHandler(TAG));
            }
            
            // Must exist before updateLastUpdateTime, which schedules the next run through it.
            updateTimeableHandler = new UpdateTimeableHandler(this);
            updateLastUpdateTime();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the hourly forecast tutorial on first use, placed in the layout that
        // getForecastLayout returns.
        TutorialViewHelper.displayTutorialOnFirstUse(this, getForecastLayout(), TwcPrefs.Keys.TUTORIAL_FORECAST_HOURLY);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Configuration configuration = getResources().getConfiguration();
        // Only landscape has a forecast layout, and the key is stored only while a tutorial view
        // is inside it.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout forecastLayout = getForecastLayout();
            if (forecastLayout != null) {
                RelativeLayout tutorialLayout = (RelativeLayout) forecastLayout.findViewById(R.id.tutorial_forecast_detail);
                if (tutorialLayout != null) {
                    outState.putBoolean(TUTORIAL_KEY, true);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // containsKey is enough because only true is ever stored; the key is removed after the
        // tutorial is shown again.
        boolean restoringTutorial = savedInstanceState.containsKey(TUTORIAL_KEY);
        if (restoringTutorial) {
            RelativeLayout rl = getForecastLayout();
            TutorialViewHelper.displayTutorial(this, rl, TwcPrefs.Keys.TUTORIAL_FORECAST_HOURLY);
            savedInstanceState.remove(TUTORIAL_KEY);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the drop-down callbacks each time the activity returns to the foreground.
        getSupportActionBar().setListNavigationCallbacks(weatherLocationListAdapter, this);
		// Location changes are received only between onResume and onPause, where the listener is
		// removed.
		LocationChangeBroadcaster.get().addListener(this);
        if (FlagshipApplication.isBuildServerDebug()) {
            ViewServer.get(this).setFocusedWindow(this);
       }
        // Ads may refresh only while the activity is resumed; onPause clears this, and
        // isOkForAdRefresh reports it.
        okForAdRefresh = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // isLaunchFromBackground is set in onPause and is not reset in this class, so every focus
        // gain after the first pause sends both beacons.
        if (isLaunchFromBackground && hasFocus) {
			TwcCfgBeacons.sendBeacon(this, "return-from-background");
			TwcCfgBeacons.sendBeacon(this, "display-page:weather:detail");
            
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {  
        isLaunchFromBackground = true;
		LocationChangeBroadcaster.get().removeListener(this);
        super.onPause();
        okForAdRefresh = false;
    }
	
	@Override
    public void onDestroy() {
        if (FlagshipApplication.isBuildServerDebug()) {
            ViewServer.get(this).removeWindow(this);
        }
        // Null when onCreate returned early in portrait without creating the adapter.
        if (weatherLocationListAdapter != null) {
            weatherLocationListAdapter.unregister();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // get sessionm instance
        SessionM sessionM = SessionM.getInstance();

        // Back first closes an open tutorial overlay and any presented SessionM activity; only
        // when neither is showing does it finish the activity.
        RelativeLayout forecastLayout = getForecastLayout();
        View current = TutorialViewHelper.getCurrentTutorial(this);
        if (current != null || sessionM.isActivityPresented()) {
            // check tutorial
            if (forecastLayout != null && current != null) {
                forecastLayout.removeView(current);
            }
            // check activity
            if (sessionM.isActivityPresented()) {
                sessionM.dismissActivity();
            }
        } else {
            finish();
        }
    }

    /**
     * Handle the location changes that are initiated from within this page.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (initialLaunch) {
            initialLaunch = false;
            Log.i(TAG, "in initialLaunch " + itemPosition);
        } else {
           	// check to see if user has selected a location in the location drop down
           	// and send the beacon for the "location-selected-from-list".
           	boolean wasLocationChanged = false;
			// Entries above 0 count as a change only when they differ from the current saved index
			// + 1 and are not past the saved count; with 3 saved and current index 1, entry 3
			// counts, while entry 2 and entry 4 (manage) do not.
			if (itemPosition > 0) {
				if (itemPosition != snapshot.getCurrentLocationIndex() + 1 && itemPosition <= snapshot.getCount()) {
					wasLocationChanged = true;
				}
			} else {
				// Entry 0 counts as a change only when a follow-me status exists and follow-me
				// (-2) is not already current.
				if (snapshot.getFollowMeStatus() != null) { 
					if (snapshot.getCurrentLocationIndex() != -2) {
						wasLocationChanged = true;
					}
				}
			}
           	if (wasLocationChanged) {
               	TwcCfgBeacons.sendBeacon(this, "location-selected-from-list");
    			TwcCfgBeacons.sendBeacon(this, "display-page:weather:detail");
           	}
           
        	// Selections take effect only when the snapshot holds locations.
        	if (snapshot.hasLocations()) {
                // Where isOGKindle is true, entry 0 shows the lbs_widget_toast instead of
                // selecting follow-me.
                if (itemPosition == 0 && !UIUtil.isOGKindle()) {
                    if (snapshot.getFollowMeStatus() != null) {
                        SavedLocations.get().setCurrentLocation(-2);
                    }
                } else if (itemPosition == 0) {
                    //display widget toast
                    Toast.makeText(this, getResources().getString(R.string.lbs_widget_toast), Toast.LENGTH_LONG).show();
                } else if (itemPosition == snapshot.getCount() + 1) {
                	// the entry after the saved locations opens the manage locations view
					TwcCfgBeacons.sendBeacon(this, "manage-locations-pressed");
					Intent intent = new Intent(this, ManageLocationsActivity.class);
					startActivity(intent);
                } else {
                    try {
                        // Converts the entry back to its saved index; any Throwable raised is only
                        // logged.
                        SavedLocations.get().setCurrentLocation(itemPosition -1);
                    } catch (Throwable e) {
                   		Log.e(TAG, "can't set current location");
                   		e.printStackTrace();
                    }
                }
            }
        }
         
        // Returns true for every position, so the event always counts as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;
        case R.id.menu_item_share:
       		TwcCfgBeacons.sendBeacon(this, "weather-share");
            startSharing();
            result = true;
            break;
        case R.id.menu_item_settings:
       		TwcCfgBeacons.sendBeacon(this, "settings-selected");
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            result = true;
            break;
        // Only sends a beacon; no screen is opened for this item.
        case R.id.menu_item_feedback:
       		TwcCfgBeacons.sendBeacon(this, "feedback-selected");
            result = true;
            break;
        case R.id.menu_item_send_feedback: 
        {
            // The feedback and help items each open the URI held in a string resource with
            // ACTION_VIEW.
            Intent intentFeedback = new Intent(Intent.ACTION_VIEW, Uri.parse(getText(R.string.options_menu_send_feedback).toString()));
            startActivity(intentFeedback);
            result = true;
            break;
        }
        case R.id.menu_item_report_problem:
            FeedbackViewHelper.displayReportProblem(this);
            result = true;
            break;
        case R.id.menu_item_help:
        {
       		TwcCfgBeacons.sendBeacon(this, "help-selected");
            Intent intentHelp = new Intent(Intent.ACTION_VIEW, Uri.parse(getText(R.string.options_menu_help).toString()));
            startActivity(intentHelp);
            result = true;
            break;
        }
        case R.id.menu_item_refresh:
       		TwcCfgBeacons.sendBeacon(this, "refresh-selected");
            // Only shows the activity indicator for DISPLAY_DURATION; this branch requests no new
            // data.
            ActivityIndicatorHelper.displayActivityIndicator(this, getForecastLayout(), DISPLAY_DURATION);
            result = true;
            break;
        case R.id.menu_item_tutorial_hints:
        {
         	TwcCfgBeacons.sendBeacon(this, "tutorial-selected");
            View current = TutorialViewHelper.getCurrentTutorial(this);
            // Keeps a second tutorial from being stacked on one already shown.
            if (current == null) {
            	TutorialViewHelper.displayTutorial(this, getForecastLayout(), TwcPrefs.Keys.TUTORIAL_FORECAST_HOURLY);
            }
            result = true;
            break;
        }
        case R.id.menu_item_sessionm:
            SessionM.getInstance().presentActivity(com.sessionm.api.SessionM.ActivityType.PORTAL);
            result = true;
            break;
        default:
            // Items not handled here go to the superclass, and its result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns null in portrait, and also in landscape when the landscape layout was never
     * inflated, as on non-tablets, because findViewById finds no such view.
     */
    private RelativeLayout getForecastLayout() {
        RelativeLayout forecastLayout = null;
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            forecastLayout = (RelativeLayout) findViewById(R.id.forecast_detail_landscape);
            Log.i(TAG, "forecastLayout landscape:" + forecastLayout);
        }
        return forecastLayout;
    }
    


    @Override
    public boolean onCreateOptionsMenu(Menu menuArg) {
        // Keeps the menu for onSearchRequested and wires the search item so that a location found
        // by search goes to LocationReceiver.
        getSupportMenuInflater().inflate(R.menu.menu, menuArg);
        menu = menuArg;
        super.onCreateOptionsMenu(menuArg);
        LocationReceiver locationReceiver = new LocationReceiver();
        searchUtil = new SearchUtil();
        searchUtil.setupSearchMenuItem(this, menuArg, R.id.search, locationReceiver);
        return true; // You must return true for the menu to be displayed;
                     // if you return false it will not be shown.
    }

    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    @Override
    public boolean onSearchRequested() {
        // Depends on onCreateOptionsMenu having stored menu; the search key opens the search item
        // in the action bar.
        menu.performIdentifierAction(R.id.search, 0);
        return true;
    }

    @Override
    public void onChange(LocationChange locationChange) {
        // Changes that carry the UPDATED flag are ignored; any other change replaces the snapshot
        // and reloads the page data.
        if (!locationChange.getFlags().contains(LocationChange.Flags.UPDATED)) {
			FindMeUtil.activateLBSIfNeeded(locationChange.getSnapshot());
            snapshot = locationChange.getSnapshot();
			TwcLocation current = snapshot.getCurrentLocation();
            TwcAdView.queueRefresh(this, new AdCallData(current, "weather.detail"));
            // One combined request covers the five weather parts this page uses, and
            // ForecastComboWeatherReceiver handles the result.
            final EnumSet<WeatherType> weatherSet = EnumSet.of(WeatherType.CurrentConditions, WeatherType.DailyForecast, WeatherType.NarrativeForecast,
                    WeatherType.HourlyForecast, WeatherType.SunriseSunset);
            ComboWeatherReceiver currentReceiver = new ForecastComboWeatherReceiver(weatherSet);
            ComboWeatherConnection cwConnect = new ComboWeatherConnection(currentReceiver);
            cwConnect.request(current, null, false);
            
            // Updates the drop-down on the UI thread, using the same -2 to 0 and i to i + 1
            // mapping as onCreate.
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
                    int locationIndex = snapshot.getCurrentLocationIndex();
                    getSupportActionBar().setSelectedNavigationItem ( (locationIndex == -2) ? 0: locationIndex + 1);
					
				}
			});
        }
	}

    private void startSharing() {
        // Captures the whole window through the decor view, saves it as SHARED_FILE_NAME, then
        // shares that file with the current location name added to the share text.
        final View mainView = getWindow().getDecorView();
        // Save the current image to the local storage so that it can be transferred
        ShareUtil.saveBitmapFromView(getBaseContext(), mainView, SHARED_FILE_NAME);

        final Intent shareIntent = ShareUtil.buildShareIntent(getBaseContext(), SHARED_FILE_NAME, getString(R.string.share_detailed_forecast) + snapshot.getCurrentLocation().getName());
      
        Resources r = getResources();
        // If the chooser cannot be started, a toast reports it instead of the exception escaping.
        try {
            startActivity(Intent.createChooser(shareIntent, r.getString(R.string.share_intent_chooser_title)));
        } catch (Exception ex) {
            // show toast when sharing can't be launched
            Toast.makeText(this, r.getString(R.string.toast_unable_to_launch_share), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Sets the last updated string.
     */

    private static void setLastUpdatedString(final String arg) {
        lastUpdatedString = arg;
    }

    /*
     * Function to update the last time stamp
     */

    @Override
    public void updateLastUpdateTime() {
        // Looks up the last update time for the current index, formats it, passes it to the
        // landscape adapter, replays the header message, then schedules the next run.
        long lastUpdateTimeMillis = snapshot.getLastUpdatedTime(snapshot.getCurrentLocationIndex());
        setLastUpdatedString(LastUpdatedUtil.calculateLastUpdatedString(this, lastUpdateTimeMillis));
        if (forecastDetailAdapter != null){
        	//it doesn't have the header for updated timestamp now
        }
        if (forecastDetailLandscapeAdapter != null) {
            forecastDetailLandscapeAdapter.updateTimeStamp(lastUpdatedString);
        }
        // if there are already updated narrative forecast values, call on them to recalculate
        if (narrativeForecastResult != null && handler != null) {
        	// Resends the last header message so the header is rebuilt from the stored forecast;
        	// if that message was -1, the header is hidden again.
        	handler.sendEmptyMessage(lastReceivedMessageValue);
        }
        // A delay of zero or less schedules nothing, which ends the periodic updates.
        long delayMillis = LastUpdatedUtil.calculateDelayBeforeNextUpdate(lastUpdateTimeMillis);
        if (delayMillis > 0) {
            updateTimeableHandler.updateTimeDelayed(delayMillis);
        }
    }

    @Override
    public boolean isOkForAdRefresh() {
        return okForAdRefresh;
    }

    /*
     *  Handler that receives positions from the landscape views and updates or shows/hides the hourly forecast header
     */
    private static class LandscapeHourlyNowcastHandler extends Handler {

		@Override
        public void handleMessage(Message msg) {
			// Every message is recorded, hide and show included, so updateLastUpdateTime can
			// replay it.
			lastReceivedMessageValue = msg.what;
	    	// Non-negative values are day-part indexes passed to setData, -1 hides the header and
	    	// -2 shows it, and any other negative value is only recorded.
	    	if (msg.what >= 0) {
				hourlyHeader.setData(msg.what, 0, narrativeForecastResult, dailyForecastResult);
	    	} else if (msg.what == -1) {
	    		hourlyHeader.hide();
	    	} else if (msg.what == -2) {
	    		hourlyHeader.show();
	    	}
	    }
	}
    
	/**
	 * Holds the two text views of the hourly header found inside the view passed in.
	 */
	private static final class ViewHolderHourlyHeader {
		private final TextView txtDayDate;
		private final TextView txtWeatherDetail;

		ViewHolderHourlyHeader(final View view){
			this.txtDayDate 	 = (TextView) view.findViewById(R.id.txt_fortyeight_day_date);
			this.txtWeatherDetail= (TextView) view.findViewById(R.id.txt_fortyeight_weather_detail);
		}
		 /*
		  *  Sets the day part and weather detail strings for the hourly nowcast header column
		  */

		public void setData(int dayPart, int preCipConcise, NarrativeForecast narrativeForecast, DailyForecast dailyForecast) {
			// The day-part label is upper-cased in the default locale, and the phrase for the same
			// index goes below it.
			this.txtDayDate.setText(narrativeForecast.getDayPart(dayPart).toUpperCase(Locale.getDefault()));
			this.txtWeatherDetail.setText(narrativeForecast.getPhrase(dayPart));
        }
		
		public void show() {
			txtDayDate.setVisibility(View.VISIBLE);
			txtWeatherDetail.setVisibility(View.VISIBLE);
		}
		
		public void hide() {
			// INVISIBLE keeps the header's space in the layout, so the surrounding views do not
			// move.
			txtDayDate.setVisibility(View.INVISIBLE);
		 txtWeatherDetail.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Takes the combined weather response; when it has errors, only the first one is logged, and
     * otherwise the results are applied on the UI thread.
     */
    private class ForecastComboWeatherReceiver extends ComboWeatherReceiver {
        public ForecastComboWeatherReceiver(Set<WeatherType> typeSet) {
            super(typeSet);
        }

        @Override
        public void onFinished(ComboWeatherResponse response) {
            if (!response.hasErrors()) {
                final ComboWeatherResponse comboResponse = response;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	int orientation = getResources().getConfiguration().orientation;
                    	
                    	
                    	// The narrative result is stored for every successful response, before the
                    	// orientation branch.
                    	narrativeForecastResult = (NarrativeForecast) comboResponse.getResponse(WeatherType.NarrativeForecast);
                    	
                    	
                        // On landscape tablets the landscape adapter takes the data; otherwise the
                        // daily forecast is stored and the portrait adapter, if any, takes the
                        // data.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE && UIUtil.isTablet(ForecastDetailActivity.this)) {
                            if (forecastDetailLandscapeAdapter != null) {
                                forecastDetailLandscapeAdapter.dataUpdated(comboResponse);
                                // Scroll limits are read after dataUpdated, so they reflect the
                                // new data.
                                landscapeListView.setMaxX(forecastDetailLandscapeAdapter.getMaxX());
                                landscapeListView.setInitialX(forecastDetailLandscapeAdapter.getInitialXPosition());
                                forecastDetailLandscapeAdapter.notifyDataSetChanged();
                            }
                        } else {
                        	dailyForecastResult = (DailyForecast)comboResponse.getResponse(WeatherType.DailyForecast);
                            if (forecastDetailAdapter != null) {
                                forecastDetailAdapter.dataUpdated(comboResponse);
                                portraitListView.setSelection(forecastDetailAdapter.getConvertedInitialPosition());
                                forecastDetailAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            } else {
                ExceptionUtil.logExceptionError(TAG, "onFinished(): ", response.getFirstError());
            }
        }

    }

    /**
     * Takes a location chosen through search; on success it is added to the saved locations with
     * the string form of userData, and a page beacon is sent.
     */
    private static final class LocationReceiver implements Receiver<TwcLocation> {
        @Override
        public void onError(Throwable error, @Nullable Object userData) {
            // A non-null userData is cast to TwcLocation to name it in the log.
            ExceptionUtil.logExceptionError(TAG, "LocationReceiver.onError for location:" + ((userData == null) ? "null" : ((TwcLocation) userData).getName()), error);
        }
    
        @Override
        public void onCompletion(TwcLocation twcLocation, Object userData) {
            Log.i(TAG, "LocationReceiver.onCompletion result: " + ((twcLocation == null) ? "null" : twcLocation.toFullString()));
            if (twcLocation != null) {
                SavedLocations.get().addLocation(twcLocation, userData.toString(), -1);
                TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "display-page:weather:detail");

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotating to portrait clears the landscape views and closes the activity, while a
        // landscape change keeps the current views.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mainLayout != null) {
                mainLayout.removeAllViews();
            }
            this.finish();
        }
    }

    @Override
    public int getMainLayoutId() {
        // Reports the landscape root id as this activity's main layout.
        return R.id.forecast_detail_landscape;
    }

}
