package com.solveren.Weather.utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the active locations sorted so home comes first. When requested, inactive ones are held
 * apart only as preference text and a count.
 */
public class StringPlaces {
	ArrayList<StringLocation> mLocations;
	StringLocation mHomeLocation = null;
	String	mInactives;
	int	mInactiveCount;

	public StringPlaces(String src, boolean useInactivesList) {
		mInactiveCount = 0;
		mInactives = null;
		// Blank lines are skipped.
		String  strTemp[] = src.split("\n");
		
		mLocations = new ArrayList<StringLocation>(strTemp.length);
		ArrayList<StringLocation> inactives = new ArrayList<StringLocation>(strTemp.length);
		
		for (int i = 0; i<strTemp.length; i++ ) {
			if (strTemp[i].length() > 0) {
				StringLocation sl = new StringLocation(strTemp[i]);
				if (useInactivesList && sl.isInactive()) {
					// Inactive lists don't get sorted and are added back to the end of the locations list.
					inactives.add(sl);
				}
				else {
					mLocations.add(sl);
				}
				if (sl.isHome() == true) {
					// If several lines are marked home, the last one wins, and it may sit in the
					// inactive list, where getHomePosition() cannot find it.
					mHomeLocation = sl;
				}
			}
		}
		// Sort the list to make sure home is at the top.
		Collections.sort(mLocations);
		mInactives = list2String(inactives);
		mInactiveCount = inactives.size();
	}

	public String list2String(ArrayList<StringLocation> locations) {
		if (locations != null) {
			String result = "";
			for (int i = 0; i<locations.size(); i++ ) {
				result += locations.get(i).getPreferencesString() + "\n";
			}
			return result;
		}
		return "";
	}
	public String getPreferencesString() {
		// Inactive entries go last, in their original order, and are never sorted.
		return list2String(mLocations)+mInactives;
	}

	public StringLocation getHomeLocation() {
		if (mHomeLocation == null) {
			return null;
		}
		else {
			int i = getHomePosition();
			// The home location may have been removed from the list, giving -1.
			if (i < 0) {
				return null;
			} else {
				StringLocation sl = mLocations.get(i);
				return sl;
			}
		}
	}

	public String getHomeLocationId() {
		if (mHomeLocation == null) {
			return null;
		}
		else {
			int i = getHomePosition();
			if (i < 0) {
				return null;
			} else {
				StringLocation sl = mLocations.get(i);
				return (sl == null) ? null : sl.getLocationID();
			}
		}
	}

	public StringLocation getLocation(int i) {
		return (i < 0) ? null : mLocations.get(i);
	}

	// Add the location if not already in the list.
	// In all cases, return the position of location in the list.
	public int addLocation(StringLocation location) {
		int i = find(location);
		if ( i < 0) {
			// Not in list. So add
			mLocations.add(location);
			// Sorting can move other entries, so earlier indexes may be stale after an add.
			Collections.sort(mLocations);
			i = mLocations.indexOf(location);
		}
		return i;
	}
	public int find(StringLocation location) {
		// Matches by object identity first, since StringLocation has no equals(), then by location
		// id.
		int i = mLocations.indexOf(location);
		if ( i < 0) {
			// NOT found as the same object; look for a matching location ID.
			for (int p = 0; p < mLocations.size(); p++) {
				StringLocation l = mLocations.get(p);
				if (l.mLocID.compareTo(location.getLocationID()) == 0) {
					i = p;
					break;
				}
			}
		}
		return i;
	}

	public int size() {
		return mLocations.size();
	}
	public int sizeWithInactives() {
		return mLocations.size() + mInactiveCount;
	}
	public void remove(int location) {
		mLocations.remove(location);
	}
	/**
	 * Clears the old home's flag before setting the new one, so only one is marked home for
	 * compareTo. Throws IndexOutOfBounds on a bad index.
	 */
	public void setHome(int location) {
		if (mHomeLocation != null) {
			mHomeLocation.setHome(false);
		}
		mHomeLocation = mLocations.get(location);
		mHomeLocation.setHome(true);
		Collections.sort(mLocations);
	}
	public void unsetHome() {
		if (mHomeLocation != null) {
			mHomeLocation.setHome(false);
		}
		mHomeLocation = null;
		Collections.sort(mLocations);
	}
	public int getHomePosition() {
		return mLocations.indexOf(mHomeLocation);
	}
}
