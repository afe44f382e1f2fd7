/*
 * Adapts a list of Camera objects for list and spinner widgets, labeling each row with the
 * camera's name rather than the text the base adapter would show; both view methods reuse the base
 * adapter's row and then overwrite its label.
 */
package com.solveren.Weather.data.trafficcameras;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CamListAdapter
extends ArrayAdapter<Camera>
{
	private int mTextViewId;

	public CamListAdapter(Context context, int resource, int textViewResourceId, List<Camera> objects) {
		super(context, resource, textViewResourceId, objects);
		mTextViewId = textViewResourceId;
	}
	
	/**
	 * Without a text view id, mTextViewId stays 0, so both view methods label the whole row view.
	 */
	public CamListAdapter(Context context, int resource, List<Camera> objects) {
		super(context, resource, objects);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Camera cam = getItem(position);

		// The base adapter inflates or reuses the row and sets its own text, which the name then
		// replaces.
		View tv = super.getView(position, convertView, parent);

		// The text goes to the view with the given text view id, or to the row itself if none was given.
		View label = mTextViewId == 0 ? tv : tv.findViewById(mTextViewId);
		// Also skips labeling when findViewById finds nothing, since instanceof is false for null.
		if (label instanceof TextView) {
		    ((TextView) label).setText(cam.getName());
		}
		
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Camera cam = getItem(position);

		View tv = super.getDropDownView(position, convertView, parent);

		View label = mTextViewId == 0 ? tv : tv.findViewById(mTextViewId);
		if (label instanceof TextView) {
		    ((TextView) label).setText(cam.getName());
		}

		return tv;
	}
}
