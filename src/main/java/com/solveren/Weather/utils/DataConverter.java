package com.solveren.Weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataConverter {
	/**
	 * "E" selects English units; any other value is treated as metric.
	 */
	private String  mStrUnits = "E";  // TWC default
	private boolean mStaticConverter; // Detect if constructor was given local units
	
	// -----------------------
	// Constructor
	// -----------------------
	public DataConverter(Context c) {
		mStaticConverter = false;
		// The context constructor follows the "twcUnits" preference, and Refresh() reloads it on
		// every call. The String constructor fixes the units for good.
		SharedPreferences prefs = c.getSharedPreferences("twcprefs",Context.MODE_PRIVATE);
		mStrUnits = prefs.getString("twcUnits", "E");
	}
	
	public DataConverter(String units) {
		mStaticConverter = true;
		mStrUnits = units;
	}

	// -----------------------
	// getUnits()
	//   This is for using the  
	//   local units
	// -----------------------
	public String getUnits() {
		return mStrUnits;
	}
	
	
	// -----------------------
	// Refresh
	//   Pull the preferences in case they've been changed.
	// -----------------------
	private void Refresh(Context c) {
		if (mStaticConverter == false) {
			SharedPreferences prefs = c.getSharedPreferences("twcprefs",Context.MODE_PRIVATE);
			if (prefs != null) {
				mStrUnits = prefs.getString("twcUnits", "E");
			}
		}
	}
	
	// -----------------------
	// convertTemp
	//   converts a temperature from english to metric
	// -----------------------
	public int convertTemp(int temp, Context c) {
		Refresh(c);
		
		if (mStrUnits.compareTo("E") != 0) {
			// Rounded to the nearest degree, e.g. 50°F: 18*0.56=10.08, giving 10; 28°F gives -2.
			double dblTemp = (temp - 32) * .56;
			temp = (int) Math.round(dblTemp);
		}
		return temp;
	}

	// -----------------------
	// getTempUnits
	//   returns the units for temperature
	// -----------------------
	public String getTempUnits(Context c) {
		Refresh(c);
		
		return ( (mStrUnits.compareTo("E") == 0) ? "F" : "C" );
	}

	// -----------------------
	// convertSpeed
	//   converts speed
	// -----------------------
	public int convertSpeed(int speed, Context c) {
		Refresh(c);
		
		// Truncates, so 10 mph gives (int)16.1 = 16 kph.
		return ( (mStrUnits.compareTo("E") == 0) ? speed : (int)(speed * 1.61));
	}

	// -----------------------
	// getSpeedUnits
	//   returns the units for speed
	// -----------------------
	public String getSpeedUnits(Context c) {
		Refresh(c);
		
		return ( (mStrUnits.compareTo("E") == 0) ? "mph" : "kph" );
	}

	// -----------------------
	// convertDistance
	//   converts distance
	// -----------------------
	public double convertDistance(double speed, Context c) {
		Refresh(c);
		
		return ( (mStrUnits.compareTo("E") == 0) ? speed : (1.61 * speed) );
	}

	// -----------------------
	// getDistanceUnits
	//   returns the units for distance
	// -----------------------
	public String getDistanceUnits(Context c) {
		Refresh(c);
		
		return ( (mStrUnits.compareTo("E") == 0) ? "miles" : "km" );
	}

	// -----------------------
	// convertPressure
	//   converts pressure
	// -----------------------
	public int convertPressure(int pressure, Context c) {
		Refresh(c);
		
		// Converts inches to mb, so a metric setting yields mb from an inches input; truncating
		// 30*33.86 gives 1015.
		return ( (mStrUnits.compareTo("E") == 0) ? pressure : (int)(pressure * 33.86) );
	}

	// -----------------------
	// getPressureUnits
	//   returns the units for pressure
	// -----------------------
	public String getPressureUnits(Context c) {
		Refresh(c);
		
		return ( (mStrUnits.compareTo("E") == 0) ? "in" : "mb" );
	}

	/**
	 * Index is the feed's icon value 0..47; any value above 47 throws ArrayIndexOutOfBounds in
	 * getMappedIcon.
	 */
	static private final int [] iconMap = new int[]
	{
		// TWC DATA VALUE <- Png Index Map
		 0, // value = 0
		 0, // value = 1
		 0, // value = 2
		 0, // value = 3
		 0, // value = 4
		 1, // value = 5
		 2, // value = 6
		 3, // value = 7
		 4, // value = 8
		 5, // value = 9
		 6, // value = 10
		 7, // value = 11
		 7, // value = 12
		 8, // value = 13
		 9, // value = 14
		10, // value = 15
		 9, // value = 16
		 0, // value = 17
		11, // value = 18
		12, // value = 19
		13, // value = 20
		14, // value = 21
		12, // value = 22
		15, // value = 23
		15, // value = 24
		16, // value = 25
		17, // value = 26
		18, // value = 27
		19, // value = 28
		20, // value = 29
		21, // value = 30
		22, // value = 31
		23, // value = 32
		24, // value = 33
		25, // value = 34
		 0, // value = 35
		23, // value = 36
		26, // value = 37
		26, // value = 38
		27, // value = 39
		29, // value = 40
		35, // value = 41
		31, // value = 42
		28, // value = 43
		16, // value = 44
		33, // value = 45
		34, // value = 46
		32, // value = 47
	};

	// -----------------------
	// getMappedIcon
	//   This function will re-org the TWC provided icons using a 
	//   map and returns the new value.
	// -----------------------
	public static int getMappedIcon(int i) {
		// Negative input, such as an unknown icon, falls back to index 16.
		int mapVal = 16;
		
		if (i >= 0) {
			mapVal = iconMap[i];
		}
		return mapVal;
	}


	// -----------------------
	// IsItDayTime
	//   Takes an "h:mm a" time string and returns true if it lies
	//   between 3:00 AM and 3:00 PM
	// -----------------------
	public boolean IsItDayTime(String timeString) {
		boolean bRet = false;
		
		try {
			// Only time of day is parsed, so all three dates share the same day. Exactly 3:00 AM
			// or 3:00 PM is not daytime. A parse failure counts as day.
			DateFormat df = new SimpleDateFormat("h:mm a", Locale.US);
			Date timevalue = df.parse(timeString);
			Date time3am = df.parse("3:00 AM");
			Date time3pm = df.parse("3:00 PM");
			if (timevalue.after(time3am) && timevalue.before(time3pm)) {
				bRet = true;
			}
		}
		catch (Exception e) {
			// Set default in case it errors
			e.printStackTrace();
			bRet = true;
		}
		return bRet;
	}
	
	
	// -----------------------
	// iconCond
	//   Takes an TWC icon conditions and returns which icon to use
	// -----------------------
	public static String iconCond(Integer _icon) {
		String _clip = "nl";
		
		// Unboxing throws NullPointerException on null. Values not listed, for example 44, give
		// "nl".
		switch (_icon) {
			// -------- Thunder --------
		case 0:
		case 3:
		case 4:
		case 17:
		case 35:
		case 37:
		case 38:
		case 47:

			_clip = "thdr";

			break;

			// -------- Rain --------
		case 9:
		case 11:
		case 12:
		case 5:
		case 6:
		case 39:
		case 40:
		case 45:
		case 1:
		case 2:
			_clip = "rain";

			break;

			// --------- Ice ---------
		case 7:
		case 8:
		case 10:
		case 18:
			_clip = "ice";

			break;

			// --------- Snow ---------
		case 13:
		case 14:
		case 15:
		case 16:
		case 41:
		case 42:
		case 43:
		case 46:
			_clip = "snow";

			break;

			// --------- Clear ---------
		case 31:
		case 33:
			_clip = "clr";

			break;

			// --------- Cloud ---------
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			_clip = "cld";

			break;

			// --------- Sun ---------
		case 32:
		case 34:
		case 36:
			_clip = "sun";

			break;
		default:
			_clip = "nl";

			break;
		}

		return _clip;

	}

}
