/*
 * Maps a weather icon code from 0 to 47 to display attributes, all computed once in the
 * constructor. These are an ad keyword, a drawable id looked up by the name "wxicon_<code>",
 * colours, and day, night and dry flags. Most colours choose between a dry and a wet resource
 * according to membership in the fixed code sets. Every colour and drawable lookup goes through
 * the application root context.
 */
package com.weather.Weather.fields;

import android.content.Context;

import com.solveren.Weather.R;
import com.google.common.collect.ImmutableSet;
import com.weather.Weather.util.FlagshipApplication;

import javax.annotation.Nonnull;

public class WxIconItem {
	
	public static final String AD_STRING_CLEAR = "clr";
	public static final int NA = 44;
	
	/**
	 * Membership in this set decides the day colour, the now-circle colour, the background colour
	 * and isDry.
	 */
	private static final ImmutableSet<Integer> DRY_ICONS = ImmutableSet.of(
		0,
		13,
		26,
		28,
		30,
		32,
		34
	);
	
	/**
	 * Used only for nightColor; it overlaps DRY_ICONS at 26 alone.
	 */
	private static final ImmutableSet<Integer> NIGHT_DRY_ICONS = ImmutableSet.of(
		26,
		27,
		29,
		31,
		33,
		19,
		20,
		21,
		22,
		23,
		24
	);

	private static final ImmutableSet<Integer> DEFINITELY_DAY_ICONS = ImmutableSet.of(26, 28, 30, 32,
			34, 37, 38,
			39, 41 ) ;

	/**
	 * A code in neither this set nor DEFINITELY_DAY_ICONS reports false for both flags.
	 */
	private static final ImmutableSet<Integer> DEFINITELY_NIGHT_ICONS = ImmutableSet.of( 27, 29,
			31, 33, 45, 46,
			47);

	/**
	 * Built during class initialization, so the first use of this class already resolves resources
	 * through the root context.
	 */
	public static final WxIconItem NA_ICON = new WxIconItem(NA);
	
	@Nonnull private final String adString;
	private final int resourceId;
	private final int color;
	private final int nowCircleColor;
	private final int nightColor;
	private final int backgroundColor;
	private final boolean isDry;
	private final boolean isDefinitlyDay;
	private final boolean isDefinitlyNight;
	private final int dryDayColor;
	private final int dryNightColor;

	public WxIconItem(Integer iconNumber) {
		// The Integer is unboxed for valid(int), so a null code throws NullPointerException before
		// the range check runs.
		if (!this.valid(iconNumber)) {
			throw new IllegalArgumentException("Illegal value of wxIcon:" + iconNumber);
		} else {
			
			this.adString = this.calculateAdString(iconNumber);
			this.resourceId = this.calculateResourceId(iconNumber);
			this.color = this.calculateColor(iconNumber);
			this.dryDayColor = this.calculateDryDayColor(iconNumber);
			this.nowCircleColor = this.calculateNowCircleColor(iconNumber);
			this.nightColor = this.calculateNightColor(iconNumber);
			this.dryNightColor = this.calculateDryNightColor(iconNumber);
			this.backgroundColor = this.calculateBackgroundColor(iconNumber);
			this.isDry = DRY_ICONS.contains(iconNumber);
			this.isDefinitlyDay = DEFINITELY_DAY_ICONS.contains( iconNumber ) ;
			this.isDefinitlyNight = DEFINITELY_NIGHT_ICONS.contains( iconNumber ) ;
		}
	}

	@Nonnull
	public String getAdString() {
		return this.adString;
	}

	public int getResourceId() {
		return this.resourceId;
	}

	public int getColor() {
		return this.color;
	}

	public int getDryDayColor() {
		return this.dryDayColor;
	}

	public int getNowCircleColor() {
		return nowCircleColor;
	}

	public int getNightColor() {
		return this.nightColor;
	}

	public int getDryNightColor() {
		return this.dryNightColor;
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	public boolean isDry() {
		return this.isDry;
	}

	public boolean isDefinitelyDay() {
		return this.isDefinitlyDay;
	}

	public boolean isDefinitelyNight() {
		return this.isDefinitlyNight;
	}
	
	private boolean valid(int i) {
		return i >= 0 && i < 48;
	}

	@Nonnull
	private String calculateAdString(int i) {
		String ret;
		// Codes with no case, such as 23, 24, 25 and 44, fall to "nl"; AD_STRING_CLEAR matches the
		// value returned for 31 and 33.
		switch(i) {
		case 0:
		case 3:
		case 4:
		case 17:
		case 35:
		case 37:
		case 38:
		case 47:
			ret = "thdr";
			break;
		case 1:
		case 2:
		case 5:
		case 6:
		case 9:
		case 11:
		case 12:
		case 39:
		case 40:
		case 45:
			ret = "rain";
			break;
		case 7:
		case 8:
		case 10:
		case 18:
			ret = "ice";
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 41:
		case 42:
		case 43:
		case 46:
			ret = "snow";
			break;
		case 19:
		case 20:
		case 21:
		case 22:
			ret = "fog";
			break;
		case 26:
			ret = "cld";
			break;
		case 27:
		case 28:
		case 29:
		case 30:
			ret = "pcld";
			break;
		case 31:
		case 33:
			ret = "clr";
			break;
		case 32:
		case 34:
		case 36:
			ret = "sun";
			break;
		default:
			ret = "nl";
		}

		return ret;
	}

	private int calculateResourceId(int i) {
		// Code 32 looks up the drawable "wxicon_32"; getIdentifier returns 0 when no drawable has
		// that name.
		String name = "wxicon_" + i;
		Context context = FlagshipApplication.getRootContext();
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private int calculateColor(int i) {
		// Code 32 is in DRY_ICONS and gets the dry day colour, while 12 gets the wet one.
		int colorId = DRY_ICONS.contains(i) ? com.solveren.Weather.R.color.forecast_rect_color_dry_day : com.solveren.Weather.R.color.forecast_rect_color_wet_day;
		return FlagshipApplication.getRootContext().getResources().getColor(colorId);
	}

	private int calculateDryDayColor(int i) {
		// Same value for every code, unlike calculateColor.
		int colorId = com.solveren.Weather.R.color.forecast_rect_color_dry_day;
		return FlagshipApplication.getRootContext().getResources().getColor(colorId);
	}

	private int calculateNowCircleColor(int i) {
		// Uses the same dry/wet split as calculateColor.
		int colorId = DRY_ICONS.contains(i) ? R.color.now_circle_dry_color : R.color.now_circle_wet_color;
		return FlagshipApplication.getRootContext().getResources().getColor(colorId);
	}

	private int calculateNightColor(int i) {
		// Code 27 is in NIGHT_DRY_ICONS but not in DRY_ICONS, so it gets the dry night colour and
		// the wet day colour.
		int colorId = NIGHT_DRY_ICONS.contains(i) ? com.solveren.Weather.R.color.forecast_rect_color_dry_night : com.solveren.Weather.R.color.forecast_rect_color_wet_night;
		return FlagshipApplication.getRootContext().getResources().getColor(colorId);
	}

	private int calculateDryNightColor(int i) {
		// Same value for every code.
		int colorId = com.solveren.Weather.R.color.forecast_rect_color_dry_night;
		return FlagshipApplication.getRootContext().getResources().getColor(colorId);
	}

	private int calculateBackgroundColor(int i) {
		int colorId = DRY_ICONS.contains(i) ? com.solveren.Weather.R.color.forecast_rect_color_dry_background : com.solveren.Weather.R.color.forecast_rect_color_wet_background;
		return FlagshipApplication.getRootContext().getResources().getColor(colorId);
	}

}
