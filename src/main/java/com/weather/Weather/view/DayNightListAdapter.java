/*
 * Supplies the rows of a list that shows a day and a night forecast for each of eight days, filled
 * from cached weather responses. dataUpdated copies five responses out of a ComboWeatherResponse
 * into fields and calls notifyDataSetChanged, after which the list asks getCount for a size and
 * getView for each row. getView inflates a row or reuses one, keeping a ViewHolderDayNight in the
 * view's tag, and passes the cached daily, current-conditions, narrative and sunrise/sunset data
 * to the holder's setData. setData fills the day half and the night half of the row from the same
 * daily forecast entry.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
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

import java.util.Locale;

public final class DayNightListAdapter extends BaseAdapter {

    //the current view context that will be using this adapter
    private Context context;
    private final static String TAG = "DayNightListAdapter";

    //the response cache that we'll be using to display info for this adapter
    private CurrentConditions currentConditionsResult;
    private DailyForecast dailyForecastResult;
    private NarrativeForecast narrativeForecastResult;
    private HourlyForecast hourlyForecastResult;
    private SunriseSunset sunriseSunsetResult;
    //the inflater that we'll use to create any views our list adapter requires
    private LayoutInflater inflater;

    /**
     *
     * @param context    the context for the current view that the adapter will be in
     */
    public DayNightListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
    	// The count is eight as soon as a daily forecast is cached and zero before. Because
    	// setData reads entry position + 2, the eight rows read daily entries 2 through 9, so the
    	// forecast must supply entries up to index 9.
    	int count = 0;
        if (dailyForecastResult == null) {
        	Log.e("Babu", "dailyForecastResult is null");
        } else {
        	count = 8;
        }
        
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rows are bound through the holder from the cached fields, so no item object is exposed
        // here.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its position, so ids are stable only while the count stays at eight.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.i(TAG, "ui- getView position=" + position);        
        ViewHolderDayNight holder;
        // A fresh row gets its holder built once and stored in the tag; a recycled row reuses the
        // holder found in its tag, so every row must come from this adapter's layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.forecast_detail_day_night_item, null);
            holder = new ViewHolderDayNight(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderDayNight) convertView.getTag();
        }

        // Both the daily forecast and the sunrise/sunset data are needed to bind a row. If either
        // is missing, a recycled row keeps whatever it showed for its previous position, and a new
        // row keeps the layout's defaults.
        if ((dailyForecastResult != null) && (sunriseSunsetResult != null)) {
        		holder.setData(position, dailyForecastResult, currentConditionsResult, narrativeForecastResult, sunriseSunsetResult);
        }

        return convertView;
    }

    /**
     *
     * @param coboResponse  The response cache itself
     */
    public void dataUpdated(ComboWeatherResponse coboResponse) {
        
        // Each response is cast to the class that matches its WeatherType key, so the combo
        // response must store the matching type under each key.
        currentConditionsResult = (CurrentConditions) coboResponse.getResponse(WeatherType.CurrentConditions);
        dailyForecastResult = (DailyForecast) coboResponse.getResponse(WeatherType.DailyForecast);
        narrativeForecastResult = (NarrativeForecast) coboResponse.getResponse(WeatherType.NarrativeForecast);
        hourlyForecastResult = (HourlyForecast) coboResponse.getResponse(WeatherType.HourlyForecast);
        sunriseSunsetResult = (SunriseSunset) coboResponse.getResponse(WeatherType.SunriseSunset);
        
        // This makes the list ask getCount again and rebind its visible rows through getView with
        // the new fields.
        notifyDataSetChanged();
    }

    /**
     * View holder in Day/Night forecast detail row for usage by the adapter.
     */
    private final static class ViewHolderDayNight {
    	// Day layout items
    	private final Drawable rowBackground;				//row background
        private final TextView txtDayDate;                //date of week - e.g: MON
        private final TextView txtDate;                   //date of month  - e.g: 30
        private final TextView txtWeatherDetail;          //Weather Description
        private final TextView txtHiLow;                  //Hi/Low temperature; can be in Celsius or Fahrenheit
        private final TextView txtPrecipitation;          //Precipitation - rain percentage
        private final TextView txtWind;                   //Wind direction/speed (e.g: NNW 7mph)                    
        private final TextView txtSunRiseSet;             //Sunrise or Sunset
        private final ImageView weatherDescIcon;		  //background oval shape with weather icon 
        private final TextView txtWeatherCondition;		  //weather condition

        // Night layout items
        private final Drawable rowBackgroundNight;				//row background
        private final TextView txtHiLowNight;                  //Hi/Low temperature; can be in Celsius or Fahrenheit
        private final TextView txtPrecipitationNight;          //Precipitation - rain percentage
        private final TextView txtWindNight;                   //Wind direction/speed (e.g: NNW 7mph)
        private final TextView txtSunRiseSetNight;             //Sunrise or Sunset
        private final ImageView weatherDescIconNight;		   //background oval shape with weather icon 
        private final TextView txtWeatherConditionNight;       //weather condition

        /**
         * Every view is looked up once per row. Both row layouts must exist in the inflated item,
         * because getBackground is called on them with no null check.
         */
        ViewHolderDayNight(View view) {
        	ViewGroup rowLayout = (ViewGroup) view.findViewById(R.id.forecast_detail_row_layout);
        	rowBackground = rowLayout.getBackground();
        	
        	txtDayDate = (TextView) view.findViewById(R.id.txt_day_date);
            txtDate = (TextView) view.findViewById(R.id.txt_date);
            txtWeatherDetail = (TextView) view.findViewById(R.id.txt_weather_detail);
            weatherDescIcon = (ImageView) view.findViewById(R.id.weather_detail_desc_background_circle_rect);
            txtWeatherCondition = (TextView) view.findViewById(R.id.txt_detail_weather_condition);
            txtHiLow = (TextView) view.findViewById(R.id.txt_detail_hi_low);
            txtPrecipitation = (TextView) view.findViewById(R.id.txt_detail_precipitation);
            txtWind = (TextView) view.findViewById(R.id.txt_wind);
            txtSunRiseSet = (TextView) view.findViewById(R.id.txt_sun_rise_set);
            
            // Night Items
            ViewGroup rowLayoutNight = (ViewGroup) view.findViewById(R.id.forecast_detail_row_layout_night);
            rowBackgroundNight = rowLayoutNight.getBackground();
            
            weatherDescIconNight = (ImageView) view.findViewById(R.id.weather_detail_desc_background_circle_rect_night);
            txtWeatherConditionNight = (TextView) view.findViewById(R.id.txt_detail_weather_condition_night);
            txtHiLowNight = (TextView) view.findViewById(R.id.txt_detail_hi_low_night);
            txtPrecipitationNight = (TextView) view.findViewById(R.id.txt_detail_precipitation_night);
            txtWindNight = (TextView) view.findViewById(R.id.txt_wind_night);
            txtSunRiseSetNight = (TextView) view.findViewById(R.id.txt_sun_rise_set_night);
        }

        public void setData(int position, DailyForecast df, CurrentConditions cc, NarrativeForecast nf, SunriseSunset ss) {
        	
        	// The row position is shifted by two into the daily forecast. For example, position 0
        	// reads entry 2 and position 7 reads entry 9. The same index is used for the sunrise
        	// and sunset lookups below.
        	int periodIndex = 2 + position;
        	DailyForecast.Field dailyData = df.get(periodIndex);
            
        	DataConverter.UnitType unitType = DataConverter.getCurrentUnitType(txtHiLow.getContext());
        	
        	txtDate.setText(dailyData.getDate().getDayOfMonth());
        	// On the first day of a month, the label shows the month name in upper case instead of
        	// the weekday. A date of "01" gives the month, while "15" gives the weekday.
        	if (dailyData.getDate().getDayOfMonth().equalsIgnoreCase("01"))
        		txtDayDate.setText(dailyData.getDate().getMonth().toUpperCase(Locale.getDefault()));
        	else
        		txtDayDate.setText(dailyData.getDate().getDayOfWeek().toUpperCase(Locale.getDefault()));
        		
        	// The narrative phrase uses its own offset of position + 4, so position 0 reads phrase
        	// 4, independent of the daily index above.
        	txtWeatherDetail.setText(nf.getPhrase(position+4));
        	
        	// Only set the weather condition when there is one; long phrases get a smaller text size.
        	if (txtWeatherCondition != null && (dailyData.getDayPeriod() != null && dailyData.getDayPeriod().getPhrase() != null)) {
        		
        		// The condition phrase is compared against an integer threshold read from
        		// resources. Only a phrase strictly longer than that threshold gets the small text
        		// size, so a phrase whose length equals the threshold keeps the normal size.
        		// getDimension returns pixels, which is why the size is set in COMPLEX_UNIT_PX.
        		if (dailyData.getDayPeriod().getPhrase().getFormattedAsString("").length() > FlagshipApplication.getRootContext().getResources().getInteger(R.integer.hourly_forecast_condition_threshold)) {
        			txtWeatherCondition.setTextSize(TypedValue.COMPLEX_UNIT_PX, FlagshipApplication.getRootContext().getResources().getDimension(R.dimen.text_size_small));
        		} else {
                    txtWeatherCondition.setTextSize(TypedValue.COMPLEX_UNIT_PX, FlagshipApplication.getRootContext().getResources().getDimension(R.dimen.detail_forecast_text_size_description));
        		}
        		txtWeatherCondition.setText(dailyData.getDayPeriod().getPhrase().getFormattedAsString(""));
        		
        	}
        	
        	// The day half shows the maximum temperature and the night half shows the minimum,
        	// both formatted in the unit type read from the context.
        	txtHiLow.setText(dailyData.getMaxTemp().getFormattedAsString(unitType, ""));
        	txtPrecipitation.setText(dailyData.getDayPeriod().getPop().getFormattedAsString(""));
        	// Wind and sunrise strings are parsed as HTML before display, so markup in the
        	// formatted text is rendered rather than shown literally.
        	txtWind.setText(Html.fromHtml(dailyData.getDayPeriod().getWind().getFormattedAsString(unitType, "")));
        	txtSunRiseSet.setText(Html.fromHtml(ss.getSunriseFormatted(periodIndex)));
            
            // The formatted icon supplies both the drawable shown here and the day colour used for
            // the row background further down.
            int wxIconDrawableId = dailyData.getDayPeriod().getIcon().getFormatted(44).getResourceId();
            weatherDescIcon.setImageResource(wxIconDrawableId);
            
            //Night items
            if (txtWeatherConditionNight!= null && (dailyData.getNightPeriod() != null && dailyData.getNightPeriod().getPhrase() != null)) {
            	if (dailyData.getNightPeriod().getPhrase().getFormattedAsString("").length() > FlagshipApplication.getRootContext().getResources().getInteger(R.integer.hourly_forecast_condition_threshold)) {
        			txtWeatherConditionNight.setTextSize(TypedValue.COMPLEX_UNIT_PX, FlagshipApplication.getRootContext().getResources().getDimension(R.dimen.text_size_small));
        		} else {
        			txtWeatherConditionNight.setTextSize(TypedValue.COMPLEX_UNIT_PX, FlagshipApplication.getRootContext().getResources().getDimension(R.dimen.detail_forecast_text_size_description));
        		}
            	
            	txtWeatherConditionNight.setText(dailyData.getNightPeriod().getPhrase().getFormattedAsString(""));
            }
            
            // The night half mirrors the day half but reads getNightPeriod and getMinTemp, and
            // shows the sunset time for the same period index.
            txtHiLowNight.setText(dailyData.getMinTemp().getFormattedAsString(unitType, ""));
        	txtPrecipitationNight.setText(dailyData.getNightPeriod().getPop().getFormattedAsString(""));
        	txtWindNight.setText(Html.fromHtml(dailyData.getNightPeriod().getWind().getFormattedAsString(unitType, "")));
        	txtSunRiseSetNight.setText(Html.fromHtml(ss.getSunsetFormatted(periodIndex)));
            
            int wxIconNightDrawableId = dailyData.getNightPeriod().getIcon().getFormatted(44).getResourceId();
            weatherDescIconNight.setImageResource(wxIconNightDrawableId);
            
            // The background is tinted only when it is a GradientDrawable; any other background
            // keeps its own colour. mutate is called before setColor so that the tint does not
            // spread to other rows whose backgrounds share the same drawable state.
            if (rowBackground instanceof GradientDrawable) {
            	GradientDrawable gd = (GradientDrawable) rowBackground.mutate();
            	int color = df.get(periodIndex).getDayPeriod().getIcon().getFormatted(44).getDryDayColor();
            	gd.setColor(color);
            }
            
            if (rowBackgroundNight instanceof GradientDrawable) {
            	GradientDrawable gd = (GradientDrawable) rowBackgroundNight.mutate();
            	// The night background uses the night period's icon and its dry night colour, so
            	// the two halves of a row can differ in colour.
            	int color = df.get(periodIndex).getNightPeriod().getIcon().getFormatted(44).getDryNightColor();
            	gd.setColor(color);
            }
        }
    }
}
