/*
 * Lets the user edit one saved location's options: nickname, home/school/work role, a temperature
 * notification and a severe-alert notification with level, tone and vibration. setLocation loads a
 * fresh snapshot from SavedLocations and copies the chosen location's options into fields.
 * refreshLayout then pushes those fields into whichever widgets the inflated layout contains. Each
 * widget listener changes a field and calls updateSaveLocations, which rebuilds
 * LocationItemOptions from all the fields and writes them back, so the fields are the state shared
 * by loading, UI and saving. When an EditLocationMainFragmentInterface is set (in landscape the
 * hosting activity is taken as one), alert-row visibility is also reported to it, and level, tone
 * and vibration can come back through the public setters.
 */
package com.weather.Weather.editlocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.locations.LocationItemOptions;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.SevereNotification;
import com.weather.dal.locations.TwcLocation;

public class EditLocationMainFragment extends Fragment {
	
    /**
     * Location being edited, resolved from the snapshot and position in setLocation; refreshLayout
     * does nothing while it is null.
     */
    protected TwcLocation location;
    private static final String TAG = "EditLocationMainFragment";
	/**
	 * Receiver of alert-layout show/hide calls. It is set through setInterface or, in landscape,
	 * taken from the hosting activity in onCreateView; while it is null the alert rows are
	 * switched locally with setAlertsVisible.
	 */
	private EditLocationMainFragmentInterface mEditLocationMainFragmentInterface;
	/**
	 * Compared case-insensitively with the text of the item picked in the set-location-as dialog
	 * to decide which role to assign.
	 */
	private static final String HOME_STRING = "home";
	private static final String SCHOOL_STRING = "school";
	private static final String WORK_STRING = "work";	
	public static final int IMAGE_PICK = 0;
    /**
     * Request code for the ringtone picker started by showAlertToneDialog and matched in
     * onActivityResult.
     */
    public static final int TONE_PICK = 1;
    //These are needed to fill the location options;
    private String locNickname;
    /**
     * String form of the chosen tone URI, or null for none; with selectedAlertLevel and
     * isAlertVibrateOn it is the input every new SevereNotification is built from.
     */
    private String alertToneUri;
    private boolean isAlertVibrateOn;
    /**
     * Position of the location in the edit list; ManageLocationsAdapter maps it, with the
     * snapshot, to the SavedLocations index used for every read and write.
     */
    private int position;
    private LocationItemOptions locationItemOptions;
    /**
     * Assigned only in setLocation, so it is not refreshed when options are saved; it serves the
     * position-to-index mapping and the initial load.
     */
    private SavedLocationsSnapshot snapshot;
    /**
     * Role flags for this location. A radio tap or dialog choice sets one to true, and setLocation
     * recomputes all three from the snapshot.
     */
    private boolean school;
    private boolean work;    
    private boolean home;
    private String url;
    /**
     * True when a temperature notification is on for this location; saved as part of
     * LocationItemOptions.
     */
    private boolean tempNotification;	
    private TextView txtSelectedLoc;
	private EditText editSetLocNickname;
	private TextView setLocNickname;
	private TextView txtradioLgroupLoc;
	private ImageView locTypeImage;
	private RadioGroup radioLgroupLoc;
	private RadioButton radioSetLocation;
	private CheckBox chkTemp;
    protected CheckBox chkVibration;
    private CheckBox chkAlert;
    private TextView txtAllAlert;
    private TextView txtAllAlertTone;
    /**
     * Null means severe alerts are off for this location; updateSaveLocations saves it as given.
     */
    private SevereNotification severeNotification;
    int selectedId;
    /**
     * Item preselected by the set-location-as dialog: refreshLayout stores 0 for home, 1 for
     * school and 2 for work, and -1 preselects nothing.
     */
    public int lastSelectedLocationAs = -1;
    /**
     * Pending choice in the alert-level dialog, committed to selectedAlertLevel only on OK.
     */
    public int lastSelectedAlertLevel = 0;	
    /**
     * Index into the settings_severe_filter_list string array; the level label shows
     * items[selectedAlertLevel].
     */
    private int selectedAlertLevel;
    /**
     * Cleared only around refreshLayout's setChecked call on the alert box; the alert row listener
     * sends its on/off beacons only while this is true.
     */
    private boolean isReadySendAlertBeacon = true;
    
    
	/**
	 * Inflates the landscape or portrait layout and wires whichever widgets that layout has. Many
	 * lookups can return null depending on the layout, which is why most wiring is guarded. It
	 * ends with refreshLayout so the widgets show any options loaded by an earlier setLocation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Configuration config = getResources().getConfiguration();
		final View view;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view = inflater.inflate(R.layout.edit_location_fragment_content_landscape, container, false);			
			// When setInterface was not called, landscape requires the hosting activity to
			// implement EditLocationMainFragmentInterface, or the cast throws ClassCastException.
			if (mEditLocationMainFragmentInterface == null) {
				mEditLocationMainFragmentInterface = (EditLocationMainFragmentInterface) getActivity();
			}
		}else
			view= inflater.inflate(R.layout.edit_location_fragment_content, container, false);

		txtSelectedLoc = (TextView)view.findViewById(R.id.txt_mselected_loc);
		setLocNickname = (TextView)view.findViewById(R.id.set_mloc_nickname);
		editSetLocNickname = (EditText)view.findViewById(R.id.edit_set_mloc_nickname);
		// Restores the nickname held in the field, since the view can be recreated after
		// setLocation has already run.
		if(editSetLocNickname != null )
			editSetLocNickname.setText(locNickname);
		if(setLocNickname != null ){
			// Tapping the nickname label swaps it for the edit box, prefilled with the label's
			// text.
			setLocNickname.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					setLocNickname.setVisibility(View.INVISIBLE);
					editSetLocNickname.setText(setLocNickname.getText());
					editSetLocNickname.setVisibility(View.VISIBLE);
					editSetLocNickname.setSingleLine();					
				}
			});
		}		
		locTypeImage = (ImageView)view.findViewById(R.id.location_type_image);
		txtradioLgroupLoc = (TextView)view.findViewById(R.id.radio_mgroup_location);	
		// Runs on any editor action such as Done. A blank trimmed name shows a dialog and puts
		// back the last accepted nickname. Otherwise the trimmed name is kept, saved and shown in
		// the label, and the keyboard is hidden. Returning false leaves the action unconsumed for
		// default handling.
		editSetLocNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String tempLocName = editSetLocNickname.getText().toString().trim();
				if (TextUtils.isEmpty(tempLocName)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Location nickname cannot be blank")
					.setTitle("Nickname")
					.setCancelable(false)
					.setPositiveButton("Close",null);

					AlertDialog alert = builder.create();
					alert.show();

					editSetLocNickname.setText(locNickname);
				}else {
					locNickname = tempLocName;
					updateSaveLocations();
					if(setLocNickname != null ){
						setLocNickname.setText(locNickname);
						setLocNickname.setVisibility(View.VISIBLE);
						editSetLocNickname.clearFocus();
						editSetLocNickname.setVisibility(View.INVISIBLE);
					}
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editSetLocNickname.getWindowToken(), 0);
				}

				return false;
			}
		});			

		// In layouts with a radio group, the role is assigned on tap: the location's saved index
		// becomes the home, work or school location, and the matching flag is set.
		final RadioButton radioHome = (RadioButton) view.findViewById(R.id.radio_home);							
		radioLgroupLoc  = (RadioGroup) view.findViewById(R.id.radio_mgroup_loc);
		if(radioLgroupLoc != null ){
			radioHome.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SavedLocations.get().setHomeLocation(
							ManageLocationsAdapter.getIndexByPosition(snapshot, position));
					home = true;								
				}
			});
			final RadioButton radioWork = (RadioButton) view.findViewById(R.id.radio_work);
			radioWork.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SavedLocations.get().setWorkLocation(
							ManageLocationsAdapter.getIndexByPosition(snapshot, position));
					work =true;									
				}
			});
			final RadioButton radioSchool = (RadioButton) view.findViewById(R.id.radio_school);
			radioSchool.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SavedLocations.get().setSchoolLocation(
							ManageLocationsAdapter.getIndexByPosition(snapshot, position));
					school = true;									
				}
			});		
		}	

		// Radio-group layouts record the checked button; label layouts instead open the
		// set-location-as dialog when the group row is tapped.
		if(radioLgroupLoc != null){
			selectedId = radioLgroupLoc.getCheckedRadioButtonId();
			if(selectedId != -1)
				radioSetLocation = (RadioButton) view.findViewById(selectedId);
		}
		else if(txtradioLgroupLoc != null){
			View setLocAsGroup = view.findViewById(R.id.set_loc_as_group);
			setLocAsGroup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					showSetLocationAsAlertDialog();
				}
			});			
		}		
		chkTemp = (CheckBox) view.findViewById(R.id.chk_mtemp);						   
		View tempNotificationGroup = view.findViewById(R.id.temp_notification_group);
		if(tempNotificationGroup != null){
			// The row toggles the box unless the click came from the box itself, which has already
			// toggled. Turning it on is undone when checkNumberOfNotifications reports that two
			// locations already notify. For example, with two saved notifications, checking here
			// shows that dialog, unchecks the box and saves false; the result is saved in every
			// case.
			tempNotificationGroup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View clickedView){
					if(!clickedView.equals(chkTemp))
						chkTemp.toggle();
					tempNotification = chkTemp.isChecked();

					if(tempNotification){
						if (checkNumberOfNotifications()) {
							chkTemp.setChecked(false);
							tempNotification = false;
						}
					}
					updateSaveLocations();
				}
			});
		}			  
		chkAlert = (CheckBox) view.findViewById(R.id.chk_malert);
		View severeNotificationGroup= view.findViewById(R.id.severe_notification_group);
		txtAllAlert = (TextView) view.findViewById(R.id.txt_mall_alert);
		txtAllAlertTone = (TextView) view.findViewById(R.id.txt_mall_alert_tone_bubbles);
		RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.layout_alert_level);		
		RelativeLayout layoutActivityAlertTone = (RelativeLayout) getActivity().findViewById(R.id.layout_alert_tone);				
		RelativeLayout layoutAlertLevel = (RelativeLayout)view.findViewById(R.id.layout_alert_level);						
		RelativeLayout layoutAlertTone = (RelativeLayout)view.findViewById(R.id.layout_alert_tone);		
		// Final copy for the listener below, which looks up the vibration row later, at the moment
		// the alert box becomes checked.
		final View rootView = view;
		if(severeNotificationGroup != null){
			severeNotificationGroup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){

					if(!v.equals(chkAlert))
						chkAlert.toggle();
					// Resets the level label to the most-severe text on every tap, before the new
					// checked state is examined.
					if(EditLocationMainFragment.this.txtAllAlert != null)
						txtAllAlert.setText(R.string.most_severe);
					// Applies the same two-location cap as the temperature box.
					if(chkAlert.isChecked()){
						if(checkNumberOfNotifications()){
							chkAlert.setChecked(false);
						}
					}
					if(chkAlert.isChecked()){								
						// Assigns the field and registers the vibration row listener each time the
						// box is checked. The row toggles the box unless the box was the click
						// target, then saves a notification carrying the new vibrate flag.
						chkVibration = (CheckBox)rootView.findViewById(R.id.chk_malerts_vibration);
						View vibrationGroup = rootView.findViewById(R.id.layout_alert_vibration);
						if(vibrationGroup != null){
							vibrationGroup.setOnClickListener(new View.OnClickListener(){
								public void onClick(View clickedView){
									if(!clickedView.equals(chkVibration))
										chkVibration.toggle();
									isAlertVibrateOn = chkVibration.isChecked();

									severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
									updateSaveLocations();
								}
							});
						}		
						// send beacon only if this is checked by user, not while refreshing UI
						if (isReadySendAlertBeacon) {
							TwcCfgBeacons.sendBeacon(getActivity(), "push-alert-location-on");
						}
						// Checking saves a notification built from the current level, vibrate and
						// tone fields, then shows the alert rows through the interface when one is
						// set.
						severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
						updateSaveLocations();
						if (mEditLocationMainFragmentInterface != null) {
							mEditLocationMainFragmentInterface.onAlertLayoutShow(severeNotification);
						} else {
							setAlertsVisible(true);
						}
					}  else {
						// send beacon only if this is checked by user, not while refreshing UI
						if (isReadySendAlertBeacon) {
							TwcCfgBeacons.sendBeacon(getActivity(), "push-alert-location-off");
						}
						// A null notification is saved to mark alerts as off.
						severeNotification = null;
						updateSaveLocations();
						if (mEditLocationMainFragmentInterface != null) {
							Log.w(TAG,"chkAlert is unchecked, call interface");
							mEditLocationMainFragmentInterface.onAlertLayoutHide();
						} else {
							Log.w(TAG,"chkAlert is unchecked, no interface");
							setAlertsVisible(false);
						}
					}
				}
			});	  
		}			

		// The level row opens the single-choice level dialog; the tone row launches the system
		// ringtone picker, whose result returns through onActivityResult.
		if(layoutAlertLevel != null){
			layoutAlertLevel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showAlertLevelDialog();
				}
			});
		}

		if(layoutAlertTone != null){
			layoutAlertTone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showAlertToneDialog();
				}
			});
		}				
		// Local that shadows the field of the same name. It handles direct taps on the box by
		// reading the new checked state and saving a notification with it.
		final CheckBox chkVibration = (CheckBox) view.findViewById(R.id.chk_malerts_vibration);
		if(chkVibration != null){
			chkVibration.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View clickedView) {
					if(clickedView instanceof CheckBox){
						isAlertVibrateOn = ((CheckBox)clickedView).isChecked();
						severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
						updateSaveLocations();
					}								
				}					
			});

		}
		refreshLayout(view);		
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Looks up the alert rows in the activity rather than in the fragment view. Visibility is
	 * applied when the level row is found, and the tone and vibration rows are updated together
	 * with it.
	 */
	protected void setAlertsVisible(boolean visible){
		RelativeLayout layoutAlertLevel= (RelativeLayout) getActivity().findViewById(R.id.layout_alert_level);
		RelativeLayout layoutAlertTone = (RelativeLayout) 	getActivity().findViewById(R.id.layout_alert_tone);	
		RelativeLayout layoutAlertVibrate = (RelativeLayout) getActivity().findViewById(R.id.layout_alert_vibration);
		if(layoutAlertLevel != null){
			int visibility = (visible? View.VISIBLE : View.GONE);
			layoutAlertLevel.setVisibility(visibility);
			layoutAlertTone.setVisibility(visibility);
			layoutAlertVibrate.setVisibility(visibility);    
		}
	}

	/**
	 * Flips the alert box and saves: off stores a null notification, on stores one built from the
	 * current level, vibrate and tone. Unlike the row listener, it does not consult the
	 * two-location cap, send beacons or change row visibility.
	 */
	protected void checkAlertCheckbox(){
		if(chkAlert.isChecked()){
			chkAlert.setChecked(false);
			severeNotification = null;
			updateSaveLocations();
		}
		else{
			chkAlert.setChecked(true);
			severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
			updateSaveLocations();
		}
	}

	/**
	 * Flips the temperature box and flag together, then saves; the two-location cap is not
	 * consulted here.
	 */
	protected void checkTempCheckbox(){
		if(chkTemp.isChecked()){
			chkTemp.setChecked(false);
			tempNotification = false;
		}
		else   {
			chkTemp.setChecked(true);
			tempNotification = true;
		}
		updateSaveLocations();
	}

	/**
	 * Writes all the option fields at once, so a listener must update its field before calling
	 * this. Nothing is saved until setLocation has loaded a nickname; only a null nickname is
	 * skipped, so an empty one still saves.
	 */
	protected void updateSaveLocations(){
		if(locNickname != null){
			locationItemOptions = new LocationItemOptions(locNickname, url,
					tempNotification, severeNotification);
			SavedLocations.get().setOptions(ManageLocationsAdapter.getIndexByPosition(snapshot, position), locationItemOptions);			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tone results are handled here only outside landscape.
		if (!UIUtil.isInLandscape(getActivity()))
			switch (requestCode) {
			case TONE_PICK:
				// A cancelled picker keeps the old tone, but the notification is still rebuilt and
				// saved. A null picked URI, which the picker returns when silent is chosen, clears
				// the tone.
				if(resultCode == Activity.RESULT_OK){
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if(uri == null) {
						alertToneUri = null;
					} else {
						alertToneUri = uri.toString();
					}                     
				}
				severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
				updateSaveLocations();
				// Shows the picked tone's title, or an empty label when there is no tone.
				txtAllAlertTone.setText(alertToneUri == null ? "" : RingtoneManager.getRingtone(getActivity(), Uri.parse(alertToneUri)).getTitle(getActivity()));
				break;
			}
	}

	/**
	 * Re-renders into the fragment's current view, which is null before onCreateView; in that case
	 * the overload returns early.
	 */
	private void refreshLayout() {
		View view = getView();
		refreshLayout(view);
	}
	
    private void refreshLayout(View view) {
        // Returns early unless the view exists and setLocation has loaded the location and
        // options. As a result, calls from setLocation before the view exists, or from
        // onCreateView before setLocation, change nothing.
        if (view == null || txtSelectedLoc == null || location == null || locationItemOptions == null) {
            return;
        }
		txtSelectedLoc.setText(location.buildManufacturedName());		
		// Label layout: shows the role as text with an icon, records lastSelectedLocationAs for
		// the dialog, and reports alert visibility to the interface. When several flags are set,
		// home is tested first, then school, then work.
		if(txtradioLgroupLoc != null){
			int id = -1;			
			Drawable res = null;						
			// When getPosition returns -2 for this position, the nickname label is hidden.
			if (ManageLocationsAdapter.getPosition(snapshot, position) == -2) {
				setLocNickname.setVisibility(View.INVISIBLE);
			}else{
				setLocNickname.setVisibility(View.VISIBLE);
				setLocNickname.setText(locNickname);
			}
			
			if (home) {
				lastSelectedLocationAs = 0;
				txtradioLgroupLoc.setText(R.string.home);     				
				id = R.drawable.img_icon_loc_home;
			} else if (school) {
				lastSelectedLocationAs = 1;
				txtradioLgroupLoc.setText(R.string.school); 
				id = R.drawable.img_icon_loc_school; 
			} else if (work) {
				lastSelectedLocationAs = 2;
				txtradioLgroupLoc.setText(R.string.work); 
				id = R.drawable.img_icon_loc_work; 
			}else
				txtradioLgroupLoc.setText(R.string.none); 

			// With no role, the icon is hidden rather than cleared.
			if(id != -1){
				res = getResources().getDrawable(id);
				locTypeImage.setVisibility(View.VISIBLE);
				locTypeImage.setImageDrawable(res);
			}else
				locTypeImage.setVisibility(View.INVISIBLE);

			if (severeNotification==null) {
				mEditLocationMainFragmentInterface.onAlertLayoutHide();
			
			} else {
				mEditLocationMainFragmentInterface.onAlertLayoutShow(severeNotification);			
			}
			
		}else if(radioLgroupLoc != null){
			TextView locLabel = (TextView)view.findViewById(R.id.edit_loc_label);
			if (ManageLocationsAdapter.getPosition(snapshot, position) == -2) {
				setLocNickname.setVisibility(View.INVISIBLE);
				editSetLocNickname.setVisibility(View.INVISIBLE);
				if (locLabel != null) locLabel.setVisibility(View.GONE);
			}else {
				setLocNickname.setVisibility(View.VISIBLE);
				setLocNickname.setText(locNickname);
				if (locLabel != null) locLabel.setVisibility(View.VISIBLE);
			}			

			int id = -1;

			if (home) {
				id = R.id.radio_home;
			} else if (work) {
				id = R.id.radio_work;
			} else if (school) {
				id = R.id.radio_school; 
			} else {
				radioLgroupLoc.clearCheck();
			}

			if(id != -1){
				radioSetLocation = (RadioButton) radioLgroupLoc.findViewById(id);
				radioSetLocation.toggle();
			}
		}

		// The saved alerts-on state that the alert checkbox is synced to below.
		boolean severeState;
		if (severeNotification != null){ 			
			severeState=true;
		}else 			
			severeState=false;

		if(tempNotification != chkTemp.isChecked()){
			chkTemp.setChecked(tempNotification);
		}

		// Reloads level, vibrate and tone from the saved notification, but only when this view
		// contains the alert level row.
		if(severeNotification != null){			
			RelativeLayout layoutAlertLevel= (RelativeLayout)view.findViewById(R.id.layout_alert_level);
			RelativeLayout layoutAlertTone = (RelativeLayout)view.findViewById(R.id.layout_alert_tone);	
			RelativeLayout layoutAlertVibrate = (RelativeLayout) view.findViewById(R.id.layout_alert_vibration);
			if(layoutAlertLevel != null){
				layoutAlertLevel.setVisibility(View.VISIBLE);
				layoutAlertTone.setVisibility(View.VISIBLE);
				layoutAlertVibrate.setVisibility(View.VISIBLE);
				selectedAlertLevel = severeNotification.getLevel();
				isAlertVibrateOn = severeNotification.isVibrate();
				alertToneUri = severeNotification.getAudioAlert();
				CheckBox chkVibration = (CheckBox)view.findViewById(R.id.chk_malerts_vibration);
				if(chkVibration != null)
					chkVibration.setChecked(isAlertVibrateOn);
			}
		}

		// Block the alert beacon while the checkbox is synced with the saved state
		isReadySendAlertBeacon = false;
		if(severeState != chkAlert.isChecked()){		
			chkAlert.setChecked(severeState);
		}	
		isReadySendAlertBeacon = true;
		// With alerts on, the level label is items[selectedAlertLevel]; for example, level 2 shows
		// the third entry of settings_severe_filter_list. The tone label uses toneTitle, so a
		// missing tone shows empty.
		if(severeState){
			setAlertsVisible(true);
			if(txtAllAlert != null){				
				CharSequence[] items = getResources().getStringArray(R.array.settings_severe_filter_list);
				txtAllAlert.setText(items[selectedAlertLevel].toString());
			}			
			if(txtAllAlertTone != null) {
				txtAllAlertTone.setText(toneTitle(FlagshipApplication.getRootContext(), alertToneUri));
			}
			CheckBox chkVibration = (CheckBox) view.findViewById(R.id.chk_malerts_vibration);
			if(chkVibration != null)
				chkVibration.setChecked(isAlertVibrateOn);				
		}else{
			setAlertsVisible(false);
		}	

	}

	/**
	 * Counts notification indexes in a fresh snapshot, not the field. It returns true, and shows a
	 * dialog when an activity is attached, only when exactly two are saved; callers then revert
	 * their checkbox. Any other count returns false. If both indexes are equal, for example {4,
	 * 4}, the dialog lists that location's name once.
	 */
	private boolean checkNumberOfNotifications(){
		boolean result = true;

		Activity activity = getActivity();

		SavedLocations notificationLocations = SavedLocations.get();
		SavedLocationsSnapshot tempSnapshot = notificationLocations.createSnapshot();
		int numNotifications = tempSnapshot.getNotificationIndexes().length;

		if(numNotifications == 2){
			if (activity != null) {
				int[] notificationIndices = tempSnapshot.getNotificationIndexes();

				StringBuffer buf = new StringBuffer();

				buf= buf.append(getResources().getString(R.string.two_notifications_already)).append("\n")
						.append(tempSnapshot.getLocationFromList(notificationIndices[0]).getName());

				if (notificationIndices[0] != notificationIndices[1])
					buf = buf.append("\n").append(tempSnapshot.getLocationFromList(notificationIndices[1]).getName());				

				buf = buf.append("\n").append(getResources().getString(R.string.two_notifications_turn_one_off));

				final TextView tv = new TextView(activity);

				// Link movement and clickability let any links in the message text be tapped.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setClickable(true);
				tv.setPadding(4, 2, 4, 2);
				tv.setText(buf.toString()); 

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);  

				builder.setView(tv);

				// OK only dismisses the dialog.
				builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.setCancelable(false);  // forces user to hit button instead of touching outside window
				builder.show(); 
			}
		}else
			result= false;
		return result;
	}

	/**
	 * Replaces the receiver of alert-layout calls; a value set before onCreateView stops the
	 * landscape path from casting the activity.
	 */
	public void setInterface(EditLocationMainFragmentInterface fragmentInterface) {
		mEditLocationMainFragmentInterface = fragmentInterface;
	}

	/**
	 * Callbacks for the host. This fragment calls onAlertLayoutShow with the current notification
	 * and onAlertLayoutHide when alert rows should appear or disappear.
	 */
	public interface EditLocationMainFragmentInterface {
		public void setSevereNotification(SevereNotification severeNotification);
		public void onAlertLayoutShow(SevereNotification severeNotification);
		public void onAlertLayoutHide();
		public void onAlertLayoutRemove();
	}
	
	/**
	 * Single-choice role dialog for label layouts, preselecting lastSelectedLocationAs. On OK, the
	 * checked item's text is matched case-insensitively against home, school and work; for
	 * example, an item reading Work sets the work location and the work flag. Unmatched text or no
	 * selection re-renders from the flags, restoring the label this handler may have changed.
	 */
	private void showSetLocationAsAlertDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_location);		
		builder.setSingleChoiceItems(R.array.set_location_as,lastSelectedLocationAs, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {				
				// Taps are kept even if the dialog is cancelled, so the next opening preselects
				// the last tapped item.
				lastSelectedLocationAs = which;
			}
		});				
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ListView setLocationList = ((AlertDialog)dialog).getListView();
				int checkedPosition = setLocationList.getCheckedItemPosition();
				if (checkedPosition != ListView.INVALID_POSITION) {
					String checkedItemForLocation = (String)setLocationList.getAdapter().getItem(checkedPosition);
					if(txtradioLgroupLoc != null)				
						txtradioLgroupLoc.setText(checkedItemForLocation);

					SavedLocations savedLocs = SavedLocations.get();
					int locIndex = ManageLocationsAdapter.getIndexByPosition(snapshot, position);
					if (HOME_STRING.equalsIgnoreCase(checkedItemForLocation)) {						
						savedLocs.setHomeLocation(locIndex);
						home = true;
					} else if (SCHOOL_STRING.equalsIgnoreCase(checkedItemForLocation)) {
						savedLocs.setSchoolLocation(locIndex);
						school = true;
					} else if (WORK_STRING.equalsIgnoreCase(checkedItemForLocation)) {
						savedLocs.setWorkLocation(locIndex);
						work = true;
					}else{
						refreshLayout();
					}
				}else{
					refreshLayout();
				}
			}
		});				
		builder.show();
	}
	
    /** The tone's title, or "" for no tone or one that no longer resolves to a ringtone. */
    static String toneTitle(Context context, String toneUri) {
        final Ringtone tone = toneUri == null ? null : RingtoneManager.getRingtone(context, Uri.parse(toneUri));
        return tone == null ? "" : tone.getTitle(context);
    }

    private void showAlertLevelDialog(){
    	final CharSequence[] items = getResources().getStringArray(R.array.settings_severe_filter_list);					

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_alert_level);       
        // The dialog opens on the saved level, and OK reads lastSelectedAlertLevel, which starts
        // at that level and changes only when an item is tapped.
        lastSelectedAlertLevel = selectedAlertLevel;
        builder.setSingleChoiceItems(items, selectedAlertLevel, new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int which) {              
            	lastSelectedAlertLevel = which; 
            }
        });               
        // OK commits the pending index: the label text comes from the same array, and the
        // notification is rebuilt with the current vibrate and tone and saved.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	String selectedAlertLevelName = items[lastSelectedAlertLevel].toString();
               	selectedAlertLevel = lastSelectedAlertLevel;                
               	severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
               	updateSaveLocations(); 
               	txtAllAlert.setText(selectedAlertLevelName);
            }
        });               
        builder.show();
    }
    
    /**
     * Launches the system ringtone picker, limited to notification sounds and preselecting the
     * current tone; the result arrives in onActivityResult under TONE_PICK.
     */
    private void showAlertToneDialog(){				
        final Intent intentForAlertTone = new Intent (RingtoneManager.ACTION_RINGTONE_PICKER);
        intentForAlertTone.putExtra (RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intentForAlertTone.putExtra (RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone));
        intentForAlertTone.putExtra (RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alertToneUri);        
        // The Uri extra replaces the String put under the same key just above, so the picker
        // receives a parsed Uri or an explicit null.
        if (alertToneUri != null) {
        	intentForAlertTone.putExtra (RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alertToneUri));
        } else {
        	intentForAlertTone.putExtra (RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        }
        startActivityForResult (intentForAlertTone, TONE_PICK);	
    }
    
	/**
	 * Reloads state from a new snapshot of SavedLocations and maps position to the location and
	 * its saved index. logEverything runs first because it overwrites the option fields with each
	 * listed location in turn. The assignments after it must come last, so the fields end up
	 * holding this location's options before refreshLayout renders them.
	 */
	public void setLocation(SavedLocationsSnapshot newSnapshot, int position) {
		snapshot = SavedLocations.get().createSnapshot();
		this.position=position;
		location = ManageLocationsAdapter.getLocationByPosition(snapshot, position);
		// clear the nickname field before the new location is loaded
		if(editSetLocNickname != null ){
			editSetLocNickname.setText("");
			editSetLocNickname.setVisibility(View.INVISIBLE);
		}
		int numNotifications = snapshot.getNotificationIndexes().length;
		if (numNotifications > 0) {
			int[] notificationIndices = snapshot.getNotificationIndexes();

			StringBuffer buf = new StringBuffer ()
					.append ("Notifications:") 
					.append ("\n")
					.append (snapshot.getLocationFromList(notificationIndices[0]).getName());

			if (notificationIndices.length > 1) {
				if (notificationIndices[0] != notificationIndices[1]) {
					buf.append ("\n")
					.append (snapshot.getLocationFromList(notificationIndices[1]).getName());
				}
			}
		}
		logEverything(snapshot);
		locationItemOptions = snapshot.getOptions(ManageLocationsAdapter.getIndexByPosition(snapshot, position));
		severeNotification = locationItemOptions.getSevereNotification();
		tempNotification = locationItemOptions.hasTemperatureNotification();
		url = locationItemOptions.getPictureUrl();
		// The nickname is trimmed on load, matching the trimming applied when the user edits it.
		locNickname=locationItemOptions.getNickname().trim();
		// Each role flag is computed independently by comparing this location with the snapshot's
		// home, school and work locations.
		home = location.equals(snapshot.getHomeLocation());
		school = location.equals(snapshot.getSchoolLocation());
		work = location.equals(snapshot.getWorkLocation());

		refreshLayout();
	}
	
	 /**
	  * Walks every saved location and assigns its options and role flags to this fragment's
	  * fields, so when it returns they hold the last location's values. An empty list leaves the
	  * fields untouched.
	  */
	 public void logEverything(SavedLocationsSnapshot snapshot) {
	    	int count = snapshot.getCount();
	    	for (int i = 0; i < count; i++) {    		
	    		TwcLocation location = snapshot.getLocationFromList(i);    		
	    		locationItemOptions = snapshot.getOptions(i);
	    		severeNotification = locationItemOptions.getSevereNotification();
	    		tempNotification = locationItemOptions.hasTemperatureNotification();
	    		url = locationItemOptions.getPictureUrl();
	    		locNickname=locationItemOptions.getNickname().trim();
	    		home = location.equals(snapshot.getHomeLocation());
	    		school = location.equals(snapshot.getSchoolLocation());
	    		work = location.equals(snapshot.getWorkLocation());    		    		
	    	}   	
	    }

	/**
	 * Posts the update to the UI thread; when called from another thread, the fields change and
	 * are saved after this returns. The fragment must be attached, since getActivity is
	 * dereferenced.
	 */
	public void setAlertLevelSelected(final int level) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectedAlertLevel = level;
				severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
				updateSaveLocations();
			}
		});
	}

	/**
	 * Same pattern for the tone; a null URI clears it.
	 */
	public void setAlertToneSelected(final String toneUri) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertToneUri = toneUri;
				severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
				updateSaveLocations();
			}
		});
	}

	/**
	 * Rereads the saved options first, so level and tone come from storage rather than from the
	 * fields; when no notification is saved, the current fields are kept. The rebuilt notification
	 * is saved even if none was saved before, which turns alerts on.
	 */
	public void setAlertVibration(final boolean isAlertVibrate) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				locationItemOptions = SavedLocations.get().createSnapshot().getOptions(ManageLocationsAdapter.getIndexByPosition(snapshot, position));
				severeNotification = locationItemOptions.getSevereNotification();
				if (severeNotification != null) {
					selectedAlertLevel = severeNotification.getLevel();
					alertToneUri = severeNotification.getAudioAlert();
				}
				isAlertVibrateOn = isAlertVibrate;
				severeNotification = new SevereNotification(selectedAlertLevel,isAlertVibrateOn,alertToneUri);
				updateSaveLocations();
			}
		});
	}
}
