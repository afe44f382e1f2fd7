/*
 * A splash screen that shows the about layout and then opens WeatherMainActivity. When twcFirstUse
 * is true, or missing, it forwards immediately. Otherwise a background thread sleeps for
 * splashTime in 100 ms steps, then finishes this activity and starts the main one. Nothing here
 * writes twcFirstUse.
 */
package com.solveren.Weather.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.solveren.Weather.R;

public class SplashActivity extends Activity{
	private static final String TAG = "twcSplashActivity";

    /**
     * The wait loop rounds this up to a multiple of 100, so 1000 waits 10 steps and 1050 would
     * wait 1100 ms.
     */
    protected int splashTime = 1000; // time to display the splash screen in ms

    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        SharedPreferences prefs = getSharedPreferences("twcprefs", MODE_PRIVATE);
    	boolean bFirstUse = prefs.getBoolean("twcFirstUse", true);
    	// on first use the splash is skipped
    	if(bFirstUse) {	
    		// finish only marks this activity to close, so the startActivity call after it still
    		// runs from this activity.
    		finish();
	    	Intent openStartingPoint = new Intent();
	    	openStartingPoint.setClass(SplashActivity.this, WeatherMainActivity.class);
	    	startActivity(openStartingPoint);
    	}
    	else {   
	    	// thread for displaying the SplashScreen
	    	Thread splashThread = new Thread() {
	            @Override
	            public void run() {
	                try {
	                    int waited = 0;
	                    while(waited < splashTime) {
	                        sleep(100);
	                        waited += 100;
	                    }
	                } catch(InterruptedException e) {
	                    // do nothing
	                } finally {
	                    // Being in finally, the forward happens even when the sleep is
	                    // interrupted; it runs on the splash thread rather than the UI thread.
	                    finish();
	                    Intent openStartingPoint = new Intent();
	                	openStartingPoint.setClass(SplashActivity.this, WeatherMainActivity.class);
	                	startActivity(openStartingPoint);
	                
	                }
	            }
	        };
	        splashThread.start();
    	}

    }
    
	/**
	 * These lifecycle overrides only log before delegating to the superclass; onPause does not log
	 * at all.
	 */
	@Override
	protected void onStart() {
		Log.d(TAG,"onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.d(TAG,"onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {	
		Log.d(TAG,"onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG,"onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy");
		super.onDestroy();
	}
}
