/*
 * Supplies rows for a daily forecast list. dataUpdated stores the current conditions and the daily
 * forecast from a combined response and triggers a redraw. getView reuses row views through a
 * ViewHolder_TenDay tag and fills them only when both data sets are present. Each row shows a day
 * label, the date, high/low, an icon, a phrase, precipitation and optional snow accumulation. It
 * also shows a date circle whose background changes when the day's weather code is in a fixed set.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.google.common.base.Strings;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.UIUtil;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;

import java.util.Locale;

public final class ForecastListAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private DailyForecast dailyForecastResult;
	private CurrentConditions currentConditionsResult;
	private Context context;

	/**
	 * Compared by exact string match against each day's weather code.
	 */
	private static final String[] SEVERE_WEATHER_CODES = { "300", "310", "1002", "1012", "4200", "4210", "4300", "5500", "5509", "5600", "5610" };

	public ForecastListAdapter (Context context)
	{
		super();
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// Before data arrives, ten rows are reported; getView returns them with the inflated
		// layout's defaults.
		return dailyForecastResult == null ? 10 : dailyForecastResult.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Linear scan; a null code matches nothing, since equals(null) is false.
	 */
	private static boolean isSevereWeather(String code) {
		boolean result = false;
		for (String s : SEVERE_WEATHER_CODES) {
			if (s.equals(code)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static final class ViewHolder_TenDay {

		private final TextView txtDayName;
		private final TextView txtDate;
		private final TextView txtHiLow;
		private final ImageView weatherDescIcon;
		private final TextView txtWeatherCondition;
		private final TextView txtPrecipitation;
		private final TextView txtSnowAccumulation;
		private final ImageView snowAccumulationIcon;
		private final RelativeLayout dateCircle;

		/**
		 * Views absent from the inflated layout leave their fields null, and setData checks those
		 * fields before use.
		 */
		ViewHolder_TenDay(View view) {
			txtDayName = (TextView) view.findViewById(R.id.txt_day_name);
			txtDate = (TextView) view.findViewById(R.id.txt_day_number);
			txtHiLow = (TextView) view.findViewById(R.id.txt_hi_low);
			weatherDescIcon = (ImageView) view.findViewById(R.id.weather_desc_background_circle_rect);
			txtWeatherCondition = (TextView) view.findViewById(R.id.txt_weather_condition);
			txtPrecipitation = (TextView) view.findViewById(R.id.txt_precipitation);
			txtSnowAccumulation = (TextView) view.findViewById(R.id.txt_snow_accumulation);
			snowAccumulationIcon = (ImageView) view.findViewById(R.id.iv_snow_accumulation);
			final View dateCircleView = view.findViewById(R.id.forecast_date_layout);
			if (dateCircleView != null) {
				dateCircle = (RelativeLayout) dateCircleView;
			} else {
				dateCircle = null;
			}
		}

		public void setData(int position, final DailyForecast dailyForecast, final CurrentConditions currentConditions, Context context) {
			final DailyForecast.Field dailyForecastField = dailyForecast.get(position);

			final DataConverter.UnitType unit = DataConverter.getCurrentUnitType(FlagshipApplication.getRootContext());
			boolean isToday = false;
			// DateUtils.isToday compares against the current day in the device's default time
			// zone.
			if (DateUtils.isToday(dailyForecastField.getDate().getMillis())){
				isToday = true;
			}
			
			// On the first of a month the label shows the month name instead of the weekday.
			if (dailyForecastField.getDate().getDayOfMonth().equalsIgnoreCase("01")){
				txtDayName.setText(dailyForecastField.getDate().getMonth().toUpperCase(Locale.getDefault()));
			}
			else{
				// For the first row, a missing day period shows the tonight text and a present one
				// on today's date shows the today text; every other row shows the weekday.
				if (dailyForecastField.getDayPeriod() == null && position == 0){
					txtDayName.setText(R.string.tonight);
				}
				else if (isToday && dailyForecastField.getDayPeriod() != null && 
						position == 0){
					txtDayName.setText(R.string.today);
				}
				else{
					txtDayName.setText(dailyForecastField.getDate().getDayOfWeek().toUpperCase(Locale.getDefault()));
				}
			}
			txtDate.setText(dailyForecastField.getDate().getDayOfMonth());
			txtHiLow.setText(dailyForecastField.getHiLo(unit));

			int iconId = dailyForecastField.getCorrectPeriod().getIcon().getFormatted(44).getResourceId();
			weatherDescIcon.setImageResource(iconId);

			if (txtWeatherCondition != null) {       
				txtWeatherCondition.setText(dailyForecastField.getCorrectPeriod().getPhrase().getFormattedAsString(""));
			}

			if (txtPrecipitation != null) {
				txtPrecipitation.setText(dailyForecastField.getCorrectPeriod().getPop().getFormattedAsString(""));
			}

			// In landscape on a tablet, the first row gets a smaller icon and no margins around
			// the high/low text.
			if (FlagshipApplication.getRootContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					&& UIUtil.isTablet(FlagshipApplication.getRootContext()) && position == 0){
				ViewGroup.LayoutParams params = weatherDescIcon.getLayoutParams();
				params.height = (int)(weatherDescIcon.getResources().getDimension(R.dimen.forecast_small_icon_size));
				params.width = (int)(weatherDescIcon.getResources().getDimension(R.dimen.forecast_small_icon_size));
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)txtHiLow.getLayoutParams();
				layoutParams.setMargins(0,0,0,0);
			}

			txtHiLow.setText(dailyForecastField.getHiLo(unit));

			// Both snow views must exist. A null or empty phrase hides both; otherwise both are
			// made visible again, because a recycled row may have hidden them.
			if (txtSnowAccumulation != null && snowAccumulationIcon != null) {
				String snowPhrase = dailyForecastField.getSnowPhraseTerse(unit);
				if (Strings.isNullOrEmpty(snowPhrase)) {
					txtSnowAccumulation.setVisibility(View.GONE);
					snowAccumulationIcon.setVisibility(View.GONE);
				} else {
					txtSnowAccumulation.setVisibility(View.VISIBLE);
					snowAccumulationIcon.setVisibility(View.VISIBLE);
					txtSnowAccumulation.setText(snowPhrase);
				}
			}

			if (dateCircle != null) {

				final Drawable forecastCircle;
				// Days whose code is in the severe list get a separate circle drawable.
				if (isSevereWeather(dailyForecastField.getWeatherCode())) {
					forecastCircle = context.getResources().getDrawable(R.drawable.forecast_circle_with_corner_severe);
				} else {
					forecastCircle = context.getResources().getDrawable(R.drawable.forecast_circle_with_corner);
				}
				dateCircle.setBackgroundDrawable(forecastCircle);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder_TenDay holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.forecast_list_adapter, null);
			holder = new ViewHolder_TenDay(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder_TenDay) convertView.getTag();
		}
		// Without both data sets, the row keeps its inflated or recycled contents.
		if (dailyForecastResult != null && currentConditionsResult != null) {
			holder.setData(position, dailyForecastResult, currentConditionsResult, context);			
		}
		return convertView;
	}

	/**
	 * Only current conditions and the daily forecast are read from the response.
	 */
	public void dataUpdated(ComboWeatherResponse response)
	{
		currentConditionsResult = (CurrentConditions) response.getResponse(WeatherType.CurrentConditions);
		dailyForecastResult = (DailyForecast) response.getResponse(WeatherType.DailyForecast);
		notifyDataSetChanged();
	}

}
