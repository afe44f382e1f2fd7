package com.solveren.Weather.utils;

/**
 * Orders the home location first, then by display name.
 */
public class StringLocation implements Comparable<StringLocation> {
	String mDisplayName;
	String mLocID;
	double mLat;
	double mLong;
	boolean mHome = false;
	boolean mInactive = false;

	/**
	 * Default Constructor
	 * The default location is The Weather Channel
	 */
	public StringLocation() {
		mDisplayName = "The Weather Channel";
		mLocID = "30339";
		mLat = 0;
		mLong = 0;
	}
	
	/**
	 * Constructor
	 * 
	 * @param src
	 *           preferences string
	 */
	public StringLocation(String src) {
		ParsePreferenceLocation(src);
	}

	/**
	 * parses a preferences location into its pieces
	 * 
	 * @param src
	 *           preferences string
	 */
	public void ParsePreferenceLocation(String src) {
		// Format is "locId;name;lat;lon[;home|;inactive]". Fields are filled left to right, and a
		// bad number stops parsing, leaving later fields at their defaults. Lat and long stay 0
		// when missing.
		try
		{
			String  strTemp[] = src.split(";");
			if (strTemp.length > 0) {
				mLocID = strTemp[0];
			}
			if (strTemp.length > 1) {
				mDisplayName = strTemp[1];
			}
			if (strTemp.length > 2) {
				mLat = Double.parseDouble(strTemp[2]);
			}
			if (strTemp.length > 3) {
				mLong = Double.parseDouble(strTemp[3]);
			}
			if (strTemp.length > 4) {
				if (strTemp[4].equalsIgnoreCase("home") == true) {
					mHome = true;
				}
			}
			if (strTemp.length > 4) {
				if (strTemp[4].equalsIgnoreCase("inactive") == true) {
					mInactive = true;
				}
			}
		}
		catch (Exception e){}
	}
	
	
	/**
	 * return the preferences string for this location
	 * 
	 * @return preferences string
	 */
	public String getPreferencesString() {
		// Always writes four fields plus an optional flag, which ParsePreferenceLocation reads
		// back. A location that is both home and inactive gets two flags, and only the fifth field
		// is read back.
		String result = mLocID + ";" +
						mDisplayName + ";" +
						mLat + ";" +
						mLong;
		if (mHome) {
			result += ";home";
		}
		if (mInactive) {
			result += ";inactive";
		}

		return result;
	}

	
	public boolean isHome() {
		return mHome;
	}
	
	public boolean isInactive() {
		return mInactive;
	}
	
	public void setHome(boolean flag) {
		mHome = flag;
	}
	
	public void setInActive(boolean flag) {
		mInactive = flag;
	}

	/**
	 * Compares its sorting order 
	 */
	@Override
	public int compareTo(StringLocation anotherStringLocation) throws ClassCastException {
		// Two home locations compare as -1 both ways, so more than one home breaks the sort
		// contract. Null display names throw.
		if (!(anotherStringLocation instanceof StringLocation))
			throw new ClassCastException("A StringLocation object expected.");
		if (isHome() == true) {
			return -1;
		}
		if (anotherStringLocation.isHome() == true) {
			return 1;
		}
		return this.mDisplayName.compareTo(anotherStringLocation.mDisplayName);
	}	
	
	/**
	 * Gets Location ID 
	 * @return Location ID
	 */
	public String getLocationID() {
		return mLocID;
	}

	/**
	 * Gets Display Name String 
	 * @return Display Name
	 */
	public String getDisplayName() {
		return mDisplayName;
	}
	
	/**
	 * Sets Display Name String 
	 * @param displayName
	 */
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
	
	/**
	 * Sets Location ID String 
	 * @param locId
	 */
	public void setLocationID(String locId) {
		this.mLocID = locId;
	}
	
	/**
	 * Sets Latitude 
	 * @param lat
	 */
	public void setLatitude(double lat) {
		this.mLat = lat;
	}
	
	/**
	 * Sets Longitude 
	 * @param lon
	 */
	public void setLongitude(double lon) {
		this.mLong = lon;
	}

	/**
	 * Gets Latitude 
	 * @return Latitude
	 */
	public double getLatitude() {
		return mLat;
	}
	
	/**
	 * Gets Longitude 
	 * @return Longitude
	 */
	public double getLongitude() {
		return mLong;
	}
}
