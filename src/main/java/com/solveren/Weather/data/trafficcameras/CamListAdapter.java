package com.solveren.Weather.data.trafficcameras;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each Camera by its name instead of its toString(); both the list row and the spinner
 * drop-down get the same text.
 */
public class CamListAdapter
extends ArrayAdapter<Camera>
{
	public CamListAdapter(Context context, int resource, int textViewResourceId, List<Camera> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	public CamListAdapter(Context context, int resource, List<Camera> objects) {
		super(context, resource, objects);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Camera cam = getItem(position);

		// The superclass inflates or reuses the row, so the layout and text view id given to the
		// constructor still apply; only the text is replaced.
		View tv = super.getView(position, convertView, parent);

		// If the row view is not a TextView, it is returned with whatever text the superclass set.
		if (tv instanceof TextView) {
		    ((TextView) tv).setText(cam.getName());
		}
		
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Camera cam = getItem(position);

		View tv = super.getDropDownView(position, convertView, parent);

		if (tv instanceof TextView) {
		    ((TextView) tv).setText(cam.getName());
		}

		return tv;
	}
}
