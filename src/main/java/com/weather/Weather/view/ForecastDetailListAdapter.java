/*
 * Supplies list rows for an hourly forecast, one row per entry in the hourly response. dataUpdated
 * stores the five parts of a combined weather response and then calls initializeVariables. That
 * method walks the hourly timestamps against sunrise and sunset times to build a night flag for
 * each hour, the indices where each daytime period starts, and the day/night boundaries, and then
 * the list is told to redraw. getView recycles row views through ViewHolderHourlyLine and fills
 * them from the hourly data and the night flags. getDayPart, getFirstHours and getIsNight map an
 * hour index back to those computed boundaries.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.HourlyForecast;
import com.weather.Weather.weatherconnections.NarrativeForecast;
import com.weather.Weather.weatherconnections.SunriseSunset;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;

import java.util.Calendar;
import java.util.Vector;

public class ForecastDetailListAdapter extends BaseAdapter{

	private static final String TAG = "ForecastDetailListAdapter";
	/**
	 * Created from the constructor's context and reused for every row inflated in getView.
	 */
	private LayoutInflater inflater;
	
	/** Weather data from the latest response */ 
	private CurrentConditions currentConditionsResult;
	private DailyForecast dailyForecastResult;
	private NarrativeForecast narrativeForecastResult;
	private HourlyForecast hourlyForecastResult;
	private SunriseSunset sunriseSunsetResult;
	
	/**
	 * Cached by getCount; getView only fills rows whose position is below this value.
	 */
	private int hourlyForecastSize = 0;
	/**
	 * One flag per hourly entry, true when that hour falls after a sunset and before the next
	 * sunrise; null after initializeVariables fails.
	 */
	private boolean[] nightTimes;
	/**
	 * Index of the hourly entry that starts each daytime period; element 0 is always 0 and each
	 * later element is the first hour after a sunrise.
	 */
	private int[] firstHours;
	/**
	 * Ten slots: slot 0 holds 0 and slot 1 is set to the first hour after the first sunrise
	 * crossed; the other slots stay 0.
	 */
	private int[] itemPosition;
	/**
	 * Indices where the hours switch between day and night: it starts with 0, then gets one index
	 * at each sunrise and each sunset crossing.
	 */
	private int[] dayParting;
	/**
	 * True when the first hourly entry falls in the PM half of the day in the current location's
	 * time zone.
	 */
	private boolean beforeMidnight;
	/**
	 * Index into itemPosition, set by setInitialPosition and read by getConvertedInitialPosition.
	 */
	private int initialPosition=-1;


	public ForecastDetailListAdapter (Context context)
	{
		super();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Returns 0 until dataUpdated has supplied an hourly forecast.
		if (hourlyForecastResult != null){
			hourlyForecastSize = hourlyForecastResult.size();
			return hourlyForecastSize;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	/**
	 * Holds the child views of one hourly row, found once when the row is inflated, plus the
	 * position and day markers that setData last wrote.
	 */
	public static final class ViewHolderHourlyLine {
		private int position;
		private int day;
		private int endDay;

		private final ViewGroup viewGroupFrame;
		private final TextView txtFortyeightWeatherCondition;
		private final TextView txtFortyeightPrecipitation;
		private final TextView txtFortyeightWind;
		private final ImageView weatherFortyeightDescIcon;
		private final TextView txtFortyeightHourTimeFrame;
		private final TextView hourly_temperature;
		private final TextView hourly_wind_direction;

		ViewHolderHourlyLine(View view) {
			viewGroupFrame = (ViewGroup) view.findViewById(R.id.fortyeight_forecast_detailed_frame);
			txtFortyeightWeatherCondition = (TextView) view.findViewById(R.id.txt_fortyeight_detail_weather_condition);
			txtFortyeightPrecipitation = (TextView) view.findViewById(R.id.txt_fortyeight_detail_precipitation);
			txtFortyeightWind = (TextView) view.findViewById(R.id.txt_fortyeight_wind);
			weatherFortyeightDescIcon = (ImageView) view.findViewById(R.id.fortyeight_weather_detail_desc_background_circle_rect);
			txtFortyeightHourTimeFrame = (TextView) view.findViewById(R.id.txt_fortyeight_detail_hour_frame);
			hourly_temperature = (TextView) view.findViewById(R.id.hourly_temperature);
			hourly_wind_direction = (TextView) view.findViewById(R.id.hourly_wind_direction);

		}
		
		public int getPosition(){
			return position;
		}
		
		public int getDay(){
			return day;
		}
		
		public int getEndDay(){
			return endDay;
		}
		
		public void setData(ForecastDetailListAdapter list, boolean beforeMidnight, int position, 
				int day, int endDay, boolean[] nightTimes, DailyForecast dailyForecast, CurrentConditions currentConditions,
				NarrativeForecast narrativeForecast, HourlyForecast hourlyForecast, SunriseSunset sunriseSunset){ 

			this.position = position;
			this.day = day;
			this.endDay = endDay;
			
			// Needs nightTimes to cover position; getView calls this only when firstHours is set,
			// and initializeVariables assigns it together with nightTimes.
			boolean isNight = nightTimes[position];
			final DataConverter.UnitType unit = DataConverter.getCurrentUnitType(FlagshipApplication.getRootContext());

			int iconId = hourlyForecast.getIcon(position).getFormatted(44).getResourceId();
			
			String weatherCondition = hourlyForecast.getWxDesc(position).getFormattedAsString("");
			
			if (weatherCondition != null)
			{
				txtFortyeightWeatherCondition.setText(hourlyForecast.getWxDesc(position).getFormattedAsString(""));
			}

			// A value of zero at index 0 of the formatted wind speed shows the calm-wind text
			// instead of direction and speed.
			if (hourlyForecast.getWindSpeedFormatted(position).get(0) != 0) {
				txtFortyeightWind
				.setText(Html.fromHtml(hourlyForecast.getWindDirText(position).getFormattedAsString("") + "<br>" + hourlyForecast.getWindSpeedFormatted(position).getFormattedAsString(unit,"")));

			} else {
				txtFortyeightWind.setText(" " + FlagshipApplication.getRootContext().getResources().getString(R.string.calm_wind));
			}

			txtFortyeightPrecipitation.setText(hourlyForecast.getPop(position).getFormattedAsString(""));
			weatherFortyeightDescIcon.setImageResource(iconId);		
			txtFortyeightHourTimeFrame.setText(Html.fromHtml(hourlyForecast.getDate(position).getHourOnly()));
			
			// The row background tells day hours from night hours, using the flag from
			// initializeVariables.
			if(isNight){
				int color = FlagshipApplication.getRootContext().getResources().getColor(R.color.hourly_night);
				viewGroupFrame.setBackgroundColor(color);
			}else{
				int color = FlagshipApplication.getRootContext().getResources().getColor(R.color.hourly_day);
				viewGroupFrame.setBackgroundColor(color);
			}
			
			// The separate direction view may be absent, hence the null check; calm hours clear it
			// so that a recycled row does not keep an old direction.
			if (hourlyForecast.getPop(position) != null && hourly_wind_direction !=null){
				if (hourlyForecast.getWindSpeedFormatted(position).get(0) == 0){
					hourly_wind_direction.setText("");
				}
				else
				{
					hourly_wind_direction.setText(hourlyForecast.getWindDirText(position).getFormattedAsString(""));
				}
			}

			// Skipped when the row has no temperature view.
			if (hourly_temperature != null){
				hourly_temperature.setText(hourlyForecast.getTemp(position).getFormattedAsString(unit, ""));			
			}

		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
//		Creates view holder for each hourly forecast item and populates each of the subviews in the
//		holder with data
		if (position < hourlyForecastSize){
			final ViewHolderHourlyLine holderHourlyLine;
			// Only a new row is inflated and tagged with a holder; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.forecast_detail_hourly_item, null);
				holderHourlyLine = new ViewHolderHourlyLine(convertView);
	
				convertView.setTag(holderHourlyLine);
			} else {
				holderHourlyLine = (ViewHolderHourlyLine) convertView.getTag();
			}

			// -1 means this hour neither starts a day period nor ends the previous one.
			int day = -1;
			int endDay = -1;
			
			// When initializeVariables has failed, firstHours is null and the row is left
			// unfilled.
			if (firstHours != null){
				// Example: with firstHours {0, 7, 31}, position 7 gives day 1, position 6 matches
				// firstHours[1] == 7 so endDay is 0, and position 30 gives endDay 1.
				for (int i=0; i<firstHours.length; i++){
					//If the hour is the first hour of the day
					if (firstHours[i] == position){
						day = i;
					}
					//If the hour is the last hour of the (previous) day
					if (firstHours[i] == position + 1){
						endDay = i - 1;
					}
				}
				holderHourlyLine.setData(this, beforeMidnight, position, day, endDay,
						nightTimes, dailyForecastResult, currentConditionsResult,
						narrativeForecastResult, hourlyForecastResult, sunriseSunsetResult);
			}

		}
		
		return convertView;
	}
	
	/**
	 * Replaces all five data sets, recomputes the day/night arrays and only then asks for a
	 * redraw, because getView reads those arrays.
	 */
	public void dataUpdated(ComboWeatherResponse response)
	{
		//Retrieves the weather data from the ComboWeatherResponse
		currentConditionsResult = (CurrentConditions) response.getResponse(WeatherType.CurrentConditions);
		dailyForecastResult = (DailyForecast) response.getResponse(WeatherType.DailyForecast);
		narrativeForecastResult = (NarrativeForecast) response.getResponse(WeatherType.NarrativeForecast);
		hourlyForecastResult = (HourlyForecast) response.getResponse(WeatherType.HourlyForecast);
		sunriseSunsetResult = (SunriseSunset) response.getResponse(WeatherType.SunriseSunset);
		
		initializeVariables();
		
		notifyDataSetChanged();
	}
	
	/**
	 * The starting state comes from the first narrative period: PM means night. Each hour is then
	 * compared with the pending sunrise or sunset.
	 */
	public void initializeVariables(){
		// Any failure here, such as a missing response, is logged and the day and night arrays
		// are cleared.
		try{
			Vector<Boolean> tempNight = new Vector<Boolean>();
			Vector<Integer> tempFirstHours = new Vector<Integer>();
			Vector<Integer> tempDayParting = new Vector<Integer>();
			// Index 0 always starts the first segment in both lists.
			tempFirstHours.add(0);
			tempDayParting.add(0);
			
			int currentDay = 0;
			long sunset = sunriseSunsetResult.getSunsetMs(currentDay);
			// The narrative date is in seconds; multiplying by the long 1000L gives milliseconds
			// without int overflow.
			long validDate = narrativeForecastResult.getDate(0) * 1000L;
			
			// Hours are read in the current saved location's time zone, not the device's.
			TwcLocation currentloc = SavedLocations.get().createSnapshot().getCurrentLocation();
			Calendar cal = Calendar.getInstance(currentloc.getTimeZone());
			cal.setTimeInMillis(validDate);
			//A narrative forecast valid in the afternoon starts with a night period
			boolean nightTime = (cal.get(Calendar.AM_PM) == Calendar.PM);
			long sunrise = 0;
			
			int itemPos = 0;
			itemPosition = new int[10];
			itemPosition[itemPos++] = 0;
	
			cal = Calendar.getInstance(currentloc.getTimeZone());
			cal.setTimeInMillis(hourlyForecastResult.getDate(0).getMillis());
			beforeMidnight = (cal.get(Calendar.AM_PM) == Calendar.PM);
			
			long firstDaySunRise = sunriseSunsetResult.getSunriseMs(0);
			long firstHourTime = hourlyForecastResult.getDate(0).getMillis();
			
			//if the first hour is already past the first sunrise during a night period,
			//the next sunrise to wait for is the following day's
			if (nightTime && firstHourTime > firstDaySunRise){
				sunrise = sunriseSunsetResult.getSunriseMs(1);
				currentDay++;
			}
			else{
				sunrise = sunriseSunsetResult.getSunriseMs(currentDay);
			}
			
			// Example: with sunset at 19:30 and hours 18:00, 19:00, 20:00 during the day, the
			// state flips at index 2, which is added to dayParting and flagged as night.
			for (int i = 0; i < hourlyForecastResult.size(); i++) {
				long time = hourlyForecastResult.getDate(i).getMillis();
				if (nightTime){
					if (time > sunrise){
						nightTime = false;
						sunset = sunriseSunsetResult.getSunsetMs(currentDay);
						tempFirstHours.add(i);
						tempDayParting.add(i);
						// Only the first sunrise crossing is stored, in itemPosition[1].
						if (itemPos == 1){
							itemPosition[itemPos++] = i;
						}
					}
				}
				else{
					if (time > sunset){
						tempDayParting.add(i);
						nightTime = true;
						// A sunset moves currentDay forward so that the next sunrise is read from
						// the following day's entry.
						currentDay++;					
						sunrise = sunriseSunsetResult.getSunriseMs(currentDay);
					}
				}
				// The flag is recorded after any flip, so the hour that crosses a boundary already
				// gets the new state.
				tempNight.add(nightTime);
			}
			
			dayParting = new int[tempDayParting.size()];
			for (int i = 0; i < tempDayParting.size(); i++) {
				dayParting[i] = tempDayParting.elementAt(i);
			}
			nightTimes = new boolean[tempNight.size()];
			for (int i = 0; i < tempNight.size(); i++){
				nightTimes[i] = tempNight.elementAt(i);
			}
			firstHours = new int[tempFirstHours.size()];
			for (int i = 0; i < tempFirstHours.size(); i++){
				firstHours[i] = tempFirstHours.elementAt(i);
			}
		}catch(Exception e)
		{
			// Clearing all three arrays makes getView leave rows unfilled and makes the lookup
			// methods return 0 or false; itemPosition and beforeMidnight keep whatever was set
			// before the failure.
			Log.i(TAG, "exception");
			dayParting = null;
			nightTimes = null;
			firstHours = null;
		}
	}
	
	public void setInitialPosition(int pos){
		initialPosition = pos;
	}
	
	/**
	 * Maps the stored position through itemPosition: 0 gives 0, and 1 gives the index of the first
	 * hour after sunrise.
	 */
	public int getConvertedInitialPosition(){
		return itemPosition[initialPosition];
	}
	

	/**
	 * Finds the dayParting segment that holds pos. Example: with {0, 5, 17, 29}, pos 3 gives 0,
	 * pos 17 gives 2 (the loop stops at 17 < 29), and pos 40 gives 3 through the final check.
	 */
	public int getDayPart(int pos){
		if (dayParting != null){
			int day = 0;
			for (int i = 1; i < dayParting.length; i++){
				if (pos < dayParting[i]){
					day = i - 1;
					break;
				}
			}
			if (pos >= dayParting[dayParting.length - 1]){
				day = dayParting.length - 1;
			}
			return day;
		}
		else{
			return 0;
		}
	}
	
	/**
	 * The same segment lookup over firstHours gives which daytime period an hour belongs to; it
	 * returns 0 when the array is missing.
	 */
	public int getFirstHours(int pos){
		if (firstHours != null){
			int day = 0;
			for (int i = 1; i < firstHours.length; i++){
				if (pos < firstHours[i]){
					day = i - 1;
					break;
				}
			}
			if (pos >= firstHours[firstHours.length - 1]){
				day = firstHours.length - 1;
			}
			return day;
		}
		else{
			return 0;
		}
	}
	
	/**
	 * A missing array or an index out of range reads as daytime.
	 */
	public boolean getIsNight(int position){
		return (nightTimes != null && position < nightTimes.length) 
				? nightTimes[position] : false;
	}
	
	/**
	 * Returns the adapter's own array, not a copy.
	 */
	public boolean[] getNightTimes(){
		return nightTimes;
	}

}
