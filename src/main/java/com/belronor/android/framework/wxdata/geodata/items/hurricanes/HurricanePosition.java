/*
 * Describes one point on a storm's path: its motion, winds, pressure, time strings, whether it is
 * the current point, and a Type that picks the title string resource for a map callout.
 * Type.getTypeFromString maps raw storm-type text to a Type by exact, case-sensitive matching.
 * Fields go into a Parcel in a fixed order, and the private constructor reads them back in that
 * order, with the Type carried by its constant name.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.weather.R;

public class HurricanePosition extends AbstractIdentifiedHurricaneObject {

	/**
	 * Each constant holds a string resource id for its title, and UNKNOWN reuses the hurricane
	 * title, so an unrecognised type still maps to a title.
	 */
	public enum Type {
		CYCLONE(R.string.geo_callout_hurricane_cyclone_title),
		HURRICANE(R.string.geo_callout_hurricane_hurricane_title),
		TROPICAL_STORM(R.string.geo_callout_hurricane_tropical_strom_title),
		TROPICAL_DEPRESSION(R.string.geo_callout_hurricane_tropical_depression_title),
		TYPHOON(R.string.geo_callout_hurricane_typhoon_title),
		UNKNOWN(R.string.geo_callout_hurricane_hurricane_title);
		
		public static final String TYPE_CYCLONE = "Cyclone";
		public static final String TYPE_TYPHOON = "Typhoon";
		public static final String TYPE_HURRICANE = "Hurricane";
		public static final String TYPE_TROPICAL_STORM = "Tropical Storm";
		public static final String TYPE_TROPICAL_DEPRESSION = "Tropical Depression";
		
		public int titleResId;
		
		private Type(int titleResId){
			this.titleResId = titleResId;
		}
		/**
		 * Tests for tropical storm first, then tropical depression, then the hurricane family.
		 * Only exact matches count, so "tropical storm" in lower case or a null input gives
		 * UNKNOWN. "Typhoon" and "Cyclone" map to HURRICANE, and this method never returns the
		 * CYCLONE or TYPHOON constants.
		 */
		public static Type getTypeFromString(String stormType){
			return isTropicalStorm(stormType)?TROPICAL_STORM 
					: isTropicalDepression(stormType) ? TROPICAL_DEPRESSION 
					: isHurricane(stormType)? HURRICANE 
					: UNKNOWN;

		}
		private static boolean isHurricane(String stormType){
			// equals is called on the constant, so a null stormType gives false instead of
			// throwing.
			return TYPE_HURRICANE.equals(stormType)
					|| TYPE_TYPHOON.equals(stormType)
					|| TYPE_CYCLONE.equals(stormType);  
		}
		private static boolean isTropicalStorm(String stormType){
			return TYPE_TROPICAL_STORM.equals(stormType);
		}
		private static boolean isTropicalDepression(String stormType){
			return TYPE_TROPICAL_DEPRESSION.equals(stormType);
		}

	}
	
	public static final String TYPE_CURRENT = "CURRENT";

	/**
	 * Starts as UNKNOWN, so writeToParcel has a name to write even if setType is never called.
	 */
	private Type type = Type.UNKNOWN;
	private String direction;
	private int speed;
	private int maxWinds;
	private int gusts;
	private int pressure;
	private String validTime;
	/**
	 * The raw type text is kept apart from type, and neither setter updates the other field.
	 */
	private String stormType;
	private String strength;
	private String forecastTime;
	private String nodeType;
	private boolean isCurrent;

	public HurricanePosition() {
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getMaxWinds() {
		return maxWinds;
	}

	public void setMaxWinds(int maxWinds) {
		this.maxWinds = maxWinds;
	}

	public int getGusts() {
		return gusts;
	}

	public void setGusts(int gusts) {
		this.gusts = gusts;
	}

	public int getPressure() {
		return pressure;
	}

	public void setPressure(int pressure) {
		this.pressure = pressure;
	}

	public String getValidTime() {
		return validTime;
	}

	public void setValidTime(String validTime) {
		this.validTime = validTime;
	}

	public String getStormType() {
		return stormType;
	}

	public void setStormType(String stormType) {
		this.stormType = stormType;
	}

	public String getStrength() {
		return strength;
	}

	public void setStrength(String strength) {
		this.strength = strength;
	}

	public String getForecastTime() {
		return forecastTime;
	}

	public void setForecastTime(String forecastTime) {
		this.forecastTime = forecastTime;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public boolean isCurrent() {
		return isCurrent;
	}

	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/*******************************************************************************************
	 * Parcelable implementation
	 *******************************************************************************************/

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeString(direction);
		out.writeInt(speed);
		out.writeInt(maxWinds);
		out.writeInt(gusts);
		out.writeInt(pressure);
		out.writeString(validTime);
		out.writeString(stormType);
		out.writeString(strength);
		out.writeString(forecastTime);
		out.writeString(nodeType);
		// The boolean is sent as an int, 1 for true and 0 for false, and the reader treats only 1
		// as true.
		out.writeInt(isCurrent ? 1 : 0);
		// The enum does not override toString, so this writes the constant name, for example
		// "TROPICAL_STORM", which valueOf turns back into the same constant on read.
		out.writeString(type.toString());
	}

	public static final Parcelable.Creator<HurricanePosition> CREATOR = new Parcelable.Creator<HurricanePosition>() {
		public HurricanePosition createFromParcel(Parcel in) {
			return new HurricanePosition(in);
		}

		public HurricanePosition[] newArray(int size) {
			return new HurricanePosition[size];
		}
	};

	private HurricanePosition(Parcel in) {
		super(in);
		direction = in.readString();
		speed = in.readInt();
		maxWinds = in.readInt();
		gusts = in.readInt();
		pressure = in.readInt();
		validTime = in.readString();
		stormType = in.readString();
		strength = in.readString();
		forecastTime = in.readString();
		nodeType = in.readString();
		isCurrent = 1 == in.readInt();
		type = Type.valueOf(in.readString());
	}

}
