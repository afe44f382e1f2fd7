package com.solveren.Weather.data;

import android.content.Context;

import com.solveren.Weather.utils.DataConverter;
import com.solveren.Weather.utils.StringLocation;

/**
 * A place the map can select: a search result with its conditions, a saved place, or a point of
 * a point layer. The map overlay keeps its marker's screen position and, while it is selected,
 * its balloon's bounds.
 */
public class twcSelectLocation {

	/** A saved place shown on the map, whose conditions are loaded when it is selected. */
	public class SavedLocation {
		private final StringLocation mPlace;

		SavedLocation(StringLocation place) {
			mPlace = place;
		}

		public void UpdateCurrentConditions(Context context) {
			// Loads into the outer place's conditions, the ones getBalloonText reads.
			mCC.UpdateLocation(mPlace.getLocationID(), context, false);
		}

		public String getId() {
			return mPlace.getLocationID();
		}

		public String getName() {
			return mPlace.getDisplayName();
		}

		public double getLat() {
			return mPlace.getLatitude();
		}

		public double getLong() {
			return mPlace.getLongitude();
		}
	}

	private final String mLocId;
	private final String mName;
	private final String mConditions;
	private final double mLat;
	private final double mLon;
	private final twcSearchResult mSearchResult;
	private final SavedLocation mSaved;
	private final String mDataPoint;
	private final twcCurrentConditions mCC;
	private int mScreenX;
	private int mScreenY;
	/**
	 * Left, top, right and bottom. All zero while the place is not selected.
	 */
	private final int[] mBalloon = new int[4];

	public twcSelectLocation(String locId, String displayName, int icon, String conditions, int temperature, double lat, double lon,
			int screenX, int screenY, twcSearchResult tsr) {
		mLocId = locId;
		mName = displayName;
		mConditions = conditions;
		mLat = lat;
		mLon = lon;
		mScreenX = screenX;
		mScreenY = screenY;
		mSearchResult = tsr;
		mSaved = null;
		mDataPoint = null;
		// The conditions are shared with the search result, so a load through either shows in
		// both. tsr must not be null.
		mCC = tsr.getCC();
	}

	twcSelectLocation(StringLocation saved) {
		mLocId = saved.getLocationID();
		mName = saved.getDisplayName();
		mConditions = null;
		mLat = saved.getLatitude();
		mLon = saved.getLongitude();
		mSearchResult = null;
		mSaved = new SavedLocation(saved);
		mDataPoint = null;
		mCC = new twcCurrentConditions();
	}

	/** A point of a point layer, showing the weather of the place with the key; loads it now. */
	twcSelectLocation(String name, double lat, double lon, String locId, Context context) {
		mLocId = locId;
		mName = name;
		mConditions = null;
		mLat = lat;
		mLon = lon;
		mSearchResult = null;
		mSaved = null;
		// A non-null name marks a layer point. The overlay colours it and matches it on this
		// value.
		mDataPoint = name;
		mCC = new twcCurrentConditions();
		// The load starts on whatever thread constructs the point.
		mCC.UpdateLocation(locId, context, false);
	}

	/** The conditions and temperature the balloon shows, or null when they are not known. */
	String getBalloonText(DataConverter converter, Context context) {
		if (mSearchResult != null) {
			// A search result shows its fixed conditions text without waiting for a load.
			return mCC.convertedTemperatureString(converter, context) + "  " + mConditions;
		}
		// Until the load completes the overlay shows the name alone.
		return mCC.IsLoaded() ? mCC.convertedTemperatureString(converter, context) + "  " + mCC.Conditions() : null;
	}

	void setScreen(int x, int y) {
		mScreenX = x;
		mScreenY = y;
	}

	void setBalloon(int left, int top, int right, int bottom) {
		mBalloon[0] = left;
		mBalloon[1] = top;
		mBalloon[2] = right;
		mBalloon[3] = bottom;
	}

	public int getScreenX() {
		return mScreenX;
	}

	public int getScreenY() {
		return mScreenY;
	}

	public int getBalloonTopLeftScreenX() {
		return mBalloon[0];
	}

	public int getBalloonTopLeftScreenY() {
		return mBalloon[1];
	}

	public int getBalloonBottomRightScreenX() {
		return mBalloon[2];
	}

	public int getBalloonBottomRightScreenY() {
		return mBalloon[3];
	}

	/** The point's name for a point of a point layer, else null. */
	public Object getDataPointLocation() {
		return mDataPoint;
	}

	public twcSearchResult getSearchResult() {
		return mSearchResult;
	}

	public SavedLocation getSavedLocation() {
		return mSaved;
	}

	public double getlatitude() {
		return mLat;
	}

	public double getLongitude() {
		return mLon;
	}

	public String getLocationId() {
		return mLocId;
	}

	public String getLocationName() {
		return mName;
	}
}
