/*
 * Shows, in landscape only, three tappable rows for alert severity and reports a tap to the
 * listener as a level number. Each click handler reads the listener at tap time, so setInterface
 * may be called before or after the view is built.
 */
package com.weather.Weather.editlocation;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solveren.Weather.R;

public class EditLocationAlertTypeFragment extends Fragment {
	public interface EditLocationAlertTypeFragmentInterface{
		void onAlertLevelSelected(int alertLevel);
	}
	
	public static final int TYPE_LEVEL = 2;
	
	public EditLocationAlertTypeFragmentInterface editLocationAlertTypeFragmentInterface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = null;
		// In portrait this returns null and no handlers are attached.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return view;
		} else {
			view= inflater.inflate(R.layout.edit_location_fragment_alert_type, container, false);
			// The three rows come from the same layout the tone fragment inflates; which row was
			// tapped fixes the level that is sent, and nothing is stored here.
			RelativeLayout layoutAlertMost = (RelativeLayout) view.findViewById(R.id.layout_alert_most_severe);
			RelativeLayout layoutAlertModerate = (RelativeLayout) view.findViewById(R.id.layout_alert_moderate_severe);
			RelativeLayout layoutAlertAll = (RelativeLayout) view.findViewById(R.id.layout_alert_all);
			
			// alert levels: 0 most severe, 1 moderate severe, 2 all
			layoutAlertMost.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(editLocationAlertTypeFragmentInterface != null){
						// Tapping a row when no listener is set does nothing.
						editLocationAlertTypeFragmentInterface.onAlertLevelSelected(0);
					}
				}
			});
			
			layoutAlertModerate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(editLocationAlertTypeFragmentInterface != null){
						editLocationAlertTypeFragmentInterface.onAlertLevelSelected(1);
					}
				}
			});
			
			layoutAlertAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(editLocationAlertTypeFragmentInterface != null){
						editLocationAlertTypeFragmentInterface.onAlertLevelSelected(2);
					}
				}
			});
			
		}
		return view;
	}
	
	public void setInterface(EditLocationAlertTypeFragmentInterface listener){
		editLocationAlertTypeFragmentInterface = listener;
	}
	
	public void setAlertType(int alertLevel){
	}

}
