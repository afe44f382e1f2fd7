/*
 * Builds, in landscape only, a scrolling list of the device's notification sounds, plays the
 * picked one as a preview and reports the pick to a listener. onCreateView loads the sounds from
 * RingtoneManager into mAlertToneObjectList, then refreshLayout redraws one row per entry and
 * checks the row whose title equals mSelectedAlertToneName. A row tap or checkbox change goes
 * through setCheckboxChange, which leaves only the chosen row's box checked and stops the old
 * preview. For a selection it also plays the tone and calls onAlertToneSelected. setAlertTone may
 * run before the view exists; refreshLayout then does nothing until onCreateView builds the rows.
 */
package com.weather.Weather.editlocation;

import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solveren.Weather.R;

import java.util.ArrayList;

public class EditLocationAlertToneFragment extends Fragment {
	public interface EditLocationAlertToneFragmentInterface{
		void onAlertToneSelected(String toneName, String uri);
	}
		
	LinearLayout lvAlertToneListView;
	LayoutInflater mInflater;
	RelativeLayout rlAlertLevelContainer;
	ScrollView sv_alert_tone_container;

	public EditLocationAlertToneFragmentInterface editLocationAlertToneFragmentInterface;

	/**
	 * Rows of the tone list, refilled from the cursor each time a landscape view is built; each
	 * entry also holds the checkbox last drawn for it.
	 */
	private final ArrayList<AlertToneObject> mAlertToneObjectList = new ArrayList<AlertToneObject>();
	/**
	 * Preview player; non-null only between playAudio and the next stopAudio, and
	 * setCheckboxChange stops the old player before starting a new one.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Compared with each tone's title to decide which row is checked; empty until setAlertTone or
	 * a pick sets it.
	 */
	public String mSelectedAlertToneName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;
		// In portrait no view is built and the view fields stay null, so refreshLayout skips its
		// work.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return view;
		} else {
			view = inflater.inflate(R.layout.edit_location_fragment_alert_type, container, false);
			lvAlertToneListView = (LinearLayout) view.findViewById(R.id.lv_alert_tone_list_view);
			sv_alert_tone_container = (ScrollView) view.findViewById(R.id.sv_alert_tone_container);
			rlAlertLevelContainer = (RelativeLayout) view.findViewById(R.id.rlAlertLevelContainer);
			mInflater = LayoutInflater.from(getActivity());
			
			RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
			ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = ringtoneManager.getCursor();
			
			mAlertToneObjectList.clear();
			//this checks if the cursor is null
			if(cursor != null && cursor.moveToFirst()){
				do{
					final AlertToneObject toneObj = new AlertToneObject();
					toneObj.mToneName = cursor.getString(1);
					// RingtoneManager's cursor holds the row id in column 0, the title in 1 and
					// the base URI in 2; base, slash and id together give the URI of that one
					// sound.
					toneObj.mUri = cursor.getString(2) + "/" + cursor.getInt(0);
					
					// The list is cleared before loading, so recreating the view while the
					// fragment lives does not add the same tones again.
					mAlertToneObjectList.add(toneObj);
				}while (cursor.moveToNext());
			}
			
			refreshLayout();
			
		}
		return view;
	}

	public void setInterface(EditLocationAlertToneFragmentInterface listener){
		editLocationAlertToneFragmentInterface = listener;
	}

	public void setAlertTone(String toneName){
		mSelectedAlertToneName = toneName;
		refreshLayout();
	}

	private void refreshLayout(){
		// This field is set only once a landscape view exists, so setAlertTone can run early
		// without touching null views.
		if (sv_alert_tone_container != null ){
			sv_alert_tone_container.setVisibility(View.VISIBLE);
			// The layout is shared with the alert-type fragment, so its level section is hidden to
			// leave only the tone list.
			rlAlertLevelContainer.setVisibility(View.GONE);
			refreshAlertToneLayout();
		}

	}

	/**
	 * Passes the tone's title and URI on; with no listener set, the selection is not reported
	 * anywhere.
	 */
	public void onAlertToneSelected(AlertToneObject obj) {
		String toneName = obj.mToneName;
		String uri = obj.mUri;
		
		if(editLocationAlertToneFragmentInterface != null){
			editLocationAlertToneFragmentInterface.onAlertToneSelected(toneName, uri);
		}
	}

	/**
	 * One notification sound: its title, playable URI, whether it is the current choice, and its
	 * on-screen checkbox.
	 */
	private static class AlertToneObject {
		public String mToneName;
		public String mUri;
		public boolean mIsSelected;
		public CheckBox mRefCheckbox;
	}

	private void refreshAlertToneLayout() {

		// Rows are rebuilt from scratch, so old row views and their listeners are dropped.
		lvAlertToneListView.removeAllViews();

		for (final AlertToneObject data : mAlertToneObjectList) {
			data.mIsSelected = data.mToneName.equals(mSelectedAlertToneName);
			if (data.mIsSelected) {
				// A tone matched by name is reported on every redraw, so the listener also
				// receives the URI of a tone that was set only by its title.
				onAlertToneSelected(data);
			}
			View convertView = mInflater.inflate(R.layout.edit_location_fragment_alert_tone_listadapter, null);
			final LinearLayout editLocationAlertToneLayout = (LinearLayout) convertView.findViewById(R.id.edit_location_alert_tone_layout);
			final CheckBox cbCheckBox = (CheckBox) convertView.findViewById(R.id.alert_tone_check_box);
			final TextView txtName = (TextView) convertView.findViewById(R.id.txt_alert_tone_name);

			// setCheckboxChange reaches every row through this reference, so the list must be
			// drawn before any selection change.
			data.mRefCheckbox = cbCheckBox;

			txtName.setText(data.mToneName);
			cbCheckBox.setChecked(data.mIsSelected);

			editLocationAlertToneLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row toggles against the box's current state, e.g. tapping a row whose
					// box is unchecked selects it with isChecked true.
					final boolean isChecked = !cbCheckBox.isChecked();
					setCheckboxChange(data, isChecked);
				}
			});

			// The shared checkbox listener finds its tone through this tag.
			cbCheckBox.setTag(data);
			cbCheckBox.setOnCheckedChangeListener(mCheckboxListener);

			lvAlertToneListView.addView(convertView);
		}
	}

	private final CompoundButton.OnCheckedChangeListener mCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
	      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	         AlertToneObject obj = (AlertToneObject) buttonView.getTag();
	
	         setCheckboxChange(obj, isChecked);
	      }
	};

	private void setCheckboxChange(AlertToneObject currObj, final boolean isChecked) {
		for (AlertToneObject o : mAlertToneObjectList) {
			o.mIsSelected = false;
			// The listener is detached while states are set, otherwise each setChecked would call
			// back into this method.
			o.mRefCheckbox.setOnCheckedChangeListener(null);
			o.mRefCheckbox.setChecked(o == currObj);
			o.mRefCheckbox.setOnCheckedChangeListener(mCheckboxListener);
		}

		currObj.mIsSelected = isChecked;

		// Any running preview is released before a new one starts or the choice is cleared.
		stopAudio();

		if (currObj.mIsSelected) {
			mSelectedAlertToneName = currObj.mToneName;
			playAudio(Uri.parse(currObj.mUri));
			onAlertToneSelected(currObj);
		}
	}

	private void playAudio(final Uri path) {
		mMediaPlayer = new MediaPlayer();
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.setDataSource(getActivity(), path);
				mMediaPlayer.prepare();
				mMediaPlayer.setOnCompletionListener(null);
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void stopAudio() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

}
