/*
 * Lists the places of the last snapshot from the location change broadcaster: position 0 is the
 * followed place, the middle rows are the saved places, and the last row is the manage entry. The
 * constructor registers the adapter as a listener, and changes keep arriving until unregister is
 * called. Each change swaps the snapshot on the UI thread and notifies the spinner, which then
 * asks for its texts again.
 */
package com.weather.Weather.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.dal.locations.FollowMeStatus;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.LocationChangeBroadcaster;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.util.ChangeBroadcaster;

/**
 * The places of the action bar's drop-down: the follow-me place first, then the saved places, then
 * the way to manage them. It follows the saved places until unregistered.
 */
public class WeatherLocationListAdapter extends BaseAdapter implements SpinnerAdapter, ChangeBroadcaster.ChangeListener<LocationChange> {

	private final Activity activity;
	private SavedLocationsSnapshot snapshot;

	public WeatherLocationListAdapter(Activity activity) {
		this.activity = activity;
		LocationChangeBroadcaster.get().addListener(this);
	}

	public void unregister() {
		LocationChangeBroadcaster.get().removeListener(this);
	}

	@Override
	public void onChange(final LocationChange change) {
		// Changes may come on another thread. The snapshot is swapped and the spinner notified
		// together on the UI thread, so the count and the row texts stay in step.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				snapshot = change.getSnapshot();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		// There are no rows before the first change. Three saved places give 5 rows: 0 follow-me,
		// 1 to 3 saved, 4 manage.
		return snapshot == null ? 0 : snapshot.getCount() + 2;
	}

	@Override
	public Object getItem(int position) {
		return getText(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String getText(int position) {
		if (position == 0) {
			final FollowMeStatus followMe = snapshot.getFollowMeStatus();
			// With no followed place, the row shows the follow-me label.
			return followMe != null && followMe.getLocation() != null ? followMe.getLocation().getName() : activity.getString(R.string.follow_me);
		}
		if (position == snapshot.getCount() + 1) {
			return activity.getString(R.string.manage_locations);
		}
		// Saved rows are shifted by one for the follow-me row. A non-empty nickname is shown in
		// place of the place's name.
		final String nickname = snapshot.getOptions(position - 1).getNickname();
		return nickname != null && nickname.length() > 0 ? nickname : snapshot.getLocationFromList(position - 1).getName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return text(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return text(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private View text(int layout, int position, View convertView, ViewGroup parent) {
		final TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(activity).inflate(layout, parent, false));
		view.setText(getText(position));
		return view;
	}
}
