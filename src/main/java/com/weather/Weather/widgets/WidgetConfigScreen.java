/*
 * Configures one home-screen weather widget. It reads the widget id from the launching intent,
 * makes sure the legal agreements are accepted, and lets the user either follow the device
 * location or pick a place by search. Search results come in through LocationReceiver, which
 * stores the chosen TwcLocation and swaps the search box for a text label. OK registers the widget
 * with SavedLocations, asks WeatherWidgetService to refresh it, and returns the widget id. The
 * dialog listener callbacks keep the USE_LBS preference, the checkbox and the search views in
 * step.
 */
package com.weather.Weather.widgets;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.widget.SearchView;
import com.android.debug.hv.ViewServer;
import com.solveren.Weather.R;
import com.weather.Weather.lbs.LocationUtil;
import com.weather.Weather.prefs.Prefs;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.prefs.TwcPrefs.Keys;
import com.weather.Weather.startup.EnableLBSDialogFragment;
import com.weather.Weather.startup.LBSDisabledDialogFragment;
import com.weather.Weather.startup.LegalAgreementsDialogFragment;
import com.weather.Weather.startup.UpgradeConverter;
import com.weather.Weather.ui.fonts.TextViewWithFont;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.OOMExceptionHandler;
import com.weather.Weather.util.SearchUtil;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.DataAccessLayer;
import com.weather.dal.locations.AddResult;
import com.weather.dal.locations.FollowMeStatus;
import com.weather.dal.locations.FollowMeStatus.State;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.util.ChangeBroadcaster;
import com.weather.dal.util.ExceptionUtil;

import javax.annotation.Nullable;

/**
 * Acts as the listener for the legal, enable-LBS and LBS-disabled dialogs; the LocationChange
 * listener method has an empty body.
 */
public class WidgetConfigScreen extends SherlockFragmentActivity implements LegalAgreementsDialogFragment.LegalAgreementsDialogListener,
                                                                            EnableLBSDialogFragment.EnableLBSDialogListener,
                                                                            LBSDisabledDialogFragment.LBSDisabledDialogListener,
                                                                            ChangeBroadcaster.ChangeListener<LocationChange>{
	protected static final String TAG = "WidgetConfigScreen";
    private Button ok;
    private Button cancel;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id, and onCreate then calls
     * finish().
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ProgressDialog mPD;
    private CheckBox useMyLoc;
    private View searchForLocLine;
    private TextViewWithFont searchForLocTxt;
    private SearchView searchForLoc;
    /**
     * Set by LocationReceiver after a search, or by the OK handler from the follow-me status; read
     * by the OK handler to decide what to register and refresh.
     */
    TwcLocation location;
    private SearchUtil searchUtil;
    /**
     * Display label built in LocationReceiver.onCompletion and shown in searchForLocTxt.
     */
    private String locationName;
    Prefs<TwcPrefs.Keys> prefs;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.widget_configuration_screen);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.widget_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Phones are locked to portrait; tablets keep whatever orientation the system gives.
        if(!(UIUtil.isTablet(this))){
  		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  	  	}
        
        Intent widgetIntent = getIntent();
        Bundle extras = widgetIntent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // finish() only schedules the close, so the rest of onCreate still runs for this instance.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // The agreedToPrivacyPolicy flag is read from a separate SharedPreferences file named
        // twcprefs; when set, the data layer is initialised, locations and settings are converted,
        // and acceptance is copied into TwcPrefs, so no legal dialog appears.
        SharedPreferences oldPrefs = getSharedPreferences("twcprefs", Context.MODE_MULTI_PROCESS);
        boolean hideLegalAgreements = oldPrefs.getBoolean("agreedToPrivacyPolicy", false);
        prefs = TwcPrefs.get();
        
        if (hideLegalAgreements) {
            DataAccessLayer.init(getApplicationContext());
            UpgradeConverter.convertLocations();
            UpgradeConverter.convertSettings(getApplicationContext());
            prefs.putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
        } else if (!prefs.getBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, false)) {
            LegalAgreementsDialogFragment dialog = new LegalAgreementsDialogFragment();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "legal");
        }
        
        useMyLoc = (CheckBox) findViewById(R.id.use_my_loc);
        searchForLocTxt = (TextViewWithFont) findViewById(R.id.search_for_location_txt);
        searchForLocLine = findViewById(R.id.search_for_location_line);
        searchForLoc = (com.actionbarsherlock.widget.SearchView) findViewById(R.id.search_for_location);
        searchForLoc.setVisibility(View.VISIBLE);
        ok = (Button) findViewById(R.id.widget_ok);
        cancel = (Button) findViewById(R.id.widget_cancel);
        
        searchForLoc.setQueryHint(getText(R.string.widget_search));        
        // Applies the checkbox's starting state, which may hide the search view made visible just
        // above.
        lbsIsChecked();
        searchForLoc.setVisibility(View.VISIBLE);
        searchForLoc.clearFocus();      
        // SearchUtil delivers chosen search results to this receiver's onCompletion.
        LocationReceiver lr = new LocationReceiver();
        searchUtil = new SearchUtil();     
        searchUtil.setupSearchTextView(this, searchForLoc,lr);
        
        // Checking the box opens the enable-LBS dialog when USE_LBS is off, or goes straight to
        // the device-settings check when it is on. lbsIsChecked runs afterwards in every case, so
        // the search views hide even while a dialog is still open.
        useMyLoc.setOnClickListener(new View.OnClickListener() {         
            public void onClick(View v) {
                if (useMyLoc.isChecked()) {
                    if (!prefs.getBoolean(TwcPrefs.Keys.USE_LBS, false)) {
        		        EnableLBSDialogFragment dialog = new EnableLBSDialogFragment();         
        		        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "lbs");
                    } else {
                        settingspage();
                    }
                }
                lbsIsChecked();
            }
        });
   
        // Tapping the label brings the search view back for a new search; the stored location is
        // kept until a new result replaces it.
        searchForLocTxt.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
                searchForLoc.setVisibility(View.VISIBLE);
                searchForLocTxt.setVisibility(View.INVISIBLE);
                searchForLocLine.setVisibility(View.INVISIBLE);
                searchForLoc.setEnabled(true);
            }
        });
        
        ok.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
                Context context = WidgetConfigScreen.this;
                // Follow-me path: any searched location is dropped, LBS is activated for this
                // widget id, and a location is taken from the snapshot only when its state is
                // LOCATION_DETERMINED; otherwise location stays null, no refresh starts, but the
                // widget is still confirmed.
                if (useMyLoc.isChecked()) {
                    location = null;
                    Log.i(TAG, "Adding follow me widget with id: " + mAppWidgetId);
                    SavedLocations.get().activateLbs(mAppWidgetId);
                    SavedLocationsSnapshot sls = SavedLocations.get().createSnapshot();
                    FollowMeStatus fms = sls.getFollowMeStatus();
                    if (fms != null) {
                        Log.i(TAG, "follow me status state is: " + fms.getState());
                        if (fms.getState() == State.LOCATION_DETERMINED) {
                            Log.i(TAG, "Location is determined"); 
                            location = fms.getLocation();
                            Log.i(TAG, "Location obtained from followMe is: " + location);
                        } 
                    }             	
                } else if (location == null || (searchForLocTxt.getVisibility() != View.VISIBLE)) {
                    Toast.makeText(context, R.string.widget_toast, Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    Log.i(TAG, "adding location: " + location.getName() + " widgetId: " + mAppWidgetId);
                    AddResult ar = SavedLocations.get().addLocation(location, mAppWidgetId);
                    Log.i(TAG, "AddResult is: " + ar);
                }
                // A refresh is started only when a location is known.
                if (location != null) {
                    Log.i(TAG, "starting  service with: " + location.getName());
                    WeatherWidgetService.refresh(context, location);
                }
                // The widget host adds the widget only when the configuration activity returns
                // RESULT_OK with EXTRA_APPWIDGET_ID; cancel finishes without setResult, so the
                // default RESULT_CANCELED is returned.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        }); 
        cancel.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
                finish();
            }
        });
        
        // Debug builds register the window with ViewServer and install an OOM handler on the
        // current thread.
        if (FlagshipApplication.isBuildServerDebug()) {
            Log.d(TAG, "is debug!!!");
            ViewServer.get(this).addWindow(this);
            Thread.currentThread().setUncaughtExceptionHandler(new OOMExceptionHandler("WidgetConfigScreen"));
        }
    }
    
    /**
     * setIconified(false) expands the search view so it is ready for input.
     */
    private void setSearchFocus(){
        searchForLoc.setVisibility(View.VISIBLE);
        searchForLoc.setIconified(false);
    }
      
    /**
     * When checked, all three search views go GONE; when unchecked, only the search view is shown
     * and expanded, and the label and line keep their current visibility.
     */
    private void lbsIsChecked() {
        if (useMyLoc.isChecked()) {         
            searchForLoc.setVisibility(View.GONE);          
            searchForLocTxt.setVisibility(View.GONE);
            searchForLocLine.setVisibility(View.GONE);
        } else {
            useMyLoc.setChecked(false);
            setSearchFocus();
        }        
    }
    
    @Override
    protected void onResume() {      
        super.onResume();     
        if (FlagshipApplication.isBuildServerDebug()) {
            ViewServer.get(this).setFocusedWindow(this);
        }
    }
       
    @Override
    public void onDestroy() {
        if (FlagshipApplication.isBuildServerDebug()) {
            ViewServer.get(this).removeWindow(this);
        }
        super.onDestroy();
    }
        
    /**
     * requestCode is not checked, so any returned result takes this path; after the location
     * settings screen it re-checks device settings and either keeps USE_LBS on or turns it off,
     * clearing the checkbox and showing search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent paramIntent)
    {
       super.onActivityResult(requestCode, resultCode, paramIntent);    
       if (LocationUtil.shouldPromptUserForSettingsScreen(this)) {
           TwcPrefs.get().putBoolean(Keys.USE_LBS, false);
           useMyLoc.setChecked(false);
           setSearchFocus();
       } else {
           TwcPrefs.get().putBoolean(Keys.USE_LBS, true);                
       }             
    }    
    
	/**
	 * Legal dialog accepted: the flag is stored so the dialog is skipped next time.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
	    prefs.putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
	}

	/**
	 * Legal dialog declined: the screen closes without a result.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	    finish();
	}

    /**
     * Stores USE_LBS before the device check; settingspage may still show the LBS-disabled dialog.
     */
    @Override
    public void onDialogEnableLBSClick(DialogFragment dialog) {   
        // Positive button clicked
        TwcPrefs.get().putBoolean(Keys.USE_LBS, true);
        settingspage();
    }
  
    
    /**
     * When LocationUtil says the device needs its settings screen, a non-cancelable LBS-disabled
     * dialog is shown; otherwise USE_LBS is stored and the search views are hidden.
     */
    private void settingspage(){
        
        if (LocationUtil.shouldPromptUserForSettingsScreen(this)) {
            LBSDisabledDialogFragment lbsDisabledDialog = new LBSDisabledDialogFragment();             
            lbsDisabledDialog.setCancelable(false);
            lbsDisabledDialog.show(getSupportFragmentManager(), "lbs_disabled");
     
        } else {            
            TwcPrefs.get().putBoolean(Keys.USE_LBS, true);
            lbsIsChecked();
        }  
           	
    }
  
    /**
     * User turned location off: the checkbox is cleared, search is shown and searchUtil opens the
     * search item.
     */
    public void onDialogDisableLBSClick(DialogFragment dialog) {             
        useMyLoc.setChecked(false);
        lbsIsChecked();
        searchUtil.clickOnSearchItem();
    }
    
    /**
     * Opens the system location-source settings; the return comes back through onActivityResult.
     */
    public void onDialogSettingsClick(DialogFragment dialog) {   
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
    }
    
    /**
     * Clears the checkbox and shows search but leaves USE_LBS as it is.
     */
    public void onDialogLaterClick(DialogFragment dialog) { 
        useMyLoc.setChecked(false);
        setSearchFocus();
    }
    
    /**
     * Each call makes a new modal progress dialog and overwrites mPD, so hideWait can only close
     * the latest one.
     */
    void showWait(final String txt) {
        
        mPD = new ProgressDialog(this);
        mPD.setCancelable(false);
        mPD.setCanceledOnTouchOutside(false);
        mPD.setMessage(txt);
        mPD.show();
    }

    /**
     * Logs instead of failing when no dialog exists or it is already hidden.
     */
    void hideWait() {       
        if (mPD != null &&  mPD.isShowing()) {
            Log.d(TAG, "hideWait cancelling...");
            mPD.cancel();
        }
        else {
            Log.d(TAG, "hideWait mPD failed to hide");
        }
    }
    
    /**
     * Location changes are received but ignored.
     */
    @Override
    public void onChange(LocationChange locChange) {
              
    }
    
    /**
     * Receives results from SearchUtil and copies the chosen location into the outer activity.
     */
    private class LocationReceiver implements Receiver<TwcLocation> {
        
        @Override
        public void onError(Throwable t, @Nullable Object userData) {
            // userData is cast to TwcLocation when it is not null, to log the name of the location
            // that failed.
            ExceptionUtil.logExceptionError(TAG, 
                                            "LocationReceiver.onError for location:"+(userData == null ? "null" : ((TwcLocation) userData).getName()),
                                            t);
               
        }
        @Override
        public void onCompletion(TwcLocation location, Object userData) {
        	
        	// A null result is ignored, so any earlier chosen location stays.
        	if(location != null){
        		WidgetConfigScreen.this.location = location;        		
        		// The country match ignores case; for example, a city Paris in country France
        		// becomes "Paris, France", while a US result gives "City, State".
        		if(WidgetConfigScreen.this.location.getCountry().equalsIgnoreCase("United States Of America"))
        			WidgetConfigScreen.this.locationName = WidgetConfigScreen.this.location.getCity() + ", " + WidgetConfigScreen.this.location.getState();
        			else
        			WidgetConfigScreen.this.locationName = WidgetConfigScreen.this.location.getCity() + ", " + WidgetConfigScreen.this.location.getCountry();
        			
        		// The view changes are posted with runOnUiThread, which runs them at once when
        		// already on the UI thread.
        		runOnUiThread(new Runnable() {
        			
	        		@Override
	        		public void run() {                    
	        			// Showing the label here is what lets the OK handler accept the searched
	        			// location.
	        			searchForLoc.setVisibility(View.INVISIBLE);
	        			searchForLocTxt.setVisibility(View.VISIBLE);
	        			searchForLocLine.setVisibility(View.VISIBLE);
	        			searchForLocTxt.setText(WidgetConfigScreen.this.locationName);
	        			
	        		}
	        		
        		});
        		
        	}	           
        }
    }
    
}
