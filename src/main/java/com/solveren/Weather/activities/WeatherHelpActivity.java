/*
 * Shows the help page in a WebView and reports a page view through the dynamic configuration.
 * onCreate loads the fixed help URL, then starts a DynamicConfig load whose callback stores the
 * result in a static field and throws a page beacon with this activity as its BeaconPage. The
 * BeaconPage getters return fixed values that describe this page.
 */
package com.solveren.Weather.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.ads.DynamicConfig;
import com.solveren.Weather.interfaces.BeaconPage;

public class WeatherHelpActivity extends Activity implements BeaconPage
{
    /**
     * Static, so the last loaded config outlives this activity instance and is shared by every
     * instance.
     */
    private static DynamicConfig mDynamicConfig = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        setContentView(R.layout.help);
        
        setTitle(getResources().getString(R.string.title_Help));
        
    	WebView helpWebView = (WebView) findViewById(R.id.helpPageView);
		helpWebView.loadUrl(WeatherConstants.HELP_BASE_URL);
		
        DynamicConfig dynamicConfig = new DynamicConfig(this);
        // The handler is set before Load so its run callback is in place when the config arrives;
        // status and error reports are ignored.
        dynamicConfig.setHandler( new DynamicConfig.PostHandler()
        {
            public void run(DynamicConfig dc)
            {
            	mDynamicConfig = dc;
            	mDynamicConfig.throwPageBeacon(WeatherHelpActivity.this, WeatherHelpActivity.this, null);
            	return;
            }
            // end run()
            
            public void status( String s, DynamicConfig dc )
            {
            	return;
            }
            // end status()
            public void error( int i, String s, DynamicConfig dc )
            {
            	return;
            }
            // end error()
        });
        dynamicConfig.Load( this );    	
    }

	@Override
	public String adEnabled() 
	{
		return "ads_n";
	}

	/**
	 * Constant answers for the BeaconPage interface; none depends on instance state.
	 */
	@Override
	public String getPageName() 
	{
		return "/help";
	}

	@Override
	public String getPageNumber() 
	{
		return "1";
	}

	@Override
	public String getClip() 
	{
		return "nl";
	}

	@Override
	public String getLayer() 
	{
		return "nl";
	}

	@Override
	public String getPoints() 
	{
		return "nl";
	}
}
