/*
 * Shows a Google MapView with a weather overlay and tappable location markers. It restores its
 * layer, point-type, satellite, traffic and current-location choices from the twcprefs
 * preferences, saves them again, and returns to its caller with a result code. Conditions loads,
 * searches, reverse lookups of the device position, ad loads and traffic-camera checks all report
 * back by posting messages to the single handler field, whose integer codes tie these flows
 * together. Redraws go through StartDraw, RedrawMap and DrawComplete, which share three flags so
 * that touches and menu choices collapse into one delayed invalidate. onResume starts a
 * self-repeating series refresh, and onPause and onStop cancel it.
 */
package com.solveren.Weather.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solveren.Weather.R;
import com.solveren.Weather.data.AdImage;
import com.solveren.Weather.data.DataPointType;
import com.solveren.Weather.data.MeasurementType;
import com.solveren.Weather.data.WeatherOverlayStyle;
import com.solveren.Weather.data.ads.AdCallHandler;
import com.solveren.Weather.data.ads.DynamicConfig;
import com.solveren.Weather.data.trafficcameras.CameraHandler;
import com.solveren.Weather.data.twcBaseWeatherData;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.data.twcMapOverlay;
import com.solveren.Weather.data.twcSearch;
import com.solveren.Weather.data.twcSearchResult;
import com.solveren.Weather.data.twcSelectLocation;
import com.solveren.Weather.interfaces.BeaconPage;
import com.solveren.Weather.utils.DataConverter;
import com.solveren.Weather.utils.StringLocation;
import com.solveren.service.WeatherService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.util.List;

/**
 * Acts as the LocationListener for single-shot position requests, and as the BeaconPage whose
 * getters describe this screen when it is passed to throwPageBeacon.
 */
public class WeatherMapActivity extends MapActivity implements LocationListener, BeaconPage {
	
	/**
	 * Static, so every instance of this activity shares one search object; onCreate builds it only
	 * while the field is still null, and goSearch registers a new PostHandler on it before each
	 * place lookup.
	 */
	private static twcSearch		mSearch 				= null;
	private DataConverter			mDataConverter;
    private twcSelectLocation		mSearchResult;
    private ImageView				mAd;
    private FrameLayout				mFrame;
	/**
	 * Static like mSearch and mCC, so these outlive any one instance; each onCreate points the ad
	 * handler's PostHandler at the new instance, and message 303 shows whatever mAdImage holds,
	 * which stays null until a creative has been fetched.
	 */
	protected static AdImage		mAdImage				= null;
	public static AdCallHandler		mAdCallHander			= null;
	private DynamicConfig			mDynamicConfig;
	
    /**
     * Current conditions for the selected location, shared statically; message 304 reloads it, and
     * on completion it is replaced by the object the callback supplies, which then feeds the ad
     * call and the page beacon.
     */
    private static twcCurrentConditions	mCC = new twcCurrentConditions();
	
	private MapView					mTwcMapView				= null;
	private MapController			mTwcMapController		= null;

	private twcMapOverlay			mTwcWxMapOverlay		= null;
    /**
     * The selected location in the string form that StringLocation parses and produces, read from
     * and written to the CurrentLocation preference. mStrTrafficLocation keeps the location ID
     * last sent to a traffic-camera check, so SaveCurrentLocation starts a new check only when the
     * ID changes.
     */
    private String					mStrSelectedLocation	= "";
    private String					mStrTrafficLocation		= "";
    private MeasurementType 		mUnits 					= MeasurementType.English;
    private String					mStrSearchTarget 		= "";
    /**
     * Three flags steer drawing. mBoolRedrawPending is true from the moment RedrawMap posts a
     * redraw until the handler runs it. mBoolDrawing is true from StartDraw until DrawComplete and
     * blocks further StartDraw calls. mBoolClearToDraw is false while a touch-down on empty map is
     * in progress, so no redraw is queued in the middle of the gesture.
     */
    private boolean					mBoolRedrawPending 		= false;
    private boolean					mBoolSatelliteState 	= false;
    private boolean					mBoolTrafficState 		= false;
    private LocationManager 		mLocMgr					= null;
    /**
     * The provider name passed to requestLocationUpdates; getMyLocation overwrites it with gps or
     * with the best enabled coarse provider.
     */
    private String					mStrLocProvider			= "gps";
    private boolean					mBoolDrawing			= false;
    private boolean					mBoolClearToDraw		= true;
    private boolean					mBoolAnimationAvail		= false;
    private boolean					mBoolTrafficCamsAvail	= false;
	/**
	 * True while this activity is registered for location updates, so onDestroy unregisters only
	 * when a request is still outstanding.
	 */
	private boolean					mLocRequested			= false;
	
	/**
	 * Dialog IDs used with showDialog and onCreateDialog.
	 */
	private static final int DIALOG_SEARCH_KEY 				= 0;
    private static final int DIALOG_MAP_KEY					= 1;
    
    /**
     * Handler message codes; the handler also switches on bare numbers from 302 to 309.
     */
    private static final int REDRAWMAP_MSG					= 2;
    private static final int LOADSERIESLIST_MSG				= 3;
	
	/**
	 * Menu item IDs: 201 and 202 are the map modes, 301 to 308 the layers and 401 to 407 the point
	 * types, and the three MENU_GROUP values become the checkable groups in populateMenu.
	 */
	public static final int MENU_GROUP_MODE					= 100;
	public static final int MENU_WEATHER 					= 101;
	public static final int MENU_NEIGHBORHOODS 				= 102;
	public static final int MENU_MAP_LAYERS					= 105;
	public static final int MENU_NMAP_POINTS				= 106;
	public static final int MENU_MAP_MODE					= 107;
	public static final int MENU_MY_LOCATION				= 108;
	public static final int MENU_SEARCH						= 109;
	public static final int MENU_EM_ROAD					= 201;
	public static final int MENU_EM_SAT						= 202;
	public static final int MENU_EM_RADAR					= 301;
	public static final int MENU_EM_CLOUDS					= 302;
	public static final int MENU_EM_CLOUDS_RADAR			= 303;
	public static final int MENU_EM_TRAFFIC					= 304;
	public static final int MENU_EM_TEMP					= 305;
	public static final int MENU_EM_RAIN					= 306;
	public static final int MENU_EM_SNOW					= 307;
	public static final int MENU_EM_WIND					= 308;
	/**
	 * These are message codes, not menu IDs, so sharing the values 101 and 102 with MENU_WEATHER
	 * and MENU_NEIGHBORHOODS causes no clash: messages and menu items are dispatched through
	 * separate switches.
	 */
	private static final int SEARCHGOTO_MSG					= 101;
	private static final int DISPLAY_ERROR					= 102;
	public static final int MENU_EM_CITIES					= 401;
	public static final int MENU_EM_SCHOOLS					= 402;
	public static final int MENU_EM_AIRPORTS				= 403;
	public static final int MENU_EM_PARKS					= 404;
	public static final int MENU_EM_GOLF					= 405;
	public static final int MENU_EM_LAKES					= 406;
	public static final int MENU_EM_NONE					= 407;
	public static final int MENU_GROUP_POINTS				= 300;
	public static final int MENU_GROUP_LAYERS				= 200;
    
    /**
     * Posted by GetTrafficCamThread so that the camera button is shown or hidden on the UI thread.
     */
    private static final int SHOW_TRAFFICBUTTON 			= 91;
    private static final int HIDE_TRAFFICBUTTON 			= 92;
    
    /**
     * The interval of the LOADSERIESLIST_MSG refresh loop: 300000 ms is five minutes.
     */
    private static final long UPDATE_DELAY 					= 300000;
    
	/**
	 * Menu item references captured in populateMenu so that onPrepareOptionsMenu can set their
	 * check marks; they stay null until the options menu has been created.
	 */
	private MenuItem mi_wind;
	private MenuItem mi_snow;
	private MenuItem mi_rain;
	private MenuItem mi_temp;
	private MenuItem mi_none;
	private MenuItem mi_lakes;
	private MenuItem mi_golf;
	private MenuItem mi_parks;
	private MenuItem mi_airports;
	private MenuItem mi_schools;
	private MenuItem mi_cities;
	private MenuItem mi_clouds_radar;
	private MenuItem mi_clouds;
	private MenuItem mi_radar;
	private MenuItem mi_sat;
	private MenuItem mi_road;
	private MenuItem mi_traffic;

	
	/**
	 * Sets the screen up in order: it starts the asynchronous config and ad setup, restores the
	 * saved preferences onto a new overlay, wires the buttons and gestures, and starts loading the
	 * saved location. Views are looked up only after setContentView.
	 */
	@Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
		System.gc();
		// Sends WeatherService inactive while the map is in front; onStop and onDestroy send the
		// matching go-active call.
		WeatherService.sendGoInactive(this);
		
        mDataConverter = new DataConverter(this);
		
		// DynamicConfig loads asynchronously. On completion it stores the config for later page
		// beacons and posts message 302, which has no case in the handler and so reaches Handler's
		// default handling. Until then mDynamicConfig is null and beacons are skipped.
		DynamicConfig dynamicConfig = new DynamicConfig(this);
		dynamicConfig.setHandler( new DynamicConfig.PostHandler() {
			public void run(DynamicConfig dc) {
				mDynamicConfig =  dc;
				handler.sendEmptyMessage(302);
			}
	    	public void status(String status, DynamicConfig dc) {
	    		
	    	}
	    	
	    	public void error(int errorCode, String error, DynamicConfig dc){
	    		
	    	}
		});
		
		dynamicConfig.Load(this);
		
		// Has to come before setContentView, because Android throws if a window feature is
		// requested after content is set; the spinner starts hidden, and StartDraw and
		// DrawComplete toggle it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setProgressBarIndeterminateVisibility(false);
	    
		// Creates the cache directory on external storage when it is missing; any exception is
		// swallowed, so startup carries on either way.
		File fileCacheDir = new File("/sdcard/twc-cache/", "");
		if (!fileCacheDir.exists()) {
			try {
				fileCacheDir.mkdirs();
			} catch (Exception e) {
			}
		}
		
	    SharedPreferences prefs = getSharedPreferences("twcprefs", MODE_PRIVATE);
	    
		// Restores the overlay style that onStop stored, with Radar as the default. The stored
		// text must match a WeatherOverlayStyle constant name exactly, since valueOf throws
		// IllegalArgumentException otherwise; the point type below follows the same rule, with
		// City as the default.
		WeatherOverlayStyle WxStyle = WeatherOverlayStyle.Radar;
		if (prefs != null) {
			String strTemp = prefs.getString("MapLayer", "Radar");
			if (strTemp != null) {
				WxStyle = WeatherOverlayStyle.valueOf(strTemp);
			}
		}
		
		DataPointType DpType = DataPointType.City;
		if (prefs != null) {
			String strTemp = prefs.getString("MapPoints", "City");
			if (strTemp != null) {
				DpType = DataPointType.valueOf(strTemp);
			}
		}
		
		// MapMade holds the satellite flag and MapTraffic the traffic flag; onStop writes both
		// back.
		mBoolSatelliteState = prefs.getBoolean("MapMade", false);
		mBoolTrafficState = prefs.getBoolean("MapTraffic", false);

		mLocMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		setContentView(R.layout.map);

		mTwcMapView = (MapView)findViewById(R.id.twc_map);
		mTwcMapView.setBuiltInZoomControls(true);
		
		// Built only while the static field is still null, so later instances reuse the same
		// search object.
		if (mSearch == null) {
			mSearch = new twcSearch(this);
		}
		
		mTwcMapController = mTwcMapView.getController();
		mTwcWxMapOverlay = new twcMapOverlay(this, mTwcMapView, mDataConverter);
		
        // Adding the overlay to getOverlays is what makes the MapView draw the weather layer and
        // the markers.
        List<Overlay> lstOverlays = mTwcMapView.getOverlays();
        lstOverlays.add(mTwcWxMapOverlay);
        
        mTwcWxMapOverlay.setDataPointType(DpType);
        
		mTwcWxMapOverlay.setWeatherStyle(WxStyle);
		
		// Sets the title from the restored style; updateTitle reads nothing but the overlay's
		// style.
		updateTitle();

		mTwcMapView.setSatellite(mBoolSatelliteState);
		
		mTwcMapView.setTraffic(mBoolTrafficState);
		
		
		// The preference sets mUnits, which the next line passes to the overlay.
		if (prefs.getString("twcUnits", "E").compareToIgnoreCase("E")==0) {
			mUnits = MeasurementType.English;
		} else {
			mUnits = MeasurementType.Metric;
		}
		mTwcWxMapOverlay.setUnitType(mUnits);
		
		// A fling re-enables drawing and schedules a redraw 500 ms out, the same as a finger lift
		// does in dispatchTouchEvent.
		gt = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			
          	@Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          		mBoolClearToDraw = true;
          		StartDraw(500);
          		return true;
          	}
		});
		
		
		ImageView buttonCams = (ImageView) findViewById(R.id.mapbuttonCams);
		
		buttonCams.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Launch Traffic Cams Activity
				LaunchTrafficCameras( mStrSelectedLocation);
			}
		});
		
		// In a fresh instance mBoolTrafficCamsAvail is still false, so this line does not show the
		// button; UpdateMapAnimationControls and the SHOW and HIDE messages decide its visibility
		// later.
		if (mBoolTrafficCamsAvail) buttonCams.setVisibility(View.VISIBLE);
		
		final ImageView buttonAnimate = (ImageView) findViewById(R.id.mapbuttonPlay);
		
		// Toggles animation. Stopping also rewinds to frame 0 and restores the play icon. Starting
		// is allowed only when UpdateMapAnimationControls has marked the current style as
		// animatable; otherwise the tap does nothing.
		buttonAnimate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mTwcWxMapOverlay.IsAnimating()) {
					mTwcWxMapOverlay.Animate(false);
					mTwcWxMapOverlay.setCurrentFrame(0);
					buttonAnimate.setImageDrawable(getResources().getDrawable(
							R.drawable.android_standard_map_play));
				} else {
					if (mBoolAnimationAvail) {
						mTwcWxMapOverlay.Animate(true);
						buttonAnimate.setImageDrawable(getResources().getDrawable(
								R.drawable.android_standard_map_pause));
					}
				}
			}
		});
		
		// Sets button availability and visibility for the restored style, and calls Animate(false)
		// on the overlay as part of that.
		UpdateMapAnimationControls();

		mSearchResult = null;
		
		// Create Current Loc search result...
	    mStrSelectedLocation = prefs.getString("CurrentLocation", getResources().getString(R.string.start_location));
	    // The saved location string, or the start_location resource when none is saved, is parsed
	    // and loaded as a search result; twcSearchResult is given the handler so that its outcome
	    // arrives as a message.
	    StringLocation prefLoc = new StringLocation();
	    prefLoc.ParsePreferenceLocation(mStrSelectedLocation);
		
		twcSearchResult tsr=new twcSearchResult(this, prefLoc);
		tsr.LoadLocation(handler, this);

		mAd = (ImageView) findViewById(R.id.forecast_ad);
		mFrame = (FrameLayout) findViewById(R.id.tab_frame);
		// Opens AdActivity with caller code 3 and, once an ad image has been loaded, the path of
		// its image file.
		mAd.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent iAdWindow = new Intent(WeatherMapActivity.this, AdActivity.class);
                iAdWindow.putExtra( "CALLER", (byte) 3 ) ;
                if(mAdImage!=null)
                	iAdWindow.putExtra( "ImagePath", mAdImage.getImagePath() ) ;
                startActivity(iAdWindow);			
            }
        });
		
		// The ad handler is static and kept across instances; only its PostHandler is replaced, so
		// callbacks reach this instance's views and handler.
		if(mAdCallHander == null)
		{
			mAdCallHander = new AdCallHandler();
		}
		 			
		mAdCallHander.setHandler(new AdCallHandler.PostHandler() {
			
	        // When there is a creative, the image is fetched first and 303 is posted once it is
	        // ready; without one, 303 is posted at once, so the slot shows whatever mAdImage
	        // holds.
	        public void run(AdCallHandler ach) {

	        	if(!ach.mNoCreative)
	        	{
					mAdImage = new AdImage(WeatherMapActivity.this, ach.getMStrImage(), new AdImage.PostHandler() {
	
						public void run(String response) {
							 handler.sendEmptyMessage(303);
						}
						public void status(String status) {
						}
						public void error(int errorCode, String error) {
						}				
	                });
					
	        	}
	        	else
	        	{
	        		handler.sendEmptyMessage(303);
	        	}
				
	        }
	    	public void status(String status, AdCallHandler dc) {
	    		
	    	}
	    	
	    	public void error(int errorCode, String error, AdCallHandler dc){
	    		
	    	}
		});
		
		// Resets the ad view and frame through the ad handler; the ads themselves are loaded
		// later, through message 304 and through menu choices.
		mAdCallHander.clearBitmap(mAd, mFrame, 0);
		
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when getMyLocation left a request outstanding; onLocationChanged and
		// onProviderDisabled clear the flag when they unregister first.
		if (mLocMgr!=null && mLocRequested) {
			mLocMgr.removeUpdates(this);
			mLocRequested = false;
		}
		WeatherService.sendGoActive(this);
		// Failures while clearing the drawing cache are ignored, so teardown runs to the end.
		try {
			if (mTwcWxMapOverlay!=null) mTwcWxMapOverlay.ClearDrawingCache(); 
		} catch (Exception e) {
			
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
		System.gc();
		try {
			WeatherService.sendGoInactive(this);
		} catch (Exception e) {
			
		}
	    mDataConverter = new DataConverter(this);
	    
	    // The selected location is parsed only to get its ID for message 304, which reloads
	    // current conditions and, through them, the ad and the page beacon.
	    StringLocation prefLoc = new StringLocation();
	    prefLoc.ParsePreferenceLocation(mStrSelectedLocation);
    	
		// Starts the series refresh loop; each LOADSERIESLIST_MSG run schedules the next one five
		// minutes later, until onPause or onStop removes it.
		handler.sendEmptyMessage(LOADSERIESLIST_MSG);
		Message messsage = handler.obtainMessage(304, prefLoc.getLocationID());
		handler.sendMessage(messsage);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the refresh loop and any queued redraw, so no handler work touches the map while
		// the activity is in the background.
		handler.removeMessages(LOADSERIESLIST_MSG);
		handler.removeMessages(REDRAWMAP_MSG);
	}
	
	@Override
	
    protected void onStop() {
	    // Saves the current location, overlay style, point type, satellite flag and traffic flag
	    // under the keys onCreate reads back, then cancels the same queued messages as onPause.
	    SharedPreferences prefs = getSharedPreferences("twcprefs", MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("CurrentLocation", mStrSelectedLocation);
		editor.putString("MapLayer", mTwcWxMapOverlay.getWeatherStyle().toString());
	    editor.putString("MapPoints", mTwcWxMapOverlay.getDataPointType().toString());
	    editor.putBoolean("MapMade", mBoolSatelliteState);
	    editor.putBoolean("MapTraffic", mBoolTrafficState);
	    editor.commit();
	    
	    handler.removeMessages(LOADSERIESLIST_MSG);
	    handler.removeMessages(REDRAWMAP_MSG);
	    super.onStop();
	    WeatherService.sendGoActive(this);
	}
	/**
	 * MapActivity requires this; this map never shows a route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    /**
     * Opens the search UI with an app-data bundle tagged twc_key=MAP; onNewIntent handles the
     * ACTION_SEARCH intent that carries the query.
     */
    public boolean onSearchRequested() {
   		Bundle appDataBundle = null;

   		if ("MAP" != null) {
   			appDataBundle = new Bundle();
   			appDataBundle.putString("twc_key", "MAP");
   		}
   		
   		startSearch("", false, appDataBundle, false);
   		return true;
   	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
		String queryAction = newIntent.getAction();
		// Only search intents are handled: the query becomes mStrSearchTarget and goSearch starts
		// the place lookup.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			mStrSearchTarget = newIntent.getStringExtra(SearchManager.QUERY);
			goSearch();
		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	populateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Runs before each display of the menu and syncs the check marks with the current state;
     * because each group is exclusive, checking one item unchecks its siblings in the same group.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (mBoolTrafficState) mi_traffic.setChecked(true);
    	if (mBoolSatelliteState) {
    		mi_sat.setChecked(true);
    	} else {
			mi_road.setChecked(true);
    	}
    	if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Radar) mi_radar.setChecked(true);
    	if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Sat) mi_clouds.setChecked(true);
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.SatRad) mi_clouds_radar.setChecked(true);
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Rain) mi_rain.setChecked(true);
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Snow) mi_snow.setChecked(true);
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Temp) mi_temp.setChecked(true);
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.WindSpeed) mi_wind.setChecked(true);
    	if (mTwcWxMapOverlay.getDataPointType() == DataPointType.City) mi_cities.setChecked(true);
		if (mTwcWxMapOverlay.getDataPointType() == DataPointType.School) mi_schools.setChecked(true);
		if (mTwcWxMapOverlay.getDataPointType() == DataPointType.Airport) mi_airports.setChecked(true);
		if (mTwcWxMapOverlay.getDataPointType() == DataPointType.Recreation) mi_parks.setChecked(true);
		if (mTwcWxMapOverlay.getDataPointType() == DataPointType.Golf) mi_golf.setChecked(true);
		if (mTwcWxMapOverlay.getDataPointType() == DataPointType.Lakes) mi_lakes.setChecked(true);
		if (mTwcWxMapOverlay.getDataPointType() == DataPointType.None) mi_none.setChecked(true);


    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the search, map-mode, summary, my-location, layer and point-type entries and keeps
     * references to every checkable item. setGroupCheckable with exclusive set to true turns each
     * group into a radio set; traffic sits in the layer group, so choosing it unchecks the weather
     * layers and the other way round.
     */
    public void populateMenu(Menu menu) {

        menu.add(Menu.NONE, MENU_SEARCH, 1, R.string.menu_title_search).setIcon(android.R.drawable.ic_menu_search);
        SubMenu mapModes = menu.addSubMenu(Menu.NONE, MENU_MAP_MODE, 2, R.string.menu_title_map_mode)
        			.setIcon(android.R.drawable.ic_menu_mapmode);
        mi_road = mapModes.add(MENU_GROUP_MODE, MENU_EM_ROAD, 0, R.string.menu_title_em_road);
        mi_sat = mapModes.add(MENU_GROUP_MODE, MENU_EM_SAT, 1, R.string.menu_title_em_sat);

        menu.add(Menu.NONE, MENU_WEATHER, 3, R.string.menu_title_summary).setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(Menu.NONE, MENU_MY_LOCATION, 4, R.string.menu_title_myloc).setIcon(android.R.drawable.ic_menu_mylocation);

        
        SubMenu mapLayers = menu.addSubMenu(Menu.NONE, MENU_MAP_LAYERS, 5, R.string.menu_title_map_layers).setIcon(R.drawable.map_layers);
        mi_traffic = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_TRAFFIC, 2, R.string.menu_title_em_traffic);
        mi_radar = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_RADAR, 3, R.string.menu_title_em_radar);
        mi_clouds = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_CLOUDS, 4, R.string.menu_title_em_clouds);
        mi_clouds_radar = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_CLOUDS_RADAR, 4, R.string.menu_title_em_clouds_radar);
        mi_temp = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_TEMP, 5, R.string.menu_title_em_temp);
        mi_rain = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_RAIN, 6, R.string.menu_title_em_rain);
        mi_snow = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_SNOW, 7, R.string.menu_title_em_snow);
        mi_wind = mapLayers.add(MENU_GROUP_LAYERS, MENU_EM_WIND, 8, R.string.menu_title_em_wind);
        mi_traffic.setCheckable(true);

        SubMenu neighborhoods = menu.addSubMenu(Menu.NONE, MENU_NEIGHBORHOODS, 6, R.string.menu_title_neighborhood)
        		.setIcon(R.drawable.map_points);
        mi_cities = neighborhoods.add(MENU_GROUP_POINTS, MENU_EM_CITIES, 10, R.string.menu_title_em_cities);
        mi_schools = neighborhoods.add(MENU_GROUP_POINTS, MENU_EM_SCHOOLS, 11, R.string.menu_title_em_schools);
        mi_airports = neighborhoods.add(MENU_GROUP_POINTS, MENU_EM_AIRPORTS, 12, R.string.menu_title_em_airports);
        mi_parks = neighborhoods.add(MENU_GROUP_POINTS, MENU_EM_PARKS, 13, R.string.menu_title_em_parks);
        mi_golf = neighborhoods.add(MENU_GROUP_POINTS, MENU_EM_GOLF, 14, R.string.menu_title_em_golf);
        mi_lakes = neighborhoods.add(MENU_GROUP_POINTS, MENU_EM_LAKES, 15, R.string.menu_title_em_lakes);
        mi_none = neighborhoods.add(MENU_GROUP_POINTS, MENU_EM_NONE, 16, R.string.menu_title_em_none);
        

        mapModes.setGroupCheckable(MENU_GROUP_MODE, true, true);
        mapLayers.setGroupCheckable(MENU_GROUP_LAYERS, true, true);
        neighborhoods.setGroupCheckable(MENU_GROUP_POINTS, true, true);

        
    }
    
    /**
     * Applies the chosen item. Satellite mode, every weather layer and every point type then also
     * fire a page beacon and a new ad call keyed by the current style and point type. Returns true
     * for each item it handles, so onOptionsItemSelected stops there; submenu headers and other
     * IDs return false and go to the superclass.
     */
    private boolean applyMenuChoice(MenuItem item) {
        boolean returnVal = false;

	    switch (item.getItemId()) {
    	case MENU_SEARCH:
	    	onSearchRequested();
	    	returnVal = true;
	    	break;
        case MENU_WEATHER:
            LaunchMyPlacesWindow(mStrSelectedLocation);
            returnVal = true;
            break;
	    case MENU_EM_ROAD:
	    	mBoolSatelliteState = false;
	    	mTwcMapView.setSatellite(mBoolSatelliteState);
    		StartDraw(0);
	    	returnVal = true;
	    	break;
	    case MENU_EM_SAT:
	    	mBoolSatelliteState = true;
	    	mTwcMapView.setSatellite(mBoolSatelliteState);
    		StartDraw(0);
	    	returnVal = true;
	    	break;
	    // Traffic tiles and a weather layer never run together here: traffic sets the overlay
	    // style to None, and each weather choice below turns the traffic tiles off.
	    case MENU_EM_TRAFFIC:
			mBoolTrafficState = true;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) {
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.None);
	    		updateTitle();
				UpdateMapAnimationControls();
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    case MENU_EM_RADAR:
			mBoolTrafficState = false;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) {
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.Radar);
	    		updateTitle();
	    		// Chooses the frame to show when radar is picked during an animation: the current
	    		// frame steps back by one and wraps to getMaxFrames below zero, so frame 3 becomes
	    		// 2 and frame 0 becomes getMaxFrames(). IsAnimating is read before
	    		// UpdateMapAnimationControls, which stops the animation.
	    		int nFrame = mTwcWxMapOverlay.getCurrentFrame();
				if (mTwcWxMapOverlay.IsAnimating())  {
					--nFrame;
					if (nFrame<0) {
						nFrame = mTwcWxMapOverlay.getMaxFrames();
					}
				}
				
	    		UpdateMapAnimationControls();
	        	UpdateAnimateProgress(nFrame);
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    case MENU_EM_CLOUDS:
			mBoolTrafficState = false;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) {
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.Sat);
	    		updateTitle();
				UpdateMapAnimationControls();
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    case MENU_EM_CLOUDS_RADAR:
			mBoolTrafficState = false;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) {
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.SatRad);
	    		updateTitle();
				UpdateMapAnimationControls();
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    case MENU_EM_TEMP:
			mBoolTrafficState = false;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) {
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.Temp);
	    		updateTitle();
				UpdateMapAnimationControls();
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    case MENU_EM_RAIN:
			mBoolTrafficState = false;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) { 
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.Rain);
	    		updateTitle();
				UpdateMapAnimationControls();
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    case MENU_EM_SNOW:
			mBoolTrafficState = false;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) {
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.Snow);
	    		updateTitle();
				UpdateMapAnimationControls();
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    case MENU_EM_WIND:
			mBoolTrafficState = false;
	    	mTwcMapView.setTraffic(mBoolTrafficState);
	    	if (mTwcWxMapOverlay!=null) {
	    		mTwcWxMapOverlay.setWeatherStyle(WeatherOverlayStyle.WindSpeed);
	    		updateTitle();
				UpdateMapAnimationControls();
	    		StartDraw(0);
	    	}
	    	returnVal = true;
	    	break;
	    // Starts a single-shot device location request; the result comes back through messages
	    // 305, 308 or 309.
	    case MENU_MY_LOCATION:
	    	getMyLocation();
	    	returnVal = true;
	    	break;
	    // A point-type choice only changes which markers the overlay draws and then redraws; it
	    // leaves traffic and the weather style alone.
	    case MENU_EM_CITIES:
	    	mTwcWxMapOverlay.setDataPointType(DataPointType.City);
    		StartDraw(0);
 	    	returnVal = true;
	    	break;
	    case MENU_EM_SCHOOLS:
	    	mTwcWxMapOverlay.setDataPointType(DataPointType.School);
    		StartDraw(0);
 	    	returnVal = true;
	    	break;
	    case MENU_EM_AIRPORTS:
	    	mTwcWxMapOverlay.setDataPointType(DataPointType.Airport);
    		StartDraw(0);
 	    	returnVal = true;
	    	break;
	    case MENU_EM_PARKS:
	    	mTwcWxMapOverlay.setDataPointType(DataPointType.Recreation);
    		StartDraw(0);
 	    	returnVal = true;
	    	break;
	    case MENU_EM_GOLF:
	    	mTwcWxMapOverlay.setDataPointType(DataPointType.Golf);
    		StartDraw(0);
 	    	returnVal = true;
	    	break;
	    case MENU_EM_LAKES:
	    	mTwcWxMapOverlay.setDataPointType(DataPointType.Lakes);
    		StartDraw(0);
 	    	returnVal = true;
	    	break;
	    	
	    case MENU_EM_NONE:
	    	mTwcWxMapOverlay.setDataPointType(DataPointType.None);
    		StartDraw(0);
 	    	returnVal = true;
	    	break;
	    }
	    
	    
	    // Throw beacon page and AD call
	    switch (item.getItemId()) {
	    case MENU_EM_SAT:
	    case MENU_EM_RADAR:
	    case MENU_EM_CLOUDS_RADAR:
	    case MENU_EM_CLOUDS:
	    case MENU_EM_WIND:
	    case MENU_EM_SNOW:
	    case MENU_EM_RAIN:
	    case MENU_EM_TEMP:
	    case MENU_EM_CITIES:
		case MENU_EM_NONE:
	    case MENU_EM_LAKES:
	    case MENU_EM_GOLF:
	    case MENU_EM_PARKS:
	    case MENU_EM_AIRPORTS:
	    case MENU_EM_SCHOOLS:
		    // The beacon waits until DynamicConfig has loaded; the ad call goes out every time,
		    // using mCC as it currently stands.
		    if (mDynamicConfig != null) mDynamicConfig.throwPageBeacon(this, this, mCC);
		    
		    mAdCallHander.Load(this, mCC, "maps", WeatherMainActivity.getAdServerUrl(this), 
			        mTwcWxMapOverlay.getWeatherStyle(), mTwcWxMapOverlay.getDataPointType());
 	    	break;
	    }
	    
	    return returnVal;
    }
    
	@Override    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// G zooms out one level and T zooms in one, and both then fall through to the default key
		// handling. Back is consumed: it saves the location and returns result 102 instead of the
		// default back behavior.
		switch (keyCode) {
		case KeyEvent.KEYCODE_G: {
			mTwcMapController.setZoom(mTwcMapView.getZoomLevel() - 1);
			break;
		}
		case KeyEvent.KEYCODE_T: {
			mTwcMapController.setZoom(mTwcMapView.getZoomLevel() + 1);
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			LaunchTabsWindow(mStrSelectedLocation);
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	} 
	

	
	
	/**
	 * Built in onCreate and fed every touch in dispatchTouchEvent, so touch dispatch relies on
	 * onCreate having run.
	 */
	GestureDetector gt;
	GestureDetector.SimpleOnGestureListener gl;
	
	/**
	 * Sees every touch before the views do. Each event goes to the fling detector, and a finger
	 * lift re-enables drawing and schedules a redraw 500 ms later. A touch-down is hit-tested
	 * against the overlay's markers: a hit is consumed here, while a miss pauses drawing until the
	 * next lift or fling and passes the event on so the map can pan.
	 */
	@Override    
    public boolean dispatchTouchEvent(MotionEvent event)
    {
		
		gt.onTouchEvent(event);
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mBoolClearToDraw = true;
			StartDraw(500);
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Check for location in select objects
			int nScreenX, nScreenY;
			nScreenX = (int) event.getX();
			nScreenY = (int) event.getY();
			
            WindowManager w = getWindowManager();
            Display d = w.getDefaultDisplay();
			
            DisplayMetrics outMetrics = new DisplayMetrics ();
            d.getMetrics(outMetrics);
            
			RelativeLayout mapContainer = (RelativeLayout)findViewById(R.id.map_container);
			
			// Calculate offset of view in screen
			int nTop = d.getHeight() - mapContainer.getHeight();
			
			// The gap between the display height and the map container's height is treated as the
			// container's top offset and subtracted, so y is measured from the container's top.
			// For example, a display 480 tall and a container 430 tall give nTop 50, and a raw y
			// of 250 becomes 200.
			nScreenY = nScreenY - nTop;
			    
			
			int nCount = mTwcWxMapOverlay.getSelectCount();
			int nIndex = 0;
			twcSelectLocation selection;
			twcSelectLocation newSelection = null;
			twcSelectLocation oldSelection = mTwcWxMapOverlay.getSelected();
			// Scans the markers in index order and stops at the first whose pin box or balloon
			// contains the point, so the lower index wins where they overlap. The pin box reaches
			// 20 px either side of the marker's x and from 33 px above to 7 px below its y, bounds
			// excluded: a marker at (100, 200) catches x from 81 to 119 and y from 168 to 206.
			while (nIndex < nCount && newSelection==null) {
				selection = mTwcWxMapOverlay.getSelectObject(nIndex);
				
				int nX = selection.getScreenX();
				int nY = selection.getScreenY();
				
				if (nScreenX > nX-20 && nScreenX < nX+20 && nScreenY > nY-33 && nScreenY < nY+7) { 
					newSelection = selection;
				}
				
				if (nScreenX > selection.getBalloonTopLeftScreenX() && nScreenX < selection.getBalloonBottomRightScreenX() &&
					nScreenY > selection.getBalloonTopLeftScreenY() && nScreenY < selection.getBalloonBottomRightScreenY()) {
					newSelection = selection;
				}
				++nIndex;
			}
			
			if (newSelection != null) {
				// Highlight location on map
				mTwcWxMapOverlay.setSelected(newSelection);
				// A marker that is neither a data point nor a search result stands for a saved
				// location; when getSavedLocation is null, nothing changes beyond the highlight,
				// yet the touch is still consumed.
				if (newSelection.getDataPointLocation()==null && newSelection.getSearchResult()==null) {
					// Select location in Pref File and switch windows - if location not datapoint
					if (newSelection.getSavedLocation() != null) {
						// A first tap on a different marker selects it: its conditions refresh,
						// the location is saved, the map recenters at the current zoom, and
						// message 304 reloads conditions for the ad and the beacon. Tapping the
						// marker that is already selected leaves the map for the tabs screen
						// instead.
						if (oldSelection != newSelection) {
							
							newSelection.getSavedLocation().UpdateCurrentConditions(this);
							
	        			    StringLocation prefLoc = new StringLocation();
	        			    prefLoc.setLocationID(newSelection.getSavedLocation().getId());
	        			    prefLoc.setDisplayName(newSelection.getSavedLocation().getName());
	        			    prefLoc.setLatitude(newSelection.getlatitude());
	        			    prefLoc.setLongitude(newSelection.getLongitude());

	        			    mStrSelectedLocation = prefLoc.getPreferencesString();
							SaveCurrentLocation(mStrSelectedLocation);

		        			// GeoPoint takes microdegrees as ints, so degrees are scaled by 1E6
		        			// and truncated: 40.7128 becomes 40712800.
		        			double dblLat = newSelection.getlatitude()*1E6;
		        			double dblLong = newSelection.getLongitude()*1E6;
		        			int nLat = (int)dblLat;
		        			int nLong = (int)dblLong;
		        		    
		        			GeoPoint ptMap = new GeoPoint(nLat, nLong);
		        			CenterMap(ptMap, mTwcMapView.getZoomLevel());
		        			
		        			Message msg = handler.obtainMessage(304, newSelection.getLocationId());
		        			handler.sendMessage(msg);
						} else {
        			    // The second tap rebuilds the location from the saved entry's own
        			    // coordinates, not the marker's, before leaving the map.
        			    StringLocation prefLoc = new StringLocation();
        			    prefLoc.setLocationID(newSelection.getSavedLocation().getId());
        			    prefLoc.setDisplayName(newSelection.getSavedLocation().getName());
        			    prefLoc.setLatitude(newSelection.getSavedLocation().getLat());
        			    prefLoc.setLongitude(newSelection.getSavedLocation().getLong());

        			    mStrSelectedLocation = prefLoc.getPreferencesString();
							LaunchTabsWindow(mStrSelectedLocation);
						}
					}
				} else {
					// Data points and search results follow the same two-tap rule, built from the
					// marker's own ID, name and coordinates; the second tap opens the tabs screen
					// with the location saved on the first.
					if (oldSelection != newSelection) {
						StringLocation prefLoc = new StringLocation();
						prefLoc.setLocationID(newSelection.getLocationId());
						prefLoc.setDisplayName(newSelection.getLocationName());
						prefLoc.setLatitude(newSelection.getlatitude());
						prefLoc.setLongitude(newSelection.getLongitude());

						mStrSelectedLocation = prefLoc.getPreferencesString();
						SaveCurrentLocation(mStrSelectedLocation);
						double dblLat = newSelection.getlatitude()*1E6;
						double dblLong = newSelection.getLongitude()*1E6;
						int nLat = (int)dblLat;
						int nLong = (int)dblLong;
					    
						GeoPoint ptMap = new GeoPoint(nLat, nLong);
						CenterMap(ptMap, mTwcMapView.getZoomLevel());
						
						Message msg = handler.obtainMessage(304, newSelection.getLocationId());
	        			handler.sendMessage(msg);
					} else {
						LaunchTabsWindow(mStrSelectedLocation);
					}
				}
				return true;
			} else {
				// The finger is on empty map, so drawing is blocked, any queued redraw is dropped
				// together with its pending flag, and the drawing state is reset so the lift's
				// StartDraw can start fresh.
				mBoolClearToDraw = false;
				handler.removeMessages(REDRAWMAP_MSG);
				mBoolRedrawPending = false; //reset this as we toss the redraw message
				DrawComplete();

			}
			
		}
		
		return super.dispatchTouchEvent(event);
    }   	 
		
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		// The search dialog can be cancelled, which stops the running search; the map dialog
		// cannot. Unknown IDs yield null.
		switch (id) {
    
		case DIALOG_SEARCH_KEY:
			dialog = new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.title_Search));
			dialog.setMessage(getResources().getString(R.string.please_wait_searching));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mSearch.stopSearching();
				}
			});
			break;
		case DIALOG_MAP_KEY:
			dialog = new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.title_Loading_Map));
			dialog.setMessage(getResources().getString(R.string.percent_loading_map));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 210 is the search-results list started by goSearch. Result code 3 carries the
		// picked index as text in the results extra, and parseInt turns it into an index into
		// mSearch; non-numeric text makes parseInt throw NumberFormatException.
		if (requestCode == 210) {
			switch (resultCode) {
				case 3: {
					String StrResults = data.getExtras().getString("results");
					int choice = Integer.parseInt(StrResults);
			    	mSearch.getResult(choice).LoadLocation(handler, this);
					break;
				}
			}
		}
	}
	
	/**
	 * Created while the activity is constructed on the UI thread, so every message runs on that
	 * thread, including those posted from background threads. Codes: 2 redraw, 3 series refresh,
	 * 91 and 92 camera button, 101 go to a single search result, 102 and 309 error toasts, 303
	 * show ad, 304 load conditions, 305 device location, 307 select a search result, 308
	 * reverse-looked-up location.
	 */
	private final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            // Invalidating the MapView redraws it with its overlays, and clearing the pending
	            // flag lets RedrawMap queue the next redraw.
	            case REDRAWMAP_MSG: {
	        		mTwcMapView.invalidate();
	        		mBoolRedrawPending = false;
	        		break;
	            }
	            case LOADSERIESLIST_MSG: {
	            	// Re-posts itself, so one send keeps the refresh running every UPDATE_DELAY
	            	// until the message is removed.
	            	mTwcWxMapOverlay.UpdateSeries();
	        	    handler.sendMessageDelayed(handler.obtainMessage(LOADSERIESLIST_MSG), UPDATE_DELAY);
	        		break;
	            }
	            case SEARCHGOTO_MSG: {
	            	// Sent when a search returns exactly one result; if the results are empty by
	            	// then, nothing happens.
	            	if (mSearch.getResultCount() > 0) {
	            		twcSearchResult tsr = mSearch.getResult(0);
	            	    tsr.LoadLocation(handler, WeatherMapActivity.this);
	            	}
		        		break;

	            }
                // Shows the camera button, and the control bar along with it, because at least one
                // control is now available.
                case SHOW_TRAFFICBUTTON: {
                    mBoolTrafficCamsAvail = true;
                    ImageView buttonCams = (ImageView) findViewById(R.id.mapbuttonCams);
                    if (mBoolTrafficCamsAvail) {
                        buttonCams.setVisibility(View.VISIBLE);
                    } else {
                        buttonCams.setVisibility(View.GONE);
                    }
                    
                    LinearLayout mapControls = (LinearLayout) findViewById(R.id.map_controls);
                    if (mBoolTrafficCamsAvail == false && mBoolAnimationAvail == false) {
                        mapControls.setVisibility(View.GONE);
                    } else {
                        mapControls.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Hides the camera button; the control bar is hidden too unless animation is
                // available.
                case HIDE_TRAFFICBUTTON: {
                    mBoolTrafficCamsAvail = false;
                    ImageView buttonCams = (ImageView) findViewById(R.id.mapbuttonCams);
                    if (mBoolTrafficCamsAvail) {
                        buttonCams.setVisibility(View.VISIBLE);
                    } else {
                        buttonCams.setVisibility(View.GONE);
                    }
                    
                    LinearLayout mapControls = (LinearLayout) findViewById(R.id.map_controls);
                    if (mBoolTrafficCamsAvail == false && mBoolAnimationAvail == false) {
                        mapControls.setVisibility(View.GONE);
                    } else {
                        mapControls.setVisibility(View.VISIBLE);
                    }
                    break;
                }

	            case DISPLAY_ERROR: {
	            	Toast.makeText(WeatherMapActivity.this, getResources().getString(R.string.cannot_display_location), 
	            			Toast.LENGTH_LONG).show();
	        		break;
	            }
	            // A reverse-looked-up location from updateLocation's LocPostHandler; loading it as
	            // a search result sends the outcome back to this handler.
	            case 308: {
	        		Toast.makeText(WeatherMapActivity.this, 
							getResources().getString(R.string.location_searching), Toast.LENGTH_LONG).show();

	        		StringLocation loc = (StringLocation)msg.obj;

	        		final twcSearchResult tsr=new twcSearchResult(WeatherMapActivity.this, loc);
					tsr.LoadLocation(handler, WeatherMapActivity.this);
					break;
	            }
	            case 309: {
	            	Toast.makeText(WeatherMapActivity.this, 
        					getResources().getString(R.string.cannot_display_location), Toast.LENGTH_LONG).show();
	        		break;
	            }
	            case 305: {
	            	updateLocation((Location)msg.obj);
	            	break;
	            }
	            
	            // Registers the completion callback before UpdateLocation, so a load that finishes
	            // later fires the ad call and the beacon; if IsLoaded is already true after the
	            // call, both are fired at once. The callback replaces mCC with mExtraData, which
	            // it inherits from twcBaseWeatherData.PostHandler.
	            case 304: {
	             
 			    
	            	StringLocation prefLoc = new StringLocation();
	
	            	prefLoc.ParsePreferenceLocation(mStrSelectedLocation);
	            	
	            	if(mCC == null)
	            	{
	            		mCC = new twcCurrentConditions();
	            	}
	 			    
	 			    mCC.setHandler(new twcBaseWeatherData.PostHandler() {
	 					public void run(String response) {
	 						mCC = (twcCurrentConditions) mExtraData;
	 						mAdCallHander.Load(WeatherMapActivity.this, mCC, "maps", WeatherMainActivity.getAdServerUrl(WeatherMapActivity.this), 
	 								mTwcWxMapOverlay.getWeatherStyle(), mTwcWxMapOverlay.getDataPointType());
	 						if (mDynamicConfig != null) mDynamicConfig.throwPageBeacon(WeatherMapActivity.this, WeatherMapActivity.this, mCC);
	 						
	 					}
	 					public void status(String response) {
	 	                    
	 					}
	 					public void error(int errorCode, String error) {	 					
	 					}
	 		        });
	            	
	                mCC.UpdateLocation((String)msg.obj, WeatherMapActivity.this, false);

	                if (mCC.IsLoaded()) {
	 					mAdCallHander.Load(WeatherMapActivity.this, mCC, "maps", WeatherMainActivity.getAdServerUrl(WeatherMapActivity.this), 
		 						mTwcWxMapOverlay.getWeatherStyle(), mTwcWxMapOverlay.getDataPointType());
	 			        if (mDynamicConfig != null) mDynamicConfig.throwPageBeacon(WeatherMapActivity.this, WeatherMapActivity.this, mCC);
	 			    }

	            	break;
	            }
	            
	            // Puts mAdImage into the ad view through the ad handler; the ad callbacks set up
	            // in onCreate post this message.
	            case 303: {
	            	mAdCallHander.setBitmap(WeatherMapActivity.this, mAd, mFrame, 0, mAdImage);
	            	break;
	            }
	            case 307: {
					// Remove old select object

					twcSearchResult tsr= (twcSearchResult) msg.obj;
					twcCurrentConditions cc = tsr.getCC();
					
					// Converts the result's coordinates to microdegrees and projects them to
					// screen pixels, so the new marker starts at its position on screen.
					double dblLat = cc.Latitude()*1E6;
				    double dblLong = cc.Longitude()*1E6;
					
					int nLat = (int)dblLat;
					int nLong = (int)dblLong;
					
					// Center map on new location
				    GeoPoint ptDP = new GeoPoint(nLat, nLong);
					Point ptScreen = new Point();
					mTwcMapView.getProjection().toPixels(ptDP, ptScreen);
					int nScreenX = ptScreen.x;
					int nScreenY = ptScreen.y;
					
				    mSearchResult = new twcSelectLocation(tsr.getLocationId(), 
				    		tsr.getDisplayName(), cc.Icon(), cc.Conditions(), cc.Temperature(),
				    		cc.Latitude(), cc.Longitude(), nScreenX, nScreenY, tsr);

        			StringLocation prefLoc = new StringLocation();

        			prefLoc.setLocationID(cc.LocationIdentifier());
        			prefLoc.setDisplayName(tsr.getDisplayName());
        			prefLoc.setLatitude(cc.Latitude());
        			prefLoc.setLongitude(cc.Longitude());
        			mStrSelectedLocation = prefLoc.getPreferencesString(); 
        			SaveCurrentLocation(mStrSelectedLocation);
				    
					// Clears the old selection before selecting the new one, then centers at the
					// fixed zoom level 10 whatever the current zoom is, and redraws.
					ClearSelected();
				    mTwcWxMapOverlay.setSelected(mSearchResult);
				    
				    CenterMap(ptDP, 10);

					
					
					StartDraw(0);
					
					break;	            	
	            }
	            default:
	            	super.handleMessage(msg);
	            	break;
	        }
	    }
	};
	
	/**
	 * Queues one map invalidate after nDelay ms, or at once for 0, but only when no redraw is
	 * pending and drawing is allowed; otherwise the call is dropped. While animation is
	 * unavailable, it also refreshes the timestamp label from the overlay.
	 */
	public void RedrawMap(int nDelay) {
		if (!mBoolRedrawPending && mBoolClearToDraw) {			
        	TextView sbText = (TextView) findViewById(R.id.mapSeekDate);
        	if (sbText != null) {
        		if (!mBoolAnimationAvail) {
        			sbText.setText(mTwcWxMapOverlay.getTimeStamp());
        		}
        	}
    		mBoolRedrawPending = true;
    		handler.removeMessages(REDRAWMAP_MSG);
    		if (nDelay==0) {
        		handler.sendEmptyMessage(REDRAWMAP_MSG);
    		} else {
        		handler.sendMessageDelayed(handler.obtainMessage(REDRAWMAP_MSG), nDelay);
    		}
    	}
	}
	
	public void incrementFrame() {

	}
	
	/**
	 * Refreshes the timestamp label from the overlay.
	 */
	public void UpdateAnimateProgress(int nFrame) {
		if (nFrame==-1) nFrame = mTwcWxMapOverlay.getCurrentFrame();
    	TextView sbText = (TextView) findViewById(R.id.mapSeekDate);
    	if (sbText != null) {
    		sbText.setText(mTwcWxMapOverlay.getTimeStamp());
    	}
	}
	    
	
	/**
	 * The entry point for redraws: it is ignored while a draw is in progress; otherwise it marks
	 * drawing, shows the title-bar spinner and queues the redraw. A delay of 0 is raised to 100
	 * ms, so menu choices redraw after 100 ms and finger lifts after 500 ms.
	 */
	public void StartDraw(int nDelay) {
        if (!mBoolDrawing) {
        	mBoolDrawing = true;
        	if (nDelay==0) nDelay=100;
        	setProgressBarIndeterminateVisibility(true);
        	RedrawMap(nDelay);
        }
	}
	
	/**
	 * Ends a draw: clears the drawing flag so StartDraw works again, and hides the spinner. Within
	 * this class, only a touch-down on empty map calls it.
	 */
	public void DrawComplete() {
		mBoolDrawing = false;
		setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * False from a touch-down on empty map until the next finger lift or fling.
	 */
	public boolean ClearToDraw() {
		return mBoolClearToDraw;
	}
	
	public void ClearSelected() {
	    mTwcWxMapOverlay.setSelected(null);
	}
	
	/**
	 * Always stops the animation and resets the play icon, then allows animation only for the
	 * Radar, Sat, SatRad and EuroRad styles while traffic is off. The play and camera buttons
	 * follow their flags, and the whole control bar is hidden when neither is available. Because
	 * SaveCurrentLocation calls this, selecting a location also stops a running animation.
	 */
	private void UpdateMapAnimationControls() {
		mTwcWxMapOverlay.Animate(false);
		mBoolAnimationAvail = false;

		if(mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Radar) {
			mBoolAnimationAvail = true;
		} 
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Sat) {
			mBoolAnimationAvail = true;
		} 
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.SatRad) {
			mBoolAnimationAvail = true;
		}
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.EuroRad) {
			mBoolAnimationAvail = true;
		}
		
		if (mBoolTrafficState) {
			mBoolAnimationAvail = false;
		}

		ImageView buttonAnimate = (ImageView)findViewById(R.id.mapbuttonPlay);
		if (buttonAnimate != null) {
			
			buttonAnimate.setImageDrawable(getResources().getDrawable( R.drawable.android_standard_map_play) );
			
			buttonAnimate.setEnabled(mBoolAnimationAvail);
			if (mBoolAnimationAvail) buttonAnimate.setVisibility(View.VISIBLE);
				else buttonAnimate.setVisibility(View.GONE);
		}

    	TextView sbText = (TextView) findViewById(R.id.mapSeekDate);
    	if (sbText != null) {
    		sbText.setText(mTwcWxMapOverlay.getTimeStamp());
    	}
    	
        ImageView buttonCams = (ImageView) findViewById(R.id.mapbuttonCams);
        if (mBoolTrafficCamsAvail) {
            buttonCams.setVisibility(View.VISIBLE);
        } else {
            buttonCams.setVisibility(View.GONE);
        }
        
        LinearLayout mapControls = (LinearLayout) findViewById(R.id.map_controls);
        if (mBoolTrafficCamsAvail == false && mBoolAnimationAvail == false) {
            mapControls.setVisibility(View.GONE);
        } else {
            mapControls.setVisibility(View.VISIBLE);
        }
		
	}

	/**
	 * The zoom is set first so the projection below works at the final zoom. When the display's
	 * getOrientation value equals ORIENTATION_PORTRAIT, the center moves to the point 55 px above
	 * the target, which leaves the target 55 px below the screen center.
	 */
	public void CenterMap(GeoPoint ptMap, int nZoomLevel) {
	    mTwcMapController.setZoom(nZoomLevel);
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int orientation = d.getOrientation();
        if (orientation==Configuration.ORIENTATION_PORTRAIT) {
    	    // Center on map instead of tap point

        	int offsetY = 55;
        	
    	    Point ptScreen = new Point();
    	    
    	    mTwcMapView.getProjection().toPixels(ptMap, ptScreen);
    	    
    	    ptMap = mTwcMapView.getProjection().fromPixels(ptScreen.x, ptScreen.y - offsetY);
    	    
        }
        
	    mTwcMapController.setCenter(ptMap);
	}
 
	/**
	 * Registers the result callback before showing the progress dialog and starting the lookup. A
	 * Failed response, compared ignoring case, or zero results shows an error; one result goes
	 * straight to SEARCHGOTO_MSG; several open the results list under request 210, which
	 * onActivityResult handles. Each outcome dismisses the dialog first.
	 */
	private void goSearch() {
		
		mSearch.setHandler(new twcSearch.PostHandler() {
			public void run(String response) {
				dismissDialog(DIALOG_SEARCH_KEY);
				if (response.compareToIgnoreCase("Failed")==0 || mSearch.getResultCount()==0) {
					handler.sendEmptyMessage(DISPLAY_ERROR);
				} else {
					if (mSearch.getResultCount() == 1) {
						handler.sendEmptyMessage(SEARCHGOTO_MSG);
						return;
					}
			        Intent iSearchRes = new Intent(WeatherMapActivity.this, twcSearchResultsActivity.class);
			        iSearchRes.putExtra("com.solverenSEARCH_XML", mSearch.getXml());
				    startActivityForResult(iSearchRes, 210);
				}
			}
			public void error(int errorCode, String error) {
				dismissDialog(DIALOG_SEARCH_KEY);
				handler.sendEmptyMessage(DISPLAY_ERROR);
			}
			public void status(String status) {
				
			}
		});
		
    	showDialog(DIALOG_SEARCH_KEY);

		mSearch.ClearSearch();
		mSearch.LoadPlace(mStrSearchTarget);
	}
	
    /**
     * Picks a provider: gps when WeatherService.NetworkFixDoesntWork() returns true, otherwise the
     * best enabled provider for coarse, free criteria with no power requirement. If there is none,
     * a toast says so and nothing is requested. Zero minimum time and distance, together with the
     * removal in onLocationChanged, make this a single-shot request.
     */
    private void getMyLocation() {
    	if (mLocMgr!=null) {
    		if (WeatherService.NetworkFixDoesntWork()) {
    			mStrLocProvider = "gps";
    		} else {
    			Criteria locCriteria = new Criteria();
    			locCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
    			locCriteria.setAltitudeRequired(false);
    			locCriteria.setBearingRequired(false);
    			locCriteria.setCostAllowed(false);
    			locCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
    			locCriteria.setSpeedRequired(false);
    			mStrLocProvider = mLocMgr.getBestProvider(locCriteria, true);
    			if (mStrLocProvider == null) {
    				Toast.makeText(WeatherMapActivity.this, 
    	        			getResources().getString(R.string.no_provider_available), 
    	        			Toast.LENGTH_LONG).show();
    	        	return;
    			}
    		}
    		
    		if (mStrLocProvider.compareTo("gps") == 0) {
	    		Toast.makeText(WeatherMapActivity.this, 
	    				getResources().getString(R.string.location_gps_fix), 
	    				Toast.LENGTH_LONG).show();
    		} else {
	    		Toast.makeText(WeatherMapActivity.this, 
	    				getResources().getString(R.string.location_other_fix), 
	    				Toast.LENGTH_LONG).show();
	    	}
    		mLocRequested = true;
    		mLocMgr.requestLocationUpdates(mStrLocProvider, 0, 0, this);
    	}
    }
    
    /**
     * Clears earlier search results and asks mSearch to turn the coordinates into a location;
     * success posts 308 with the found StringLocation and failure posts 309, both to the handler.
     * A null location only shows a toast.
     */
    private void updateLocation(Location loc) {
    	if (loc != null) {
    		mSearch.ClearSearch();
    		
    		 		
    		twcSearch.LocPostHandler h = new twcSearch.LocPostHandler(-1) {
    			 public void run (StringLocation foundLocation) {
    				 Message msg = handler.obtainMessage(308, foundLocation);
    				 handler.sendMessage(msg);
    			 }
    			 public void error (boolean errorFromServer) {
    				 handler.sendEmptyMessage(309);
    			 }
    		 };

    		 
    		mSearch.LoadLocation(loc.getLatitude(), loc.getLongitude(), h, this);
	    		
    	} else {
    		Toast.makeText(WeatherMapActivity.this, 
        			getResources().getString(R.string.unable_to_determine_location), 
        			Toast.LENGTH_LONG).show();
        	return;
    	}
    }

	/**
	 * Unregisters after the first update and passes the location to the handler as message 305.
	 */
	public void onLocationChanged(Location location) {
		if (mLocMgr!=null) mLocMgr.removeUpdates(this);
		mLocRequested = false;
    	Message msg = handler.obtainMessage(305, location);
		handler.sendMessage(msg);
	}
	/**
	 * Losing the provider cancels the request and tells the user the location could not be
	 * determined.
	 */
	public void onProviderDisabled(String strProvider) {
		mLocMgr.removeUpdates(this);
		mLocRequested = false;
		Toast.makeText(WeatherMapActivity.this, 
    			getResources().getString(R.string.unable_to_determine_location), 
    			Toast.LENGTH_LONG).show();

	}
	public void onProviderEnabled(String strProvider) {
		
	}
	public void onStatusChanged(String strProvider, int nStatus, Bundle extras) {
		
	}
	
	
	/**
	 * Runs CameraHandler.locationHasCameras on its own thread and reports only by posting
	 * SHOW_TRAFFICBUTTON or HIDE_TRAFFICBUTTON, so the handler changes the views on the UI thread.
	 */
	class GetTrafficCamThread extends Thread {
		
		private String strLocid = "";
		private Handler handler;

		
		public GetTrafficCamThread(String locid, Handler h) {
			strLocid = locid;
			handler = h;
		}
		
		public void run() {
			// Show or hide the traffic camera button depending on camera availability
			boolean bTraffic = CameraHandler.locationHasCameras(strLocid);

			if(bTraffic){
				handler.sendEmptyMessage(SHOW_TRAFFICBUTTON);
			}else{
				handler.sendEmptyMessage(HIDE_TRAFFICBUTTON);
			}

		}
	}

    /**
     * Sets the title from the overlay style. None shares the traffic title, because choosing
     * traffic sets the style to None; styles without a branch here, such as EuroRad, leave the
     * title as it was.
     */
    private void updateTitle() {
    	if(mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Radar) {
    		setTitle(R.string.menu_title_em_radar);
    	}
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Sat) {
    		setTitle(R.string.menu_title_em_clouds);
    	}
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.SatRad) {	
    		setTitle(R.string.menu_title_em_clouds_radar);
    	}
    	
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Traffic) {
    		setTitle(R.string.menu_title_em_traffic);
    	}
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.None) {
    		setTitle(R.string.menu_title_em_traffic);
    	}
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Temp) {
    		setTitle(R.string.menu_title_em_temp);
    	}
    	
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Rain) {
    		setTitle(R.string.menu_title_em_rain);
    	}
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.Snow) {
    		setTitle(R.string.menu_title_em_snow);
    	}
		
		if (mTwcWxMapOverlay.getWeatherStyle() == WeatherOverlayStyle.WindSpeed) {
    		setTitle(R.string.menu_title_em_wind);
    	}

    }	
	/**
	 * Starts a camera check only when the location ID differs, ignoring case, from the one last
	 * checked, then refreshes the animation controls and writes CurrentLocation. The ID for the
	 * check comes from mStrSelectedLocation rather than the argument, so each caller here passes
	 * that field or sets it just before the call.
	 */
	public String SaveCurrentLocation(String strCurrentLocation) {
		
		StringLocation prefLoc = new StringLocation();
		prefLoc.ParsePreferenceLocation(mStrSelectedLocation);
		
		
		if(mStrTrafficLocation.compareToIgnoreCase(prefLoc.getLocationID()) != 0){
	    	String strLocId = prefLoc.getLocationID();
	    	
	    	GetTrafficCamThread t = new GetTrafficCamThread(strLocId, handler); 
	        t.start();
	        mStrTrafficLocation = prefLoc.getLocationID();
		}
		
		UpdateMapAnimationControls();
				
        SharedPreferences prefs = getSharedPreferences("twcprefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CurrentLocation", strCurrentLocation);
        editor.commit();
		
		return strCurrentLocation;
	}
    
    /**
     * Each launcher saves the location and finishes with its own result code: 102 for tabs, 103
     * for the summary and 111 for traffic cameras. The activity that started this one receives the
     * code.
     */
    public void LaunchTabsWindow(String strCurrentLocation) {
    	SaveCurrentLocation(strCurrentLocation);
    	setResult(102);
    	finish();
    }

    public void LaunchMyPlacesWindow(String strCurrentLocation) {
    	SaveCurrentLocation(strCurrentLocation);
    	setResult(103);
    	finish();
    }
    public void LaunchTrafficCameras(String strCurrentLocation) {
    	SaveCurrentLocation(strCurrentLocation);
    	setResult(111);
    	finish();
    }


	/**
	 * The last location selected from a search through message 307; null until one arrives in this
	 * instance.
	 */
	public twcSelectLocation getSearchResult() {
        return mSearchResult;
    }

	/**
	 * Fixed page values that this screen reports through the BeaconPage interface.
	 */
	@Override
	public String adEnabled() {
		return "ads_y";
	}

	@Override
	public String getPageName() {
		return "/maps";
	}

	@Override
	public String getPageNumber() {
		return "1";
	}

	@Override
	public String getClip() {
		return "nl";
	}

	/**
	 * Maps the overlay style to the layer label for the beacon; a missing overlay reports nl, and
	 * so does any style without a case, including WindSpeed, EuroRad and None.
	 */
	@Override
	public String getLayer() {
		String layer;
		if (mTwcWxMapOverlay == null) {
			layer = "nl";
		} else {
			WeatherOverlayStyle style = mTwcWxMapOverlay.getWeatherStyle();
			switch (style) {
			case Radar: layer = "radar"; break;
			case Sat: layer = "clouds"; break;
			case SatRad: layer = "radar_clouds"; break;
			case FeelsLike: layer = "feels"; break;
			case Rain: layer = "24h_rain"; break;
			case Snow: layer = "24h_snow"; break;
			case Temp: layer = "temp"; break;
			case UV: layer = "uv"; break;	
			default: layer = "nl";
		}
		}
		return layer;
	}

	/**
	 * Maps the point type to its beacon label: None reports none, while a missing overlay or an
	 * unlisted type reports nl.
	 */
	@Override
	public String getPoints() {
		String points;
		if (mTwcWxMapOverlay == null) {
			points = "nl";
		} else {
			DataPointType pointType = mTwcWxMapOverlay.getDataPointType();
			switch (pointType) {
				case None: points = "none"; break;
				case City: points = "cities"; break;
				case Golf: points = "golf"; break;
				case Airport: points = "airports"; break;
				case Recreation: points = "parks"; break;
				case School: points = "schools"; break;
				case Lakes: points = "lake"; break;
				default: points = "nl";
			}
		}
		return points;
	}

	
}
