/*
 * Supplies a fragment that shows a fixed error layout for a location. newInstance builds it with
 * that location and a display name, onCreateView inflates the display_error layout, and
 * updateOnVisible only logs the slot name and visibility.
 */
package com.weather.Weather.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveren.Weather.R;
import com.weather.dal.locations.TwcLocation;

public class DisplayErrorFragment extends BaseWeatherFragment {

    private static final String TAG = "DisplayErrorFragment";
 

    @Override
    protected String getSlotName() {
        // Slot name returned here also appears in the updateOnVisible log line.
        return "weather.display_error";
    }
    
    
    /**
     *  Set the information for the fragment.
     * 
     */
    public static DisplayErrorFragment newInstance(TwcLocation location) {
        DisplayErrorFragment dashboardFragment = new DisplayErrorFragment();
        dashboardFragment.setLocation(location);
        dashboardFragment.setFragmentName("display error fragment");
        return dashboardFragment;
    }

   
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView of display error fragment");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.display_error, container, false);
        
        return v;
    }

	

	
	 /**
     * Called when the tab becomes visible; the error page has nothing to update.
     */
	@Override
	public void updateOnVisible() { 
		Log.i(TAG, "updateOnVisible in " + getSlotName() + ", v?=" + isVisible());

		if (!isVisible()) {
			return;
		}
	}



}
