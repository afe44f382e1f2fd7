/*
 * Hosts the saved-locations list together with the location editor and its alert settings, using
 * one of two arrangements. In single-pane mode the editor covers the list inside frame_changer,
 * which is shown or hidden. In two-pane mode the editor and alert fragments sit in their own
 * containers beside the list. doublePane is true when the current layout has the edit_locations
 * container, and several fragment callbacks branch on it. The fragments report back through their
 * interfaces, and this activity runs the fragment transactions and passes chosen values (alert
 * level, tone, vibration, severe notification) to the other fragments. Action-bar or intent
 * searches go through SearchUtil, and LocationReceiver adds a found location to SavedLocations.
 */
package com.weather.Weather.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.debug.hv.ViewServer;
import com.solveren.Weather.R;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.editlocation.EditLocationAlertToneFragment;
import com.weather.Weather.editlocation.EditLocationAlertTypeFragment;
import com.weather.Weather.editlocation.EditLocationAlertsFragment;
import com.weather.Weather.editlocation.EditLocationMainFragment;
import com.weather.Weather.editlocation.ManageLocationsFragment;
import com.weather.Weather.sessionm.SessionMSherlockFragmentActivity;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.OOMExceptionHandler;
import com.weather.Weather.util.SearchUtil;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.SevereNotification;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.util.ExceptionUtil;

import javax.annotation.Nullable;

/**
 * The Activity for managing your saved Locations.
 */
public class ManageLocationsActivity extends SessionMSherlockFragmentActivity implements ManageLocationsFragment.ManageLocationsFragmentInterface, 
EditLocationMainFragment.EditLocationMainFragmentInterface, EditLocationAlertsFragment.EditLocationAlertsFragmentInterface, 
EditLocationAlertTypeFragment.EditLocationAlertTypeFragmentInterface, EditLocationAlertToneFragment.EditLocationAlertToneFragmentInterface {
	/**
	 * Used as the log tag, by the out-of-memory handler, and by LocationReceiver's error logging.
	 */
	private static final String TAG = "ManageLocationsActivity";
	/**
	 * In single-pane mode this container lies over the list, and its visibility shows whether the
	 * editor is open; onBackPressed reads that.
	 */
	FrameLayout frame_changer;
	/**
	 * Kept from onCreateOptionsMenu so that search can be opened in code; it is null until the
	 * menu has been created.
	 */
	private Menu menu;
	/**
	 * Created in onCreateOptionsMenu; handleIntent needs it to run a search.
	 */
	private SearchUtil searchUtil;
	FrameLayout edit_locations;
	/**
	 * True when the installed layout contains edit_locations. It is set in onCreate and set again
	 * after each tablet orientation change.
	 */
	private boolean doublePane = false;
	/**
	 * onCreate sets only one of these two list fragments, depending on the starting orientation;
	 * onConfigurationChanged looks up the other on first use.
	 */
	ManageLocationsFragment mManageLocationsFragmentLandscape;
	ManageLocationsFragment mManageLocationsFragment;
	/**
	 * Replaced by a new instance on each tablet orientation change, so callbacks always act on the
	 * current instance.
	 */
	EditLocationMainFragment mEditLocationMainFragment;
	EditLocationAlertsFragment mEditLocationAlertsFragment;
	EditLocationAlertTypeFragment mEditLocationAlertTypeFragment;
	EditLocationAlertToneFragment mEditLocationAlertToneFragment;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
        
        if (FlagshipApplication.isBuildServerDebug()) {
        	Log.d(TAG, "is debug!!!");
			ViewServer.get(this).addWindow(this);

			// log any uncaught exceptions that might be out-of-memory errors
			Thread.currentThread().setUncaughtExceptionHandler(new OOMExceptionHandler(TAG));
		}//end if

        // Non-tablets are pinned to portrait; only tablets can go through the orientation branches
        // of onConfigurationChanged.
        if (!UIUtil.isTablet(this)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout picked here decides which list fragment is found and, through whether
        // edit_locations exists, the pane mode.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { 
            setContentView(R.layout.manage_locations_activity);
            mManageLocationsFragment = (ManageLocationsFragment) getSupportFragmentManager().findFragmentById(R.id.manage_locations_fragment);
            mManageLocationsFragment.setInterface(this);
        } else {
            setContentView(R.layout.manage_locations_activity_landscape);
            mManageLocationsFragmentLandscape = (ManageLocationsFragment) getSupportFragmentManager().findFragmentById(R.id.manage_locations_fragment_landscape);
            mManageLocationsFragmentLandscape.setInterface(this);
        }//end if else
        
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.manage_locations));
		actionBar.setDisplayHomeAsUpEnabled(true);

		mEditLocationMainFragment = new EditLocationMainFragment();
		// The alert fragments are created on both paths, since a tablet may rotate into two-pane
		// mode later.
		mEditLocationAlertsFragment = new EditLocationAlertsFragment();
		mEditLocationAlertTypeFragment = new EditLocationAlertTypeFragment();
		mEditLocationAlertToneFragment = new EditLocationAlertToneFragment();
		frame_changer = (FrameLayout) findViewById(R.id.frame_changer);
		edit_locations = (FrameLayout) findViewById(R.id.edit_locations);

		// For example, a layout that defines edit_locations gives two panes; without it
		// findViewById returns null and the editor opens over the list in frame_changer.
		doublePane = edit_locations != null;

		// Only in two-pane mode do the edit fragments get this activity as their callback here. In
		// single-pane mode frame_changer starts hidden so that the list shows.
		if (doublePane) {
			mEditLocationMainFragment.setInterface(this);
			mEditLocationAlertsFragment.setInterface(this);
			mEditLocationAlertTypeFragment.setInterface(this);
			mEditLocationAlertToneFragment.setInterface(this);
		} else {
			frame_changer.setVisibility(View.INVISIBLE);
		}//end if else
	}
	
	/**
	 * The alert fragments are cleared in onAlertLayoutRemove's own transaction, then the main
	 * editor is removed in a second transaction.
	 */
	private void removeFragments() {
		onAlertLayoutRemove();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if ((mEditLocationMainFragment != null) && mEditLocationMainFragment.isAdded()) {
			ft.remove(mEditLocationMainFragment);
		}//end if

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();	
	}//end removeFragments()
	
	@Override
	public void onPause() {
		// In two-pane mode every edit and alert fragment is removed before pausing, so on return
		// the editing area is empty next to the list.
		if (doublePane) {
			removeFragments();
		}//end if
		super.onPause();
	}//end onPause()


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only tablets react here: the layout for the new orientation is installed, the main
		// editor is recreated, and it is reopened if one was showing before.
		if (UIUtil.isTablet(this)) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Read before the removals below, which clear isAdded for the old instance.
				boolean showingEdit = mEditLocationMainFragment.isAdded();

				if (findViewById(R.layout.manage_locations_activity) == null) {
					setContentView(R.layout.manage_locations_activity);
				}
				
				if (mManageLocationsFragment == null){
					mManageLocationsFragment = (ManageLocationsFragment) getSupportFragmentManager().findFragmentById(R.id.manage_locations_fragment);
					mManageLocationsFragment.setInterface(this);
				}
				edit_locations = (FrameLayout) findViewById(R.id.edit_locations);
				frame_changer = (FrameLayout) findViewById(R.id.frame_changer);
				// In portrait the editor is placed in frame_changer over the list, so the frame is
				// made visible.
				frame_changer.setVisibility(View.VISIBLE);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				if (mEditLocationMainFragment.isAdded()){
					ft.remove(mEditLocationMainFragment);
				}
				if (mEditLocationAlertsFragment.isAdded()){
					ft.remove(mEditLocationAlertsFragment);
				}
				if (mEditLocationAlertTypeFragment.isAdded()){
					ft.remove(mEditLocationAlertTypeFragment);
				}

				// creates a new fragment
				mEditLocationMainFragment = new EditLocationMainFragment();

				// The new instance has not been added yet, so when an editor was showing the inner
				// check passes and the fresh editor replaces the frame's contents.
				if (showingEdit){
					// if the fragment is not a part of the fragment stack
					if (!mEditLocationMainFragment.isAdded()){
						//finally change the fragment
						ft.replace(R.id.frame_changer, mEditLocationMainFragment);
					}//end if
				}//end if
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}else{

				boolean showingEdit = mEditLocationMainFragment.isAdded();
				if (findViewById(R.layout.manage_locations_activity_landscape) == null) {
					setContentView(R.layout.manage_locations_activity_landscape);
				}//end if

				edit_locations = (FrameLayout) findViewById(R.id.edit_locations);

				if(mManageLocationsFragmentLandscape==null){
					mManageLocationsFragmentLandscape = (ManageLocationsFragment) getSupportFragmentManager().findFragmentById(R.id.manage_locations_fragment_landscape);
					mManageLocationsFragmentLandscape.setInterface(this);
				}

				// Landscape uses two panes, so the new main editor and the existing alert
				// fragments are all given this activity as their callback again.
				mEditLocationMainFragment=new EditLocationMainFragment();
				mEditLocationMainFragment.setInterface(this);
				mEditLocationAlertsFragment.setInterface(this);
				mEditLocationAlertTypeFragment.setInterface(this);
				mEditLocationAlertToneFragment.setInterface(this);

				// Like portrait, the editor is reopened only if one was attached before the
				// rotation, here into edit_locations.
				if (showingEdit){
					// if the fragment is not a part of the fragment stack
					if (!mEditLocationMainFragment.isAdded()){
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.edit_locations, mEditLocationMainFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}//end if
				}//end if
			}//end if else
				// Recomputed from the layout now installed, so later callbacks use the right pane
				// mode.
				doublePane = edit_locations != null;
				// One beacon is sent for each tablet orientation change, naming the new
				// orientation.
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					TwcCfgBeacons.sendBeacon(this, "orientation-set-to-portrait");
				} else {
					TwcCfgBeacons.sendBeacon(this, "orientation-set-to-landscape");
				}//end if else
		}//end if
	}//end onConfigurationChanged(Configuration newConfig)
    
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		// The menu is stored so that onSearchRequested and openSearchView can trigger the search
		// item. Results go to a new LocationReceiver.
		menu = pMenu;
		getSupportMenuInflater().inflate(R.menu.man_loc_menu, menu);
		super.onCreateOptionsMenu(menu);
		final Receiver<TwcLocation> receiver = new LocationReceiver();
		searchUtil = new SearchUtil();
		searchUtil.setupSearchMenuItem(this, menu, R.id.man_loc_search, receiver);
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Routes the system search request to the action-bar search item, and returns true to mark
		// it handled.
		menu.performIdentifierAction(R.id.man_loc_search, 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Up navigation simply finishes this activity; any other item goes to the superclass.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}//end switch
		return handled;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Stored first so that a later getIntent returns this intent, then checked for a search.
		setIntent(intent);
		handleIntent(intent);
	}

	// saves the location found by a search
	private static class LocationReceiver implements Receiver<TwcLocation> {

		@Override
		public void onError(final Throwable error, final @Nullable Object userData) {
			// Errors are only logged; nothing is saved.
			ExceptionUtil.logExceptionError(TAG, "LocationReceiver.onError", error);
		}

		@Override
		public void onCompletion(final TwcLocation result, final Object userData) {
			// A null result is ignored. When the result is not null, userData must not be null
			// either, because toString is called on it.
			if (result != null) {
				SavedLocations.get().addLocation(result, userData.toString(), -1);
			}
		}
	};

	/**
	 * Handles intents, currently it is used to encapsulate search intents
	 */
	private void handleIntent(Intent intent) {
		// If the intent was to start a search
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// do some searching
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Relies on searchUtil having been created by onCreateOptionsMenu.
			searchUtil.doSearch(query);
		}//end if
	}

	/**
	 * Opens the search item the same way onSearchRequested does, so it also needs the menu to
	 * exist.
	 */
	public void openSearchView() {
		menu.performIdentifierAction(R.id.man_loc_search, 0);
	}

	@Override
	public void onSelectedLocationToEdit(SavedLocationsSnapshot savedLocationsSnapshot, int position) {
		Log.w(TAG, "onSelectedLocationToEdit");

		// Rejects -1 and any position above the count. For example, with 5 saved locations,
		// position 7 is logged and nothing changes, while position 2 opens the editor.
		if ((position == -1) || (position > savedLocationsSnapshot.getCount())) {
			Log.e(TAG, "Invalid position passed to onSelectedLocationToEdit method. " + "SavedLocations: "
					+ savedLocationsSnapshot.getCount() + " Position: " + position);
		} else {

			// Single pane: frame_changer is revealed and the editor is swapped in. If the editor
			// is already added, the transaction is empty and only the location is updated.
			if (!doublePane) {
				frame_changer.setVisibility(View.VISIBLE);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (!mEditLocationMainFragment.isAdded()){
					ft.replace(R.id.frame_changer, mEditLocationMainFragment);
				}//end if
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			} else {
				// Two pane: the editor is added beside the list, or shown again if hidden. It is
				// never replaced, so the same instance is kept.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				if (mEditLocationMainFragment.isAdded()) {
					if (mEditLocationMainFragment.isHidden()) {
						ft.show(mEditLocationMainFragment);
					}//end if
				} else {
					ft.add(R.id.edit_locations, mEditLocationMainFragment);
				}//end if else

				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}//end if

			// commit only schedules the transaction, so setLocation may run before the transaction
			// has been carried out.
			mEditLocationMainFragment.setLocation(savedLocationsSnapshot, position);
		}//end if else
	}//end onSelectedLocationToEdit(SavedLocationsSnapshot savedLocationsSnapshot, int position)

	@Override
	public void onBackPressed() {
		// In single pane with the editor open, back only hides frame_changer and leaves the edit
		// fragment attached. Otherwise the default back behavior runs.
		if (!doublePane && frame_changer.getVisibility() == View.VISIBLE) {
			frame_changer.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}
	}//end onBackPressed()

	@Override
	public synchronized void onAlertLayoutShow(SevereNotification severeNotification) {
		Log.w(TAG, "onAlertLayoutShow");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mEditLocationMainFragment.isAdded()) {

			if (mEditLocationMainFragment.isHidden()) {
				ft.show(mEditLocationMainFragment);
			}//end if

		} else if (doublePane) {
			Log.w(TAG, "onAlertLayoutShow 2");
			ft.add(R.id.edit_locations, mEditLocationMainFragment);
		}//end if else

		if (doublePane) {

			if (mEditLocationAlertsFragment.isAdded()) {
				ft.show(mEditLocationAlertsFragment);
			} else {
				ft.add(R.id.edit_locations_alerts, mEditLocationAlertsFragment);
			}//end if else

			if (mEditLocationAlertTypeFragment.isAdded()) {
				ft.show(mEditLocationAlertTypeFragment);
			} else {
				ft.add(R.id.edit_locations_alert_type, mEditLocationAlertTypeFragment);
			}//end if else
		}//end if

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

		mEditLocationAlertsFragment.setSevereNotification(severeNotification);
		mEditLocationAlertToneFragment.setAlertTone(severeNotification.getAudioAlert());
	}//end onAlertLayoutShow(SevereNotification severeNotification)

	@Override
	public void onAlertLayoutHide() {
		Log.w(TAG, "onAlertLayoutHide");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mEditLocationAlertsFragment.isAdded() && !mEditLocationAlertsFragment.isHidden()) {
			ft.remove(mEditLocationAlertsFragment);
		}//end if

		if (mEditLocationAlertTypeFragment.isAdded() && !mEditLocationAlertTypeFragment.isHidden()) {
			ft.remove(mEditLocationAlertTypeFragment);
		}//end if

		if (mEditLocationAlertToneFragment.isAdded() && !mEditLocationAlertToneFragment.isHidden()) {
			ft.remove(mEditLocationAlertToneFragment);
		}//end if

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}//end onAlertLayoutHide()

	@Override
	public void onAlertLevelClicked() {
		Log.w(TAG, "onAlertLevelClicked");
		// The type fragment goes into edit_locations_alert_type, which the tone fragment also
		// uses. If the type fragment is already there, a visible tone fragment is hidden so that
		// the type list shows.
		mEditLocationAlertTypeFragment.setAlertType(2);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mEditLocationAlertTypeFragment.isAdded()) {

			if (mEditLocationAlertToneFragment.isAdded() && !mEditLocationAlertToneFragment.isHidden()) {
				ft.hide(mEditLocationAlertToneFragment);
			}//end if

		} else {
			ft.add(R.id.edit_locations_alert_type, mEditLocationAlertTypeFragment);
		}//end if else

		ft.commit();
	}//end onAlertLevelClicked()

	@Override
	public void onAlertToneClicked() {
		Log.w(TAG, "onAlertToneClicked");
		// The tone fragment is shown or added in the same container as the type fragment; the type
		// fragment is not hidden here.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mEditLocationAlertToneFragment.isAdded()) {

			if (mEditLocationAlertToneFragment.isHidden()) {
				ft.show(mEditLocationAlertToneFragment);
			}//end if

		} else {
			ft.add(R.id.edit_locations_alert_type, mEditLocationAlertToneFragment);
		}//end if else

		ft.commit();
	}//end onAlertToneClicked()

	@Override
	public void onAlertLevelSelected(int depth) {
		Log.w(TAG, "onAlertLevelSelected");
		// The same depth goes to both fragments so that the alerts summary and the main editor
		// agree.
		mEditLocationAlertsFragment.setAlertLevelSelected(depth);
		mEditLocationMainFragment.setAlertLevelSelected(depth);
	}//end onAlertLevelSelected(int depth)

	@Override
	public void onAlertToneSelected(String alertToneName, String alertToneUri) {
		Log.w(TAG, "onAlertToneSelected");
		// The alerts fragment gets both the tone name and its URI; the main editor gets only the
		// URI.
		mEditLocationAlertsFragment.setAlertToneSelected(alertToneName, alertToneUri);
		mEditLocationMainFragment.setAlertToneSelected(alertToneUri);
	}//end onAlertToneSelected(String alertToneName, String alertToneUri)

	@Override
	public void isVibrationClicked(boolean isVibrationEnabled) {
		Log.w(TAG, "isVibrationClicked");
		// The vibration choice goes only to the main editor.
		mEditLocationMainFragment.setAlertVibration(isVibrationEnabled);
		mEditLocationMainFragment.setAlertVibration(isVibrationEnabled);
	}//end isVibrationClicked(boolean isVibrationEnabled)

	@Override
	public void setSevereNotification(SevereNotification severeNotification) {
		Log.w(TAG, "setSevereNotification");
		// Passes the notification on to the alerts fragment without any fragment transaction.
		mEditLocationAlertsFragment.setSevereNotification(severeNotification);
	}//end setSevereNotification(SevereNotification severeNotification)

	@Override
	public void onAlertLayoutRemove() {
		Log.w(TAG, "onAlertLayoutRemove");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mEditLocationAlertsFragment.isAdded()) {
			ft.remove(mEditLocationAlertsFragment);
		}//end if

		if (mEditLocationAlertTypeFragment.isAdded()) {
			ft.remove(mEditLocationAlertTypeFragment);
		}//end if

		if (mEditLocationAlertToneFragment.isAdded()) {
			ft.remove(mEditLocationAlertToneFragment);
		}//end if

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}//end onAlertLayoutRemove()

	@Override
	public boolean isEditLocationFragmentVisible() {
		// True only while the main editor is attached to the activity, whichever pane mode is in
		// use.
		return (mEditLocationMainFragment!=null) && (mEditLocationMainFragment.isAdded());
	}//end isEditLocationFragmentVisible()

	@Override
	public int getMainLayoutId() {
		// Returns the fixed manage_locations_frame id, whatever the orientation or pane mode.
		return R.id.manage_locations_frame;
	}//end getMainLayoutId()

}
