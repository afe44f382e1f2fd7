/*
 * Holds a place's coming days as three parallel arrays of highs, lows and icons, filled from the
 * daily forecast alone. Index i of each array is the same day. load replaces all three together,
 * and before any load they are empty, not null. The base class's id and loaded flag are parcelled
 * first, then the arrays, in a fixed order that CREATOR mirrors.
 */
package com.solveren.Weather.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.fields.WxIconItem;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.dal.locations.TwcLocation;

import java.util.EnumSet;
import java.util.Set;

/**
 * The coming days of a place: high and low in °F and the day's icon.
 */
public class twcForecast extends twcBaseWeatherData implements Parcelable {

	private int[] highs = new int[0];
	private int[] lows = new int[0];
	private int[] icons = new int[0];

	@Override
	protected Set<WeatherType> getWeatherTypes() {
		return EnumSet.of(WeatherType.DailyForecast);
	}

	@Override
	protected void load(TwcLocation location, ComboWeatherResponse response) {
		final DailyForecast forecast = (DailyForecast) response.getResponse(WeatherType.DailyForecast);
		// Each load sizes all three arrays to the forecast's day count, so they stay equal in
		// length.
		highs = new int[forecast.size()];
		lows = new int[forecast.size()];
		icons = new int[forecast.size()];
		for (int i = 0; i < forecast.size(); i++) {
			highs[i] = forecast.get(i).getMaxTemp().get(0);
			lows[i] = forecast.get(i).getMinTemp().get(0);
			// The icon comes from the period that getCorrectPeriod returns, and is NA when that
			// period has none.
			icons[i] = forecast.get(i).getCorrectPeriod().getIcon().get(WxIconItem.NA);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mLocId);
		out.writeInt(mLoaded ? 1 : 0);
		out.writeIntArray(highs);
		out.writeIntArray(lows);
		out.writeIntArray(icons);
	}

	public static final Parcelable.Creator<twcForecast> CREATOR = new Parcelable.Creator<twcForecast>() {
		@Override
		public twcForecast createFromParcel(Parcel in) {
			final twcForecast fc = new twcForecast();
			fc.mLocId = in.readString();
			fc.mLoaded = in.readInt() == 1;
			// createIntArray reads the length that writeIntArray wrote, so each array keeps its
			// size; the order must match writeToParcel.
			fc.highs = in.createIntArray();
			fc.lows = in.createIntArray();
			fc.icons = in.createIntArray();
			return fc;
		}

		@Override
		public twcForecast[] newArray(int size) {
			return new twcForecast[size];
		}
	};
}
