/*
 * Base fragment that tracks the current saved location and calls hook methods when location or
 * visibility changes. The name, location and tab position are read from the arguments or the saved
 * state in onCreate, and written back in onSaveInstanceState. From onResume to onPause it listens
 * to LocationChangeBroadcaster, and onResume also re-reads the current location from a fresh
 * snapshot. Subclasses override updateOnVisible, which runs on resume, on becoming visible and on
 * current-location changes, and updateTimeStamp, which receives the last-updated time of the
 * current location.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weather.Weather.util.FlagshipApplication;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.LocationChangeBroadcaster;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.util.ChangeBroadcaster;

/**A subclass of Fragment that performs common weather-related tasks such as caching of 
 * location-based data and responding to location change notifications.
 */
public class BaseWeatherFragment extends Fragment implements ChangeBroadcaster.ChangeListener<LocationChange> {
    
    private static final String TAG = "BaseWeatherFragment";
    private static final boolean LOG_UI = FlagshipApplication.LOG_UI;

    /**
     * These keys are shared by onCreate and onSaveInstanceState; changing one without the other
     * breaks restoring the fields.
     */
    protected static final String FRAGMENT_NAME_KEY = "fragmentName";
    protected static final String LOCATION_KEY = "location";
    protected static final String KEY_TAB_POSITION = "tabPosition";

    protected String fragmentName;
    protected TwcLocation location;
    /**
     * Stays -1 until onResume or a CURRENT or INITIAL change sets it from a snapshot.
     */
    protected int locationIndex = -1;
    protected int tabPosition;
    /**
     * Set only when a CURRENT or INITIAL change arrives and the snapshot has locations.
     */
    protected long lastUpdatedValue;
    /**
     * Stays false until setUserVisibleHint(true); AbstractSponsoredFragment reads it to decide
     * whether to request a background.
     */
    protected boolean isActuallyVisible;
    protected boolean isResumed;

    /**
     * Used as the ad slot when AbstractSponsoredFragment registers; subclasses can override it to
     * use another slot.
     */
    protected String getSlotName() {
        return "weather.now";
    }
    
    public void setLocation(TwcLocation location){
        this.location = location;
    }

    public void setFragmentName(String name){
        this.fragmentName = name;
    }
    
    public int getTabPosition() {
        return tabPosition;
    }
    
    public void setTabPosition(int position) {
        tabPosition = position;
    }


    /**
     * Hook called from onResume, from setUserVisibleHint(true) and from CURRENT or INITIAL
     * location changes; it can run whether or not the fragment is visible.
     */
    public void updateOnVisible () { }
            
    @Override
    public void onAttach(Activity activity){
        if (LOG_UI ) Log.d(TAG, "onAttach of " + fragmentName);
        super.onAttach(activity);
    }

    /* Lifecycle methods */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // When saved state exists it replaces the arguments entirely rather than merging with
        // them; a missing tab position reads as 0.
        if (savedInstanceState != null){
            bundle = savedInstanceState;
        }
        if (bundle != null){
            this.fragmentName = bundle.getString(FRAGMENT_NAME_KEY);
            this.location = (TwcLocation)bundle.getSerializable(LOCATION_KEY);
            this.tabPosition = bundle.getInt(KEY_TAB_POSITION);
        }
        if (LOG_UI ) Log.d(TAG, "onCreate of " + fragmentName);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if (LOG_UI ) Log.d(TAG, "onCreateView of " + fragmentName);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        if (LOG_UI ) Log.d(TAG, "onActivityCreated of " + fragmentName);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (LOG_UI ) Log.d(TAG, "onStart of " + fragmentName);
    }

    @Override
    public void onResume(){
        super.onResume();
        this.isResumed = true;
        final SavedLocationsSnapshot snapshot = SavedLocations.get().createSnapshot();
        // The location from the arguments or saved state lasts only until here, because each
        // resume takes it from the snapshot.
        location = snapshot.getCurrentLocation();
        locationIndex = snapshot.getCurrentLocationIndex();
        // Added on every resume and removed in onPause, so changes reach the fragment only while
        // it is resumed.
        LocationChangeBroadcaster.get().addListener(this);
        if (LOG_UI ) Log.d(TAG, "calling updateOnVisible from BaseWeatherFragment.onResume");
        updateOnVisible();
        if (LOG_UI ) Log.d(TAG, "onResume of " + fragmentName);
    }

    @Override
    public void onPause() {
        this.isResumed = false;
        LocationChangeBroadcaster.get().removeListener(this);
        if (LOG_UI ) Log.d(TAG, "onPause of " + fragmentName);
        super.onPause();
    }

    @Override
    public void onStop() {
        if (LOG_UI ) Log.d(TAG, "onStop of " + fragmentName);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (LOG_UI ) Log.d(TAG, "onDestroyView of " + fragmentName);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (LOG_UI ) Log.d(TAG, "onDestroy of " + fragmentName);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (LOG_UI ) Log.d(TAG, "onDetach of " + fragmentName);
        super.onDetach();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(FRAGMENT_NAME_KEY, fragmentName);
        // Saves whatever location was last set, which after a resume is the snapshot's current
        // location.
        outState.putSerializable(LOCATION_KEY, location);
        outState.putInt(KEY_TAB_POSITION, tabPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only logs; subclasses can override it. It is called each time the fragment becomes visible
     * to the user.
     */
    protected void sendDisplayPageBeacon() {
        Log.d(TAG, "cfg- sendbeacon from fragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (LOG_UI ) {
                Log.d(TAG, fragmentName + " is now visible");
                Log.d(TAG, "calling from BaseWeatherFragment.setUserVisibleHint");
            }
            // Set before updateOnVisible runs, so the hook already sees the fragment as visible.
            this.isActuallyVisible = true;
            updateOnVisible();
            sendDisplayPageBeacon();
        } else if (!isVisibleToUser) {
            if (LOG_UI ) Log.d(TAG, fragmentName + " is now invisible");
            this.isActuallyVisible = false;
        }
    }
    
    @Override
    public void onChange(LocationChange change) {
        if (LOG_UI ) Log.d(TAG, "onChange in fragment: " + fragmentName + ", flags:" + change.getFlags());
        final SavedLocationsSnapshot snapshot = change.getSnapshot();
        
        // A CURRENT or INITIAL change replaces the location, runs the update hook, and refreshes
        // the time stamp only when the snapshot has locations.
        if (change.getFlags().contains(LocationChange.Flags.CURRENT) || change.getFlags().contains(LocationChange.Flags.INITIAL)) {
            location = snapshot.getCurrentLocation();
            locationIndex = snapshot.getCurrentLocationIndex();
            if (LOG_UI ) Log.d(TAG, "calling from BaseWeatherFragment.onChange");
            updateOnVisible();
            if (snapshot.hasLocations()){
                lastUpdatedValue = snapshot.getLastUpdatedTime(snapshot.getCurrentLocationIndex());
                updateTimeStamp(lastUpdatedValue);
            }
        }
        // Handled apart from the check above: a change carrying both CURRENT and UPDATED for the
        // current index calls updateTimeStamp twice with the same time.
        if (change.getFlags().contains(LocationChange.Flags.UPDATED)){
            final int index = change.getIndex();
            // An update to any other saved location is ignored, because only the current
            // location's time stamp is shown.
            if (index == snapshot.getCurrentLocationIndex()){
                final long lastUpdate = snapshot.getLastUpdatedTime(index);
                updateTimeStamp(lastUpdate);
            }
        }
    }

    /**
     * Empty hook; receives the last-updated time of the current location.
     */
    protected void updateTimeStamp(long lastUpdate) { }

    public void reOrient() {
        
    }

}
