/*
 * Adapts a SavedLocationsSnapshot to list rows, putting the follow-me location, when present, at
 * row 0 ahead of the saved locations. Static helpers convert between row positions and snapshot
 * indexes: with follow-me, row 0 maps to index -2 and row n to n-1; without it, rows and indexes
 * match. Each saved row has a check image that selects or clears the single selectedPosition and
 * shows or hides the activity's bottom action bar; the follow-me row has none. Rows also get a
 * home, work or school badge and a widget label.
 */
package com.weather.Weather.editlocation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.dal.locations.FollowMeStatus;
import com.weather.dal.locations.LocationItemOptions;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.system.SystemUtils;

import java.util.List;

/**Adapter for the manage locations page
 */
public class ManageLocationsAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Null until setSnapshot; getCount then returns 0, but getView and getItem need it set.
	 */
	private SavedLocationsSnapshot snapshot;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition = -1;


	public ManageLocationsAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (snapshot != null) {
			// e.g. 3 saved locations with follow-me active give 4 rows.
			count = snapshot.getCount();
			if (snapshot.getFollowMeStatus() != null) {
				count++;
			}
		}
		return count;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		// Out-of-range values become -1, e.g. 5 with 4 rows clears the selection.
		this.selectedPosition = (selectedPosition >=0 && selectedPosition < this.getCount()) ?  selectedPosition : -1;
	}
	
	public SavedLocationsSnapshot getSnapshot() {
		return snapshot;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;
		final TwcLocation location = getLocationByPosition(snapshot, position);
		// For the follow-me row the options are requested at index -2.
		final LocationItemOptions options = snapshot.getOptions(getIndexByPosition(snapshot, position));
		
		boolean followLocation = false;
		FollowMeStatus followMeStatus = snapshot.getFollowMeStatus();
		if ((followMeStatus != null) && (position == 0)) {
			followLocation = true;
		}
		if (!followLocation) {
			// A new view is inflated for every row; convertView is not reused.
			view = LayoutInflater.from(this.context).inflate(R.layout.manage_locations_line, parent, false);
			TextView nickName = (TextView) view.findViewById(R.id.nickname);
			nickName.setText(options.getNickname());
		} else {
			view = LayoutInflater.from(this.context).inflate(R.layout.follow_me_location, parent, false);		
			boolean isLbsOn = SystemUtils.lbsIsAvailable();
			// When location services are reported unavailable, the follow-me icon switches to the
			// GPS-off image.
			if (!isLbsOn) {
				ImageView trupointIcon = (ImageView) view.findViewById(R.id.trupoint_icon);
				trupointIcon.setImageResource(R.drawable.gps_off);
			}
		}
		
		TextView locationName = (TextView) view.findViewById(R.id.location_name);
		locationName.setText(location.getName());
		if (!followLocation){
			ImageView checkBox = (ImageView) view.findViewById(R.id.check_box);
			if (position == selectedPosition) {
				checkBox.setImageResource(R.drawable.check_on);
			} else {
				checkBox.setImageResource(R.drawable.check_off);
			}
	
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Tapping the selected row clears it; tapping another moves the single
					// selection there and shows the action bar.
					if (position != selectedPosition) {
						setSelectedPosition(position);
						setBottomActionBarVisible(true);
					} else {
						setSelectedPosition(-1);
						setBottomActionBarVisible(false);
					}
					ManageLocationsAdapter.this.notifyDataSetChanged();
				}
			});
		}


		ImageView locationType = (ImageView) view.findViewById(R.id.location_type);
		// Checks run in order, so a location matching both home and work gets the home badge.
		if (location.equals(snapshot.getHomeLocation())) {
			locationType.setVisibility(View.VISIBLE);
			locationType.setImageResource(R.drawable.img_icon_loc_home);
		} else if (location.equals(snapshot.getWorkLocation())) {
			locationType.setVisibility(View.VISIBLE);
			locationType.setImageResource(R.drawable.img_icon_loc_work);
		} else if (location.equals(snapshot.getSchoolLocation())) {
			locationType.setVisibility(View.VISIBLE);
			locationType.setImageResource(R.drawable.img_icon_loc_school);
		} else {
			locationType.setVisibility(View.INVISIBLE);
		}
		
		// getPosition yields the same index as getIndexByPosition, so the follow-me row asks for
		// widget ids at -2.
		if (hasWidget(snapshot, getPosition(snapshot, position))) {
			TextView widgetIndicator = (TextView) view.findViewById(R.id.widget_indicator);
			widgetIndicator.setText(FlagshipApplication.getRootContext().getResources().getString(R.string.manage_locations_widget_indicator));
		}
		return view;
	}
	
	public void setBottomActionBarVisible(boolean state) {
		// The adapter's context is cast here, so it must be the Activity that holds the action
		// bar.
		View actionBar = ((Activity)context).findViewById(R.id.manage_locations_actions);
		actionBar.setVisibility(state ? View.VISIBLE : View.GONE); 
		ManageLocationsAdapter.this.notifyDataSetChanged();
	}
	public static boolean hasWidget(SavedLocationsSnapshot snapshot, int position) {
		boolean result = true;
		List<Integer> widgetIds = snapshot.getWidgetIds(position);
		// Only a list of exactly one -1 means no widget; an empty list, or -1 alongside other ids,
		// counts as having one.
		if ((widgetIds.size() == 1) && widgetIds.contains(Integer.valueOf(-1))) {
			result = false;
		}
		return result;
	}
	/**Get location at the given list position
	 * @param snapshot
	 * @param position
	 * @return location at given position
	 */
	static TwcLocation getLocationByPosition(SavedLocationsSnapshot snapshot, int position) {
		TwcLocation location;
		FollowMeStatus followMeStatus = snapshot.getFollowMeStatus();
		if (followMeStatus != null) {
			if (position == 0) {
				location = followMeStatus.getLocation();
			} else {
				// Row n maps to list entry n-1 because follow-me takes row 0.
				location = snapshot.getLocationFromList(position - 1);
			}
		} else {
			location = snapshot.getLocationFromList(position);
		}
		return location;
	}
	
	static int getIndexByPosition(SavedLocationsSnapshot snapshot, int position) {
		int index;
		FollowMeStatus followMeStatus = snapshot.getFollowMeStatus();
		if (followMeStatus != null) {
			if (position == 0) {
				// follow-me index
				index = -2;
			} else {
				index = position - 1;
			}
		} else {
			index = position;
		}
		return index;
	}
	/**
	 * Same mapping as getIndexByPosition, applied to the parameter itself.
	 */
	static int getPosition(SavedLocationsSnapshot snapshot, int position) {
		FollowMeStatus followMeStatus = snapshot.getFollowMeStatus();
		if (followMeStatus != null) {
			if (position == 0) {
				// follow-me index
				position = -2;
			} else {
				position--;
			}
		} 
		return position;
	}

	/**We have a follow me at location 0, and all other locations are at 1+index.
	 */
	static int getPositionFromIndex(SavedLocationsSnapshot snapshot, int index) {
		// Reverses the saved-entry mapping: index 2 becomes row 3 with follow-me and stays 2
		// without.
		FollowMeStatus followMeStatus = snapshot.getFollowMeStatus();
		if (followMeStatus != null) {
			index++;
		} 
		return index;
	}
	

	@Override
	public Object getItem(int position) {
		return getLocationByPosition(snapshot, position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever rows shift.
		return position;
	}

	/**
	 * The list is not refreshed here; callers must call notifyDataSetChanged after a new snapshot.
	 */
	void setSnapshot(SavedLocationsSnapshot snapshot) {
		this.snapshot = snapshot;
		snapshot.getCount();
	}
}
