package com.solveren.Weather.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.EntryPointType;
import com.solveren.Weather.data.HTTP_ImageRequest;
import com.solveren.Weather.data.ads.DynamicConfig;
import com.solveren.Weather.interfaces.BeaconPage;
import com.solveren.Weather.utils.StringPlaces;

/**
 * Launcher activity. It starts no screen of its own; it records the next screen code in the
 * "ActivityState" preference and starts that screen for a result, so each child's result code
 * picks what runs after it.
 */
public class WeatherMainActivity  extends Activity  implements BeaconPage  {

	final private static int DIALOG_LOST_NETWORK = 0;
	final private static int DIALOG_NAG = 1;
	
	final private static long NAG_PERIOD = 889032704L;
	

	private SharedPreferences prefs;
	private static final String TAG = "WeatherMainActivity";
	
	/**
	 * A field validating whether to show a Factoid or not.
	 */
	private boolean bShowFactoid = false; // Shall we show a factoid or not.
	
	private boolean mThrowFTL = false;
	
	private boolean mThrowFTLPre = false;
	
	public static DynamicConfig mDynamicConfig;
	
	public static EntryPointType mEntry = EntryPointType.icon;
	
	public static String mUA = "";
	
	private static boolean mMapsAvailable;
	/**
	 * Maps support is probed once when the class loads. The wrapper's static initializer throws if
	 * the map activity cannot be loaded, and that failure is caught here as a Throwable.
	 */
	static
	{
		// This code runs to determine if the maps activity can be started.
		// If an exception is thrown, then the maps library is not available.
		try
		{
			WeatherMapActivityWrapper.checkAvailable();
			mMapsAvailable = true;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "No Maps!!");
			mMapsAvailable = false;
		}
	}
	
	// Getter for the maps availability flag.
	public static boolean mapsAvailable()
	{
		return mMapsAvailable;
	}
	
	public static String getAdServerUrl(Context context)
	{
		if(mDynamicConfig != null)
			return mDynamicConfig.getMStrAdsUrl(context);
		else
			return null;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		ProgressDialog p = null;
		
		switch(id)
		{
		case DIALOG_LOST_NETWORK:
			
			p = new ProgressDialog(this);
			p.setTitle(getResources().getString(R.string.no_network_title));
			p.setMessage(getResources().getString(R.string.no_network));
			p.setIndeterminate(true);
			p.setCancelable(true);
			
			break;
			
		case DIALOG_NAG:
			
			break;
		}
		return p;
	}
	
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();


	}


	@Override
	protected void onNewIntent(Intent intent)
	{

		super.onNewIntent(intent);

		// Drops any pending launch message so a launch queued for the earlier intent does not also
		// start a screen.
		handler.removeMessages(1);

		boolean bDontStart = false;

		// Determine if we have set up defaults...
		SharedPreferences prefs = getSharedPreferences("twcprefs",MODE_PRIVATE);
		boolean bDefault = prefs.getBoolean("twcDefaults",false);
		
		// set defaults if we need to
		if(bDefault == false)
			setupDefaults();
		
		long lNagTimeStamp = prefs.getLong("twcNagTimeStamp", 0);
		
		long current = System.currentTimeMillis();
		
		Log.d("NAGTIMEA:", (current - lNagTimeStamp) + "");
		// Defaults to true, so a missing key counts as first use and the EULA screen is chosen.
		boolean bFirstUse = prefs.getBoolean("twcFirstUse", true);
		
		// Launch the eula if necessary
		if(bFirstUse)
		{
			setLaunchActivity(106);
			mThrowFTL = true;
		}
		
		// Loads the dynamic config asynchronously. Its callback sends the FTL beacons, which
		// depend on the flags set above.
		handler.sendEmptyMessage(301);

		// Get the action of the intent.
		String action = intent.getAction();

		mEntry = EntryPointType.widget;
		// arg1 of -1 means no destination is forwarded. On first use it is overwritten with the
		// screen the EULA activity should open next.
		Message msg = handler.obtainMessage(1, -1, -1);
		
		if(intent.getAction() != null)
		{
			// compareTo throws if action is null, so this must stay inside the null check.
			if("com.solverenOPEN_FROM_NOTIFICATION".compareTo(action) == 0)
			{
				mEntry = EntryPointType.notif;
				// User wants to open it from the notification, so we want to launch
				// the tabs interface passing in the location of the saved notification
				StringPlaces places = new StringPlaces(prefs.getString("twcMyLocations", ""), true);
				SharedPreferences.Editor editor = prefs.edit();
				// getHomeLocation() is called on the parsed list without an emptiness check, as it
				// also is in onCreate.
				editor.putString("CurrentLocation", places.getHomeLocation().getPreferencesString());
				editor.commit();
				if(bFirstUse == true)
				{
					// On first run, pass the destination on to the EULA screen.
					msg.arg1 = 102;
				}
				else
					setLaunchActivity(102);
				
				if(bDontStart == false)
					handler.sendMessage(msg);
			}
			if("com.solverenOPEN_FROM_WIDGET".compareTo(action) == 0)
			{
				mEntry = EntryPointType.widget;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("CurrentLocation", intent.getStringExtra("twcLocExtra"));
				editor.commit();
				if(bFirstUse == true)
				{
					// On first run, pass the destination on to the EULA screen.
					msg.arg1 = 102;
				}
				else
					setLaunchActivity(102);
				
				if(bDontStart == false)
					handler.sendMessage(msg);
				
			}
		}
	}
	
	/**
	 * Message codes: 1 launches the stored screen, 2 launches it and also opens the market search,
	 * 301 loads the dynamic config, and 302 refreshes the default ad creative.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			Intent i;
			switch(msg.what)
			{
			case 1:
				// Coalesces queued launches so each burst of requests starts only one activity.
				removeMessages(1);
				LaunchActivity(msg.arg1);
				break;
				
			case 2:
				removeMessages(1);
				// Store the destination.
				LaunchActivity(msg.arg1);
				
				i = new Intent();
				i.setData(Uri.parse("market://search?q=pname:com.solveren.Weather"));
				i.setAction(Intent.ACTION_VIEW);
				startActivity(i);
				break;
			
			case 301:
				DynamicConfig dc = new DynamicConfig(WeatherMainActivity.this);
				dc.setHandler(new DynamicConfig.PostHandler() {
					
					@Override
					public void status(String Status, DynamicConfig dc) {}
					
					@Override
					public void run(DynamicConfig dynamicConfig) {
						mDynamicConfig = dynamicConfig;
						handler.sendEmptyMessage(302);
						// Both flags are cleared after this callback runs, so each beacon is sent
						// at most once per load.
						if(mThrowFTLPre)
						{
							mDynamicConfig.throwFTLPreBeacon(WeatherMainActivity.this, WeatherMainActivity.this, null);
						}
						
						if(mThrowFTL)
						{
							mDynamicConfig.throwFTLBeacon(WeatherMainActivity.this, WeatherMainActivity.this, null);
						}
						mThrowFTL = false;
						mThrowFTLPre = false;
					}
					
					@Override
					public void error(int errorCode, String errorMessage, DynamicConfig dc) {}
					
				});
				
				dc.Load(WeatherMainActivity.this);
				break;
				
			case 302:
				SharedPreferences prefs = getSharedPreferences("twcprefs", MODE_PRIVATE);
				long lLastDefaultAdCreativeDownload = prefs.getLong("twcAdCreativeLastDL", 0);
				long current = System.currentTimeMillis();
				// Refresh the default ad creative at most once a week.
				if(current  - lLastDefaultAdCreativeDownload > 604800000L)
				{
					HTTP_ImageRequest adCreative = new HTTP_ImageRequest(mDynamicConfig.
							getMStrDefaultCreativeUrl(), "/data/data/com.solveren.Weather/files", "twcAdDefaultCreative");
					adCreative.setHandler(new HTTP_ImageRequest.PostHandler() {
						
						@Override
						public void run(String payload) {
						}
						
						@Override
						public void status(String payload) {
						}
						
						@Override
						public void error(int errorCode, String errorMessage) {
						}
					});
					adCreative.go();
					// The timestamp is saved as soon as the request starts, not when it succeeds,
					// so a failed download is not retried until the next week.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("twcAdCreativeLastDL", current);
					editor.commit();
				}
				
				break;
				
			}
		}
	};


	/** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);

            WebView webview = new WebView(this);
            
            // A WebView is built only to read the platform browser user agent, which is kept in
            // the static mUA.
            mUA = webview.getSettings().getUserAgentString(); 

        	// The handler is an instance field, so this only clears messages that were queued
        	// earlier during creation.
        	handler.removeMessages(1);

        	// Get the intent that started everything.
        	Intent intent = getIntent();

        	setContentView(R.layout.main);
        	
        	// Determine if we have set up defaults...
        	prefs = getSharedPreferences("twcprefs",MODE_PRIVATE);
        	boolean bDefault = prefs.getBoolean("twcDefaults",false);
        	// set defaults if we need to
        	if(bDefault == false)
        	{
        		setupDefaults();
        	}
        	boolean bFirstUse = prefs.getBoolean("twcFirstUse", true);

        	boolean bDontStart = false;
        	long lNagTimeStamp = prefs.getLong("twcNagTimeStamp", 0);
        	
        	long current = System.currentTimeMillis();
        	
        	Log.d("NAGTIMEB:", (current - lNagTimeStamp) + "");

        	// Launch the EULA 
        	if(bFirstUse)
        	{	
        		// Sets the EULA screen as the next launch; the code it should forward to is
        		// carried in msg.arg1.
        		setLaunchActivity(106);
        		mThrowFTL = true;
        	}
        	else
        		bShowFactoid = true;
        	
        	handler.sendEmptyMessage(301);
        	
        	mEntry = EntryPointType.icon;
        	Message msg = handler.obtainMessage(1, -1, -1);
        	
        	// if app got launched from an Intent, and the activity is main..
        	if(intent.getAction() != null)
        	{
        		// if the activity was launched from desktop.
        		if(intent.getAction().equals(Intent.ACTION_MAIN))
        		{
        			mEntry = EntryPointType.icon;
        			StringPlaces places = new StringPlaces(prefs.getString("twcMyLocations", ""), true);
        			
        			// On first use from the launcher, the EULA is told to continue to the summary
        			// screen (103), not the tabs screen.
        			if(bFirstUse == true)
        			{
        				// On first run, pass the destination on to the EULA screen.
        				msg.arg1 = 103;
        			}
        			else
        			{
        				// With no saved locations, the stored state is left unchanged and the
        				// default summary screen opens.
        				if (places.size() > 0)	{
        					bShowFactoid = true;
        					setLaunchActivity(102);
        				}
        			}
        		}
        		if("com.solverenOPEN_FROM_NOTIFICATION".compareTo(intent.getAction()) == 0)
        		{
        			mEntry = EntryPointType.notif;
        			// User wants to open it from the notification, so we want to launch
        			// the tabs interface passing in the location of the saved notification
        			StringPlaces places = new StringPlaces(prefs.getString("twcMyLocations", ""), true);
        			places.getHomeLocation();
        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putString("CurrentLocation", places.getHomeLocation().getPreferencesString());
        			editor.commit();
        			
        			if(bFirstUse == true)
        			{
        				// On first run, pass the destination on to the EULA screen.
        				msg.arg1 = 102;
        			}
        			else
        			{
        				bShowFactoid = true;
        				setLaunchActivity(102);
        			}

        			
        		}
        		if("com.solverenOPEN_FROM_WIDGET".compareTo(intent.getAction()) == 0)
        		{
        			mEntry = EntryPointType.widget;
        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putString("CurrentLocation", intent.getStringExtra("twcLocExtra"));
        			editor.commit();
        			if(bFirstUse == true)
        			{
        				// On first run, pass the destination on to the EULA screen.
        				msg.arg1 = 102;
        			}
        			else
        			{
        				bShowFactoid = true;
        				setLaunchActivity(102);
        			}

            		
            	}
        	}
        	
        	// bDontStart is never set to true, so the launch message is always sent.
        	if(bDontStart == false)
        		handler.sendMessage(msg);
        }

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Receives results for a series of activities started for a result.
	 * The resultCode will be the next activity to invoke.  EULA is handled by this 
	 * activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
		// Result 100 means the EULA was declined. LaunchActivity maps 100 to finish(), so the
		// first-use flag stays set for the next run.
		case 106:
			// Unless the EULA was declined, mark the first use as complete.
			if(resultCode != 100)
			{
				setFirstUseComplete();
			}
			
			//... and update the next activity to launch upon return..
			setLaunchActivity(resultCode);
			
			// The result code becomes the next screen to open. An empty message sets arg1 to 0,
			// which nothing reads outside the EULA case.
			handler.sendEmptyMessage(1);
			break;

		// These child screens return the code of the screen the user wants next.
		case 101:
		case 102:
		case 103:
		case 104:
		case 111:
			//... and update the next activity to launch upon return..
			setLaunchActivity(resultCode);
			
			handler.sendEmptyMessage(1);
			break;
		}
		

	}

	/**
	 * Runs once, guarded by "twcDefaults", and uses the sample location as the current location.
	 * Setting ActivityState to 103 means the summary screen opens by default.
	 */
	private void setupDefaults()
	{
    	SharedPreferences prefs = getSharedPreferences("twcprefs",MODE_PRIVATE); 

		//initialize the list to the sample location.
		SharedPreferences.Editor editor = prefs.edit();
		
		String home = this.getResources().getString(R.string.start_location);
		editor.putString("CurrentLocation", home);
				
		editor.putString("MapLayer", "Radar");
		editor.putString("MapPoints", "City");
		editor.putBoolean("MapMade", false);
		editor.putBoolean("MapTraffic", false);
		
		editor.putBoolean("twcDefaults", true);
		editor.putInt("ActivityState", 103);
		
		editor.commit();	
	}

	/**
	 * This runs when the EULA has been accepted.
	 */
	private void setFirstUseComplete()
	{
    	SharedPreferences prefs = getSharedPreferences("twcprefs",MODE_PRIVATE); 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("twcFirstUse", false);	
		editor.commit();	
	}
	
	
	private void setLastNag()
	{
    	SharedPreferences prefs = getSharedPreferences("twcprefs",MODE_PRIVATE); 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("twcNagTimeStamp", System.currentTimeMillis());	
		editor.commit();	
	}
	/**
	 * This sets the activity to launch during the handling of onActivityResult.
	 * @param nActivity the code of the activity to launch next
	 */
	private void setLaunchActivity(int nActivity)
	{
    	SharedPreferences prefs = getSharedPreferences("twcprefs",MODE_PRIVATE); 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ActivityState", nActivity);	
		editor.commit();	
	}
	
	/**
	 * @param ai the activity to show after the EULA
	 * This function is called to start the next thing..
	 * use the launch activity to determine what to do...
	 */
	private void LaunchActivity(int ai)
	{
    	SharedPreferences prefs = getSharedPreferences("twcprefs",MODE_PRIVATE); 
		int nActivity = prefs.getInt("ActivityState", 103);	

		Intent iSummary;
		Intent iTabs;
		
		switch(nActivity)
		{
		case 100:
			// Resets the stored state before finishing so the next start does not finish
			// immediately.
			setLaunchActivity(103);
			finish();
			break;

		case 106:
			Intent iUseGPS = new Intent(this, twcEULAActivity.class);
			iUseGPS.putExtra("EULA_NEXT_ACTIVITY", ai);
			startActivityForResult( iUseGPS, 106);
			break;


			
		// Any code not listed here, including 103, opens the summary screen.
		default:
			iSummary = new Intent(this, WeatherSummaryActivity.class);  
			if(this.bShowFactoid == true)
			{
				iSummary.putExtra("com.solverenSHOW_FACTOID",prefs.getBoolean("com.solverenSHOW_FACTOID", false));
			}
			// The factoid extra is cleared after one launch so that returning to this screen does
			// not show it again.
			bShowFactoid = false;
			startActivityForResult(iSummary,103);
			break;
			
		case 102:
			iTabs = new Intent(this, WeatherTabsActivity.class);  
			if(bShowFactoid == true)
			{
				iTabs.putExtra("com.solverenSHOW_FACTOID",prefs.getBoolean("com.solverenSHOW_FACTOID", false));
			}
			bShowFactoid = false;		
			startActivityForResult(iTabs,102);
			break;
			
		case 101:
			
			// If maps are unavailable, nothing is started, and this activity stays on its own
			// layout.
			if(mMapsAvailable)
			{
				Intent iMap = WeatherMapActivityWrapper.getIntent(this);
				startActivityForResult(iMap,101 );
			}
			
			break;
		case 111:
			
			Intent iCams = new Intent(this, TrafficCameraDisplayActivity.class);
			startActivityForResult(iCams,111 );
			
			break;
		}
	}

	@Override
	public String adEnabled() {
		return "ads_n";
	}

	@Override
	public String getPageName() {
		return "nl";
	}

	@Override
	public String getPageNumber() {
		return "1";
	}

	@Override
	public String getClip() {
		return "nl";
	}

	@Override
	public String getLayer() {
		return "nl";
	}

	@Override
	public String getPoints() {
		return "nl";
	}
}
