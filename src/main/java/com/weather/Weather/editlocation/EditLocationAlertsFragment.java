/*
 * Shows, in landscape only, one location's severe-alert settings: the chosen level, the tone title
 * and the vibration flag. Taps on the level and tone rows become listener calls, and vibration
 * changes are reported as a boolean. Settings arrive through setSevereNotification, which stores
 * them so onCreateView binds them when the view is built, and rebinds them on the UI thread if the
 * view already exists. setAlertLevelSelected and setAlertToneSelected update single labels and
 * need an attached activity and a built view.
 */
package com.weather.Weather.editlocation;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.dal.locations.SevereNotification;

public class EditLocationAlertsFragment extends Fragment {
	public interface EditLocationAlertsFragmentInterface {
		void onAlertLevelClicked();
		void onAlertToneClicked();
		void isVibrationClicked(boolean vibrationState);
	}
	
	private CheckBox chkMalertsVibration;
	private TextView txtAllAlert;
	private TextView txtAllAlertTone;

	public EditLocationAlertsFragmentInterface editLocationAlertsFragmentInterface;
	/**
	 * Last settings passed in, kept so a view built later can bind them.
	 */
	private SevereNotification severeNotification;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;
		// In portrait the view fields stay null, which setSevereNotification checks before
		// binding.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return view;
		} else {
			view = inflater.inflate(R.layout.edit_location_fragment_alerts, container, false);
			txtAllAlert = (TextView) view.findViewById(R.id.txt_mall_alert);
			txtAllAlertTone = (TextView) view.findViewById(R.id.txt_mall_alert_tone_bubbles);
			RelativeLayout layoutAlertLevel = (RelativeLayout) view.findViewById(R.id.layout_alert_level);
			RelativeLayout layoutAlertTone = (RelativeLayout) view.findViewById(R.id.layout_alert_tone);

			layoutAlertLevel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (editLocationAlertsFragmentInterface != null) {
						editLocationAlertsFragmentInterface.onAlertLevelClicked();
					}
				}
			});

			layoutAlertTone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (editLocationAlertsFragmentInterface != null) {
						editLocationAlertsFragmentInterface.onAlertToneClicked();
					}

				}
			});

			RelativeLayout layoutAlertVibration = (RelativeLayout) view.findViewById(R.id.layout_alert_vibration);
			chkMalertsVibration = (CheckBox)view.findViewById(R.id.chk_malerts_vibration);
			chkMalertsVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (editLocationAlertsFragmentInterface != null) {
								// This listener fires on user taps and also when code calls
								// setChecked with a changed value, including the binding below, so
								// binding a stored true value reports it too.
								if(chkMalertsVibration.isChecked()){
									editLocationAlertsFragmentInterface.isVibrationClicked(true);
								}
								else{
									editLocationAlertsFragmentInterface.isVibrationClicked(false);
								}
							}
			        }
				});
			
			// Tapping anywhere on the row flips the box through notifyVibrateState.
			layoutAlertVibration.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					notifyVibrateState();
				}
			});

			// Bind information
			if(severeNotification != null){
				int alertLevel = severeNotification.getLevel();
				// Level 0 shows most severe, 1 moderate, and any other value, such as 2, shows
				// all.
				switch(alertLevel){
					case 0 :
						txtAllAlert.setText(R.string.most_severe);
						break;
					case 1 :
						txtAllAlert.setText(R.string.moderate_severe);
						break;
					default :
						txtAllAlert.setText(R.string.alert_level_all);
						break;
				}
				String alertToneUri = severeNotification.getAudioAlert();
				// The tone label is derived from the stored URI by
				// EditLocationMainFragment.toneTitle.
				txtAllAlertTone.setText(EditLocationMainFragment.toneTitle(getActivity(), alertToneUri));
				boolean vibrate = severeNotification.isVibrate();
				this.chkMalertsVibration.setChecked(vibrate);
			}
		}		
		return view;
	}
	
	/**
	 * Flips the box and reports its new state; the box's own listener also fires on that flip
	 * with the new state, so the listener gets the same value twice.
	 */
	public void notifyVibrateState(){
		if (editLocationAlertsFragmentInterface != null) {
			if (chkMalertsVibration.isChecked()) {
				chkMalertsVibration.setChecked(false);
				editLocationAlertsFragmentInterface.isVibrationClicked(false);
			} else {
				chkMalertsVibration.setChecked(true);
				editLocationAlertsFragmentInterface.isVibrationClicked(true);
			}
		}
	}
	
	public void setInterface(EditLocationAlertsFragmentInterface listener){
		editLocationAlertsFragmentInterface = listener;
	}
	
	public void setAlertLevelSelected(final int alertLevel){
		// getActivity() must be non-null here; the label is changed on the UI thread, so callers
		// may be on another thread.
		this.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				switch(alertLevel){
					case 0 :
						txtAllAlert.setText(R.string.most_severe);
						break;
					case 1 :
						txtAllAlert.setText(R.string.moderate_severe);
						break;
					default :
						txtAllAlert.setText(R.string.alert_level_all);
						break;
				}
			}
		});
	}
	public void setAlertToneSelected(String toneName, final String alertToneUri){
		this.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				System.out.println("txtAllAlert: " + txtAllAlertTone);
				// A null URI clears the label; otherwise the title comes from the ringtone that
				// RingtoneManager finds for the URI.
				txtAllAlertTone.setText(alertToneUri == null ? "" : RingtoneManager.getRingtone(getActivity(), Uri.parse(alertToneUri)).getTitle(getActivity()));
			}
		});
	}
	
	/**
	 * The value is stored first so a view built later binds it; the UI is updated now only if an
	 * activity is attached and the view has been built.
	 */
	public void setSevereNotification(final SevereNotification severeNotification){
		this.severeNotification = severeNotification;
		final Activity activity = this.getActivity();
		if(activity != null){
			activity.runOnUiThread(new Runnable(){
				public void run(){
					// With no built view, e.g. in portrait or before onCreateView, only the stored
					// value is kept.
					if (txtAllAlert == null || txtAllAlertTone == null || chkMalertsVibration == null) {
						return;
					}
					// Bind information
					int alertLevel = severeNotification.getLevel();
					switch(alertLevel){
						case 0 :
							txtAllAlert.setText(R.string.most_severe);
							break;
						case 1 :
							txtAllAlert.setText(R.string.moderate_severe);
							break;
						default :
							txtAllAlert.setText(R.string.alert_level_all);
							break;
					}
					String alertToneUri = severeNotification.getAudioAlert();
					txtAllAlertTone.setText(EditLocationMainFragment.toneTitle(getActivity(), alertToneUri));
					boolean vibrate = severeNotification.isVibrate();
					// A changed value here also fires the box's listener and reports the vibration
					// state.
					chkMalertsVibration.setChecked(vibrate);
				}
			});
		}

	}

}
