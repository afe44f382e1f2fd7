/*
 * Feeds a horizontal landscape forecast strip: hourly columns come first, then one combined
 * day-and-night column for each daily forecast entry from the third onward. dataUpdated pulls five
 * responses out of a combined result and then does three steps in order: it computes the shared
 * temperature range, splits the hours into day and night stretches in createChunks, and groups
 * similar neighbouring hours in collapseGroups. Only then does it ask the list to redraw. getView
 * picks one of two recycled row layouts and hands this shared state to a view holder, which scales
 * each column's height by where its temperature falls in the range. Helper methods turn a chosen
 * day index into a list position and a pixel offset for the initial scroll. The expanded flag is
 * static, so one toggle shows or hides the hourly overlay in every hourly column.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.fields.WxIcon;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.HourlyForecast;
import com.weather.Weather.weatherconnections.NarrativeForecast;
import com.weather.Weather.weatherconnections.SunriseSunset;
import com.weather.dal.json.fields.DefaultOptionalField;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;

import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class ForecastDetailLandscapeListAdapter extends BaseAdapter {
    private static final String TAG = "ForecastDetailLandscapeListAdapter";
    private CurrentConditions currentConditionsResult;
    private DailyForecast dailyForecastResult;
    private NarrativeForecast narrativeForecastResult;
    private HourlyForecast hourlyForecastResult;
    private SunriseSunset sunriseSunsetResult;

    /**
     * One flag per hourly column. True means the column joins the group started by the nearest
     * earlier unflagged column and hides its own details. collapseGroups rebuilds it each time
     * chunks is rebuilt.
     */
    private boolean[] collapse;

    private LayoutInflater inflater;
    private static String lastUpdatedString = "-";
    /**
     * min and max span every hourly temperature and every daily low and high, giving one scale for
     * all column heights. chunks holds the hourly index shown by each hourly column. firstHours
     * holds the column indexes where a day or night stretch begins, starting with 0.
     */
    private int min, max,chunks[],firstHours[];
    /**
     * Maps a day index to a list position. Slot 0 is the first column, slot 1 is the last column
     * before the first sunrise, and slots from 2 onward are the daily columns. It has ten slots.
     */
    private int[] itemPosition;
    /**
     * Stays -1 until setInitialPosition is called. The position getters index itemPosition with
     * it, so they need that call first.
     */
    private int initialPosition = -1;
    /**
     * Passed to each hourly holder, where it decides whether a day index decoded from a chunk
     * marker is rounded up or down.
     */
    private boolean beforeMidnight;
    /**
     * Static, so the expand state outlives any one adapter and is shared by every hourly holder.
     * The holder's click listeners toggle it.
     */
    private static boolean expanded = Boolean.FALSE;

    public ForecastDetailLandscapeListAdapter(final Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Returns zero until dataUpdated has built chunks, so no view is requested before the data
        // exists. Otherwise it counts one column per hour plus the daily entries minus the first
        // two, which get no daily column. Example: 48 hours and 10 days give 56 items.
        return chunks == null ? 0 : (chunks.length + dailyForecastResult.size()-2);
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is an hourly column and type 1 a daily column, matching the split in getView and
        // the two layouts it inflates.
        int type = position<chunks.length ? 0 : 1;
        Log.d("devlog","position: "+position+" type: "+type);
        return type;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Log.d(TAG, "ui- getView position=" + position);
        View retView;

        if(position<chunks.length) { //Hourly
            // Each inflated row carries its layout resource id as its view id. A recycled view of
            // the other kind is therefore dropped here, before its tag could be cast to the wrong
            // holder class.
            if(convertView!=null&&convertView.getId()!=R.layout.forecast_detail_hourly_item_landscape)
                convertView = null;
            if (convertView == null) {
                Log.d("devlog", "NOT recycling hourly view");
                Log.d(TAG, "ui- getView creating item view: " + position);
                retView = inflater.inflate(R.layout.forecast_detail_hourly_item_landscape, null);
                retView.setId(R.layout.forecast_detail_hourly_item_landscape);
                ViewHolderHourlyLine holder2 = new ViewHolderHourlyLine(retView);
                retView.setTag(holder2);
            } else {
                Log.d("devlog", "recycling hourly view");
                retView = convertView;
            }

            // Finds the firstHours entry that starts at this column (day), and the entry that
            // starts at the next column, which makes this column the end of the stretch before it
            // (endDay). Either stays -1 when no stretch boundary touches the column. Example:
            // firstHours {0, 14, 26} at position 13 gives day -1 and endDay 0.
            int day = -1,endDay=-1;
            for(int i=0;i<firstHours.length;i++){
                if(firstHours[i]==position){
                    day=i;
                }
                if(firstHours[i]==position+1){
                    endDay=i-1;
                }
            }

            ViewHolderHourlyLine holder = (ViewHolderHourlyLine) retView.getTag();
            holder.setData(this,beforeMidnight,position,day,endDay, min, max, chunks, collapse, dailyForecastResult, currentConditionsResult, narrativeForecastResult, hourlyForecastResult, sunriseSunsetResult);
        }else{
            if(convertView!=null&&convertView.getId()!=R.layout.forecast_detail_day_night_item_landscape)
                convertView = null;
            if (convertView == null) {
                retView = inflater.inflate(R.layout.forecast_detail_day_night_item_landscape, null);
                retView.setId(R.layout.forecast_detail_day_night_item_landscape);
                final ViewHolderDayNight holder = new ViewHolderDayNight(retView);
                retView.setTag(holder);
            } else {
                retView = convertView;
            }

            final ViewHolderDayNight holder = (ViewHolderDayNight) retView.getTag();
            // The daily item index is the position past the hourly columns, and the holder adds
            // two to it to reach the daily forecast entry. Only the first daily column is flagged
            // as the first day.
            holder.setData(position-chunks.length,position==chunks.length, min, max, dailyForecastResult, currentConditionsResult, narrativeForecastResult, sunriseSunsetResult);
        }

        return retView;
    }

    public void dataUpdated(final ComboWeatherResponse result) {
        currentConditionsResult = (CurrentConditions) result.getResponse(WeatherType.CurrentConditions);
        dailyForecastResult = (DailyForecast) result.getResponse(WeatherType.DailyForecast);
        narrativeForecastResult = (NarrativeForecast) result.getResponse(WeatherType.NarrativeForecast);
        hourlyForecastResult = (HourlyForecast) result.getResponse(WeatherType.HourlyForecast);
        sunriseSunsetResult = (SunriseSunset) result.getResponse(WeatherType.SunriseSunset);
        // Order matters here. Heights need both forecasts, collapseGroups needs the chunks that
        // createChunks builds, and notifyDataSetChanged must come last so views bind to the new
        // arrays.
        initializeHeightParameters();
        createChunks();
        collapseGroups();
        notifyDataSetChanged();
    }

    /**
     * Writes the class-wide string shared by all instances. Unlike updateTimeStamp, it does not
     * refresh any list.
     */
    public static void setLastUpdateString(final String time) {
        lastUpdatedString = time;
    }

    public void updateTimeStamp(final String time) {
        setLastUpdateString(time);
        notifyDataSetChanged();
    }

    public void initializeHeightParameters(){
        // Missing hourly temperatures read as Integer.MAX_VALUE here. Hourly values can move
        // either bound, and the else-if is enough because min never exceeds max.
        min = hourlyForecastResult.getTemp(0).get(Integer.MAX_VALUE);
        max = min;
        int size = hourlyForecastResult.size();
        for(int i=1;i<size;i++){
            int tmp = hourlyForecastResult.getTemp(i).get(Integer.MAX_VALUE);
            if(tmp<min){
                min = tmp;
            }else if(tmp>max){
                max = tmp;
            }
        }
        // Missing daily lows read as MAX_VALUE and missing highs as MIN_VALUE, so a missing value
        // never widens the range. Example: hours spanning 55 to 70 and a daily low of 48 give min
        // 48 and max 70.
        size = dailyForecastResult.size();
        for(int i=0;i<size;i++){
            DailyForecast.Field field = dailyForecastResult.get(i);
            int tmpMin = field.getMinTemp().get(Integer.MAX_VALUE);
            int tmpMax = field.getMaxTemp().get(Integer.MIN_VALUE);
            if(tmpMin<min){
                min = tmpMin;
            }
            if(tmpMax>max){
                max = tmpMax;
            }
        }
    }

    public void createChunks(){
        // Both lists are built in Vectors first because their lengths are unknown until every hour
        // has been checked against sunrise and sunset.
        Vector<Integer> temp_firstHours = new Vector<Integer>();
        Vector<Integer> temp_chunks = new Vector<Integer>();
        temp_firstHours.add(0);
        int currentDay = 0;
        long sunset = sunriseSunsetResult.getSunsetMs(currentDay);
        // The narrative date is in seconds, so it is scaled to milliseconds before it goes into
        // the Calendar.
        long validDate = narrativeForecastResult.getDate(0)*1000L;

        // The calendar uses the current saved location's time zone, so AM and PM are judged in
        // that place's local time rather than in the device zone.
        TwcLocation currentloc = SavedLocations.get().createSnapshot().getCurrentLocation();
        Calendar cal = Calendar.getInstance(currentloc.getTimeZone());
        cal.setTimeInMillis(validDate);
        Log.d("devlog",cal.toString());
        boolean isNight;
        // A PM start date begins the walk in the night state, and an AM start date begins it in
        // the day state.
        if(cal.get(Calendar.AM_PM)==Calendar.PM)
            isNight = Boolean.TRUE;
        else
            isNight = Boolean.FALSE;

        int itemPos = 0;
        // Slot 0 always points at the first column. itemPos counts how many slots have been
        // filled.
        itemPosition = new int[10];
        itemPosition[itemPos++] = 0;
        long sunrise;
        // When the walk starts at night, the next sunrise comes from day 1 and currentDay moves
        // ahead to match. When it starts in the day, today's sunrise is used.
        if(isNight){
            sunrise = sunriseSunsetResult.getSunriseMs(1);
            currentDay++;
        }else{
            sunrise = sunriseSunsetResult.getSunriseMs(currentDay);
        }


        // Walks the hours in order, switching between day and night each time an hour passes the
        // pending sunrise or sunset. That hour is recorded as the first of a new stretch. Each
        // switch to night advances currentDay, so the next sunrise and sunset are read for the
        // following day.
        for(int i=0;i<hourlyForecastResult.size();i++){
            long time = hourlyForecastResult.getDate(i).getMillis();
            if(isNight){
                if(time>sunrise){
                    isNight = Boolean.FALSE;
                    sunset = sunriseSunsetResult.getSunsetMs(currentDay);
                    temp_firstHours.add(i);
                    // Only the first night-to-day switch fills slot 1, with the column just before
                    // that sunrise hour. At that point temp_chunks holds hours 0 to i-1, so size
                    // minus one is i-1.
                    if(itemPos==1) {
                        itemPosition[itemPos++] = temp_chunks.size()-1;
                    }
                }
            }else{
                if(time>sunset){
                    isNight = Boolean.TRUE;
                    currentDay++;
                    sunrise = sunriseSunsetResult.getSunriseMs(currentDay);
                    temp_firstHours.add(i);
                }
            }
            // Every hour is added, so chunks[i] equals i here.
            temp_chunks.add(i);
        }
        chunks = new int[temp_chunks.size()];
        for(int i=0;i<temp_chunks.size();i++){
            chunks[i] = temp_chunks.elementAt(i);
        }
        firstHours = new int[temp_firstHours.size()];
        for(int i=0;i<temp_firstHours.size();i++){
            firstHours[i] = temp_firstHours.elementAt(i);
        }

        // Maps daily day i to list position chunks.length + i - 2, matching the two-entry offset
        // used in getView and the day holder. With ten daily entries, i runs from 2 to 9, so slot
        // 2 points at the first daily column.
        for(int i = dailyForecastResult.size()-8;i<dailyForecastResult.size();i++) {
            itemPosition[i] = chunks.length-2+i;
        }
    }

    /**
     * Takes a day index into itemPosition, from 0 to 9.
     */
    public void setInitialPosition(int position) {
        this.initialPosition = position;
    }

    public int getConvertedInitialPosition() {
        // Converts the stored day index into a list position. It needs createChunks and
        // setInitialPosition to have run first.
        return itemPosition[this.initialPosition];
    }

    /**
     * Returns the horizontal pixel offset of the chosen column. Hourly columns sit one line width
     * apart. A daily column's offset adds all hourly widths, one padding and the time-label width,
     * plus a double width and two paddings for each daily column before it. Example: line width
     * 50, double width 200, padding 10, time width 40, 48 hours and position 50 give 2*220 + 2400
     * + 10 + 40 = 2890.
     */
    public int getInitialXPosition() {
        int X = 0;
        int position = itemPosition[this.initialPosition];
        if(position<chunks.length){
            X = position*FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_line_width);
        }else{
            X = (position-chunks.length)*(FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_daily_double_width)+2*FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_daily_padding));
            X += chunks.length*FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_line_width);
            X += FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_daily_padding);
            X += FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_time_width);
        }

        return X;
    }

    public int getMaxX() {
        // Total strip width is the time-label width, plus every hourly column, plus eight daily
        // columns of a double width and two paddings each. Eight matches getCount when the daily
        // forecast holds ten entries.
        int result = FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_time_width);

        result += ((chunks.length*FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_line_width))+(8*(FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_daily_double_width)+2*FlagshipApplication.getRootContext().getResources().getDimensionPixelSize(R.dimen.detail_forecast_daily_padding))));
        return result;


    }

    /**
     * Groups runs of similar hours. An anchor column starts a group, and each following column
     * joins it if three things hold: it is at most three columns after the anchor, its temperature
     * is within 10 of the anchor's, and its icon code matches. Example: temperatures 70, 72, 75,
     * 71, 73 with one icon collapse columns 1 to 3, and column 4 becomes a new anchor because it
     * is four columns away.
     */
    public void collapseGroups(){
        collapse = new boolean[chunks.length];
        // The first column always anchors a group, and nothing later changes this flag, which is
        // what lets the backward search in the hourly holder always stop.
        collapse[0] = Boolean.FALSE;
        int firstLine = 0, tmp=0, fistTempHour = hourlyForecastResult.getTemp(0).get(Integer.MAX_VALUE), firstHour = hourlyForecastResult.getIcon(0).get(Integer.MAX_VALUE);
        for(int i = 1;i<chunks.length;i++){
            if(chunks[i]>=0) {
                tmp = hourlyForecastResult.getTemp(chunks[i]).get(Integer.MAX_VALUE);
                int hour2 = hourlyForecastResult.getIcon(chunks[i]).get(Integer.MAX_VALUE);
                if (i - firstLine <= 3 && (Math.abs(tmp - fistTempHour) <= 10) && hour2 == firstHour) {
                    collapse[i] = Boolean.TRUE;
                } else {
                    firstLine = i;
                    fistTempHour = tmp;
                    firstHour = hour2;
                    collapse[i] = Boolean.FALSE;
                }
            }else if(chunks[i]<0&&i<chunks.length-2) {
                collapse[i] = Boolean.FALSE;
                collapse[i + 1] = Boolean.FALSE;
                firstLine = i + 1;
                tmp = hourlyForecastResult.getTemp(chunks[i + 1]).get(Integer.MAX_VALUE);
                fistTempHour = tmp;
                firstHour = hourlyForecastResult.getIcon(chunks[i + 1]).get(Integer.MAX_VALUE);
                i++;
            }
        }
    }

    /**
     * Caches one daily column's day and night halves, with their views and background drawables,
     * so a recycled view is rebound without repeated lookups.
     */
    public static final class ViewHolderDayNight {
        private final ViewGroup viewGroup,viewGroupNight;
        private final TextView txtDayDate,txtWeatherDetail, txtWeatherCondition, txtHiLow, txtPrecipitation, txtWind, txtSunRiseSet;
        private final TextView txtWeatherConditionNight, txtHiLowNight, txtPrecipitationNight, txtWindNight, txtSunRiseSetNight;
        private final ImageView weatherDescIcon, weatherDescIconNight;
        private final Drawable rowBackground,rowBackgroundNight;
        /**
         * Pixel bounds for a half's height. They come from the same dimensions the hourly columns
         * use, so both kinds of column share one scale.
         */
        private final int  minHeight, maxHeight;
        private boolean firstDay;




        ViewHolderDayNight(final View view) {
            minHeight  = view.getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_min_height);
            maxHeight  = view.getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_max_height);
            viewGroup = (ViewGroup) view.findViewById(R.id.forecast_detail_row_layout);
            rowBackground = viewGroup.getBackground();
            txtDayDate = (TextView) view.findViewById(R.id.txt_day_date);
            txtWeatherDetail = (TextView) view.findViewById(R.id.txt_weather_detail);
            weatherDescIcon = (ImageView) view.findViewById(R.id.weather_detail_desc_background_circle_rect);
            txtWeatherCondition = (TextView) view.findViewById(R.id.txt_detail_weather_condition);
            txtHiLow = (TextView) view.findViewById(R.id.txt_detail_hi_low);
            txtPrecipitation = (TextView) view.findViewById(R.id.txt_detail_precipitation);
            txtWind = (TextView) view.findViewById(R.id.txt_wind);
            txtSunRiseSet = (TextView) view.findViewById(R.id.txt_sun_rise_set);

            viewGroupNight = (ViewGroup) view.findViewById(R.id.forecast_detail_row_layout_night);
            rowBackgroundNight = viewGroupNight.getBackground();
            weatherDescIconNight = (ImageView) view.findViewById(R.id.weather_detail_desc_background_circle_rect_night);
            txtWeatherConditionNight = (TextView) view.findViewById(R.id.txt_detail_weather_condition_night);
            txtHiLowNight = (TextView) view.findViewById(R.id.txt_detail_hi_low_night);
            txtPrecipitationNight = (TextView) view.findViewById(R.id.txt_detail_precipitation_night);
            txtWindNight = (TextView) view.findViewById(R.id.txt_wind_night);
            txtSunRiseSetNight = (TextView) view.findViewById(R.id.txt_sun_rise_set_night);
        }

        public boolean isFirstDay(){
            return firstDay;
        }



        /**
         * Binds daily entry position + 2. The day half's height follows the high and the night
         * half's height follows the low, both scaled into the min and max range shared with the
         * hourly columns. Nothing is bound when the entry is null.
         */
        public void setData(final int position, final boolean firstDay,int min, int max, final DailyForecast df,  final CurrentConditions currentConditionsResult, final NarrativeForecast narrativeForecastResult,final SunriseSunset sunriseSunset){
            this.firstDay = firstDay;
            int day = position + 2;
            final Context ctx = txtHiLow.getContext();
            final DailyForecast.Field field = df.get(day);
            DataConverter.UnitType unit = DataConverter.getCurrentUnitType(ctx);
            if(field != null) {
                // Example: min 40, max 80 and a high of 70 give 0.75, so the day half stands three
                // quarters of the way from minHeight to maxHeight. A missing high reads as 0 here.
                int maxTemp = field.getMaxTemp().get(0);
                float percentHeight = ((float) maxTemp - min) / (max - min);
                int height = (int) (minHeight + (maxHeight - minHeight) * percentHeight);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewGroup.getLayoutParams();
                params.height = height;
                viewGroup.setLayoutParams(params);

                // On the first of a month the label shows the month name and the day instead of
                // the usual day label, marking where a month begins.
                if(field.getDate().getDayOfMonth().equalsIgnoreCase("01")){
                    txtDayDate.setText(field.getDate().getMonth().toUpperCase(Locale.getDefault())+" "+field.getDate().getDayOfMonth());
                }else{
                    txtDayDate.setText(field.getDate().getDayDate().toUpperCase(Locale.getDefault()));
                }

                // The narrative phrase is read at an index four past the item index, which is two
                // past the daily entry index used elsewhere.
                txtWeatherDetail.setText(narrativeForecastResult.getPhrase(position+4));

                final DailyForecast.Period period = field.getDayPeriod();
                // Day-half texts and the icon are bound only when the day period exists.
                if (period != null) {
                    final DefaultOptionalField<String> phrase = period.getPhrase();
                    if (txtWeatherCondition != null  && phrase != null) {
                        txtWeatherCondition.setText(phrase.getFormattedAsString(""));
                    }
                    txtHiLow.setText(field.getMaxTemp().getFormattedAsString(unit,""));

                    txtPrecipitation.setText(period.getPop().getFormattedAsString(""));
                    txtWind.setText(Html.fromHtml(period.getWind().getFormattedAsString(unit,"")));
                    txtSunRiseSet.setText(Html.fromHtml(sunriseSunset.getSunriseFormatted(day)));
                    final int cond_code = period.getIcon().getFormatted(44).getResourceId();
                    weatherDescIcon.setImageResource(cond_code);
                }
                float percentHeightNight = ((float) field.getMinTemp().get(0) - min) / (max - min);
                int heightNight = (int) (minHeight + (maxHeight - minHeight) * percentHeightNight);
                RelativeLayout.LayoutParams paramsNight = (RelativeLayout.LayoutParams) viewGroupNight.getLayoutParams();
                paramsNight.height = heightNight;
                viewGroupNight.setLayoutParams(paramsNight);
                txtWeatherConditionNight.setText(field.getNightPeriod().getPhrase().getFormattedAsString(""));
                txtHiLowNight.setText(field.getMinTemp().getFormattedAsString(unit,""));
                txtPrecipitationNight.setText(field.getNightPeriod().getPop().getFormattedAsString(""));
                txtWindNight.setText(Html.fromHtml(field.getNightPeriod().getWind().getFormattedAsString(unit, "")));
                txtSunRiseSetNight.setText(Html.fromHtml(sunriseSunset.getSunsetFormatted(day)));
                final int cond_code_night = field.getNightPeriod().getIcon().getFormatted(44).getResourceId();
                weatherDescIconNight.setImageResource(cond_code_night);
                if (rowBackground instanceof GradientDrawable && period != null) {
                    // mutate gives this view its own copy of the drawable state, so setting the
                    // color does not tint other rows built from the same drawable resource.
                    GradientDrawable gd = (GradientDrawable) rowBackground.mutate();
                    // period is null-checked again here before it is used.
                    WxIcon icon = period.getIcon();
                    if (icon != null) {
                        int color = icon.getFormatted(44).getColor();
                        gd.setColor(color);
                    }
                }
                // The night half is tinted with the icon's night color, while the day half uses
                // the normal color.
                if (rowBackgroundNight instanceof GradientDrawable) {
                    GradientDrawable gd = (GradientDrawable) rowBackgroundNight.mutate();
                    int color = field.getNightPeriod().getIcon().getFormatted(44).getNightColor();
                    gd.setColor(color);
                }
            }
            }
        }

    /**
     * Caches one hourly column: a bar that rises with temperature, its shadow, its detail texts,
     * and the expandable hourly overlay below it. position, day and endDay are kept from the last
     * bind so code holding the view tag can read them.
     */
    public static final class ViewHolderHourlyLine {
        private final RelativeLayout viewGroup;
        private Drawable rowBackground;
        private final TextView txtPrecipitation, hourly_temperature, hourly_temperature_2, hourly_wind, hourly_wind_direction, hour;
        private final ImageView expandIcon, shadow,
                popIcon, windIcon;
        private int position;
        private final TextView  txtFortyeightWeatherCondition;
        private final TextView txtFortyeightHiLow;
        private final TextView txtFortyeightPrecipitation;
        private final TextView txtFortyeightWindSpeed;
        private final ImageView  weatherFortyeightDescIcon;
        private final TextView txtFortyeightHourTimeFrame;
        private int day,endDay;
        /**
         * The shadow is drawn shorter than the bar by this corner size.
         */
        private final int  minHeight, maxHeight, shadowCorner;
        private final View expandIconColumn;
        private final ViewGroup hourlyView;

        ViewHolderHourlyLine(final View view) {
            minHeight  = view.getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_min_height);
            maxHeight  = view.getResources().getDimensionPixelSize(R.dimen.detail_forecast_hourly_max_height);
            shadowCorner  = view.getResources().getDimensionPixelSize(R.dimen.detailed_forecast_rectangle_main_corner_size);
            expandIcon = (ImageView) view.findViewById(R.id.fortyeight_plus_circle_rect_landscape);
            expandIconColumn = view.findViewById(R.id.expand_column);
            viewGroup = (RelativeLayout) view.findViewById(R.id.fortyeight_forecast_detail_row_layout);
            rowBackground = viewGroup.getBackground();
            shadow = (ImageView) view.findViewById(R.id.fortyeight_forecast_detail_row_shadow);
            hourlyView = (ViewGroup) view.findViewById(R.id.hourly_row_layout);

            txtFortyeightWeatherCondition = (TextView) view.findViewById(R.id.txt_fortyeight_detail_weather_condition);
            txtFortyeightHiLow = (TextView) view.findViewById(R.id.txt_fortyeight_detail_hi_low);
            txtFortyeightPrecipitation = (TextView) view.findViewById(R.id.txt_fortyeight_detail_precipitation);
            txtFortyeightWindSpeed = (TextView) view.findViewById(R.id.txt_fortyeight_wind);
            weatherFortyeightDescIcon = (ImageView) view.findViewById(R.id.fortyeight_weather_detail_desc_background_circle_rect);
            txtFortyeightHourTimeFrame = (TextView) view.findViewById(R.id.txt_fortyeight_detail_hour_frame_landscape);
            popIcon = (ImageView) view.findViewById(R.id.iv_fortyeight_detail_precepitation);
            windIcon = (ImageView) view.findViewById(R.id.iv_fortyeight_wind_direction);

            hour = (TextView)view.findViewById(R.id.hour);
            hourly_temperature = (TextView)view.findViewById(R.id.hourly_temperature);
            hourly_wind = (TextView)view.findViewById(R.id.hourly_wind);
            hourly_wind_direction = (TextView)view.findViewById(R.id.hourly_wind_direction);
            txtPrecipitation = (TextView) view.findViewById(R.id.hourly_precip);
            hourly_temperature_2 = (TextView)view.findViewById(R.id.hourly_temperature);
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



        /**
         * Binds hourly column position. It first works out whether the hour falls at night, then
         * sizes and tints the bar and shows details only on a group's anchor column. It then picks
         * a background shape from the neighbouring collapse flags and sizes the overlay from the
         * shared expanded flag.
         */
        public void setData(final ForecastDetailLandscapeListAdapter list,boolean beforeMidnight, final int position, final int day, final int endDay, int min, int max, int[] chunks, boolean[] collapse, final DailyForecast dailyForecast, final CurrentConditions currentConditions, final NarrativeForecast narrativeForecast, final HourlyForecast hourlyForecast, final SunriseSunset sunriseSunset) {
            this.position = position;
            this.day = day;
            this.endDay = endDay;
            boolean isNight = Boolean.FALSE;
            int whatDate = 0;
            int i = position;
            // Scans back for the nearest negative chunk marker and decodes its day index from it.
            // When no marker is found before this position, whatDate is then advanced past
            // earlier sunsets below.
            while(i>0){
                if(chunks[i]<0){
                    // Example: a marker of -4 gives 3, which becomes 2 when beforeMidnight rounds
                    // up and 1 otherwise.
                    whatDate = ((chunks[i]*-1)-1);
                    if(beforeMidnight) {
                        whatDate++;
                        whatDate /= 2;
                    }else {
                        whatDate /= 2;
                    }
                    break;
                }
                i--;
            }
            long now = hourlyForecast.getDate(chunks[position]).getMillis();
            // Moves whatDate forward until this hour falls before that day's sunset, so the
            // sunrise and sunset compared next belong to the right day. Example: an hour after day
            // 0's sunset but before day 1's gives whatDate 1.
            while(now>=sunriseSunset.getSunsetMs(whatDate)){
                whatDate++;
            }
            // An hour counts as night only when its icon is not marked definitely day and it falls
            // outside that day's sunrise-to-sunset span. This flag picks the night color for the
            // bar below.
            if(!hourlyForecast.getIcon(chunks[position]).getFormatted(44).isDefinitelyDay()&&(now<sunriseSunset.getSunriseMs(whatDate)||now>=sunriseSunset.getSunsetMs(whatDate)))
                isNight = Boolean.TRUE;
            if(position>0&&chunks[position-1]>=0){
                hourlyForecast.getDate(chunks[position-1]).getMillis();
            }
            // Only the first column carries the expand toggle. Its extra column is as tall as the
            // overlay when expanded, so the toggle lines up with it.
            if(position!=0) {
                expandIcon.setVisibility(View.GONE);
            }else{
                expandIcon.setVisibility(View.VISIBLE);
                expandIcon.setImageResource(expanded?R.drawable.img_close:R.drawable.img_open);
                RelativeLayout.LayoutParams paramsExpandColumn = (RelativeLayout.LayoutParams) expandIconColumn.getLayoutParams();
                paramsExpandColumn.height = (int)(expanded?expandIconColumn.getResources().getDimension(R.dimen.detail_forecast_hourly_overlay_height):0);
                expandIconColumn.setLayoutParams(paramsExpandColumn);
                // A click flips the static flag and rebinds the whole list, so every hourly column
                // resizes its overlay. The beacon is sent only when opening.
                expandIcon.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if(!expanded){
                            TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "expand-weather-detail");
                        }
                        expanded= !expanded;
                        list.notifyDataSetChanged();
                    }
                });
            }
            // The hour label on every column toggles the same flag as the first column's icon.
            txtFortyeightHourTimeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!expanded){
                        TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "expand-weather-detail");
                    }
                    expanded = !expanded;
                    list.notifyDataSetChanged();
                }
            });
            int position_temp = position;
            // A collapsed column walks back to the nearest uncollapsed column, its group's anchor,
            // and uses that anchor's temperature, so the whole group stands at one height.
            // collapse[0] is always false, so the search always ends.
            if(collapse[position]){
                for(int i_temp=position;i_temp>0;i_temp--){
                    if(!collapse[i_temp-1]){
                        position_temp = i_temp-1;
                        break;
                    }
                }
            }
            // The height scales the temperature into min and max the same way the daily columns
            // do. The bar is pinned to the parent's bottom so all columns rise from a common
            // baseline.
            float percentHeight = ((float) hourlyForecast.getTemp(chunks[position_temp]).get(0) - min) / (max - min);
            int height = (int) (minHeight + (maxHeight - minHeight) * percentHeight);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewGroup.getLayoutParams();
            params.height = height;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            viewGroup.setLayoutParams(params);
            RelativeLayout.LayoutParams paramsShadow= (RelativeLayout.LayoutParams) shadow.getLayoutParams();
            paramsShadow.height = height-shadowCorner;
            shadow.setLayoutParams(paramsShadow);
            // Only the anchor shows texts and icons. The other columns use INVISIBLE rather than
            // GONE, so they keep their space and the group stays aligned.
            if(position_temp==position) {
                weatherFortyeightDescIcon.setVisibility(View.VISIBLE);
                popIcon.setVisibility(View.VISIBLE);
                windIcon.setVisibility(View.VISIBLE);
                txtFortyeightHiLow.setVisibility(View.VISIBLE);
                txtFortyeightWeatherCondition.setVisibility(View.VISIBLE);
                txtFortyeightPrecipitation.setVisibility(View.VISIBLE);
                txtFortyeightWindSpeed.setVisibility(View.VISIBLE);
                DataConverter.UnitType unit = DataConverter.getCurrentUnitType(FlagshipApplication.getRootContext());
                txtFortyeightHiLow.setText(hourlyForecast.getTemp(chunks[position_temp]).getFormattedAsString(unit, ""));
                final int resId = hourlyForecast.getIcon(chunks[position_temp]).getFormatted(44).getResourceId();

                if (txtFortyeightWeatherCondition != null && hourlyForecast != null && hourlyForecast.getWxDesc(chunks[position_temp]) != null) {
                    // Descriptions longer than the integer resource threshold switch to the
                    // smaller text size so they fit the column.
                    if(hourlyForecast.getWxDesc(chunks[position_temp]).getFormattedAsString("").length()>FlagshipApplication.getRootContext().getResources().getInteger(R.integer.hourly_forecast_condition_threshold))
                        txtFortyeightWeatherCondition.setTextSize(TypedValue.COMPLEX_UNIT_PX, FlagshipApplication.getRootContext().getResources().getDimension(R.dimen.text_size_small));
                    else
                        txtFortyeightWeatherCondition.setTextSize(TypedValue.COMPLEX_UNIT_PX, FlagshipApplication.getRootContext().getResources().getDimension(R.dimen.detail_forecast_text_size_description));

                    txtFortyeightWeatherCondition.setText(hourlyForecast.getWxDesc(chunks[position_temp]).getFormattedAsString(""));
                }
                txtFortyeightPrecipitation.setText(hourlyForecast.getPop(chunks[position_temp]).getFormattedAsString(""));
                txtFortyeightWindSpeed.setText(Html.fromHtml(hourlyForecast.getWindSpeedFormatted(chunks[position_temp]).getFormattedAsString(unit,"")));
                weatherFortyeightDescIcon.setImageResource(resId);
            }else{
                txtFortyeightHiLow.setVisibility(View.INVISIBLE);
                txtFortyeightWeatherCondition.setVisibility(View.INVISIBLE);
                txtFortyeightPrecipitation.setVisibility(View.INVISIBLE);
                txtFortyeightWindSpeed.setVisibility(View.INVISIBLE);
                weatherFortyeightDescIcon.setVisibility(View.INVISIBLE);
                popIcon.setVisibility(View.INVISIBLE);
                windIcon.setVisibility(View.INVISIBLE);
            }
            // The background shape depends on the neighbours. An anchor with no collapsed follower
            // gets the right-corner shape, and an anchor that starts a group gets the plain
            // rectangle. A collapsed column that ends a group gets the last-hour shape, and one
            // inside a group gets the full shape.
            if(!collapse[position]){
                shadow.setVisibility(View.VISIBLE);
                if(position+1==chunks.length||!collapse[position+1])
                    viewGroup.setBackgroundResource(R.drawable.detail_forecast_fortyeight_rect_right_corners);
                else
                    viewGroup.setBackgroundResource(R.drawable.detail_forecast_fortyeight_rect);
                // rowBackground is read again after each background change, so the tint below goes
                // to the drawable now shown and not to the one it replaced.
                rowBackground = viewGroup.getBackground();
            }else{
                shadow.setVisibility(View.INVISIBLE);
                if(position+1==chunks.length||chunks[position+1]<0||!collapse[position+1])
                    viewGroup.setBackgroundResource(R.drawable.detail_forecast_fortyeight_rect_last_hour);
                else
                    viewGroup.setBackgroundResource(R.drawable.detail_forecast_fortyeight_rect_full);
                rowBackground = viewGroup.getBackground();
            }
            txtFortyeightHourTimeFrame.setText(hourlyForecast.getDate(chunks[position]).getHour());

            if (rowBackground instanceof GradientDrawable) {
                GradientDrawable gd = (GradientDrawable) rowBackground.mutate();
                // The tint follows the night flag worked out above, using the icon's night color
                // or its day color.
                int color = isNight ? hourlyForecast.getIcon(chunks[position]).getFormatted(44).getNightColor():hourlyForecast.getIcon(chunks[position]).getFormatted(44).getColor();
                gd.setColor(color);
            }


            RelativeLayout.LayoutParams paramsHourlyView = (RelativeLayout.LayoutParams) hourlyView.getLayoutParams();
            // The overlay shrinks to zero height when not expanded, which hides it without
            // removing it from the layout.
            paramsHourlyView.height = (int)(expanded?hourlyView.getResources().getDimension(R.dimen.detail_forecast_hourly_overlay_height):0);
            hourlyView.setLayoutParams(paramsHourlyView);

            DataConverter.UnitType unit = DataConverter.getCurrentUnitType(FlagshipApplication.getRootContext());
            if (hour != null) {
                hour.setText(hourlyForecast.getDate(chunks[position]).getHour());
            }

            if (hourlyForecast.getPop(chunks[position]) != null && txtPrecipitation != null) {
                txtPrecipitation.setText(hourlyForecast.getPop(chunks[position]).getFormattedAsString("0"));
            }

            if (hourly_wind != null) {
                // With zero wind speed the direction is blanked to a single space, while the speed
                // text is still shown.
                if(hourlyForecast.getWindSpeedFormatted(chunks[position]).get(0) != 0) {
                    hourly_wind_direction.setText(hourlyForecast.getWindDirText(chunks[position]).getFormattedAsString(""));
                    hourly_wind.setText(Html.fromHtml(hourlyForecast.getWindSpeedFormatted(chunks[position]).getFormattedAsString(unit, "")));

                }else{
                    hourly_wind.setText(Html.fromHtml(hourlyForecast.getWindSpeedFormatted(chunks[position]).getFormattedAsString(unit,"")));
                    hourly_wind_direction.setText(" ");
                }
            }


            if (hourly_temperature != null) {
                hourly_temperature.setText(hourlyForecast.getTemp(chunks[position]).getFormattedAsString(unit,""));
            }

            if (hourly_temperature_2 != null) {
                hourly_temperature_2.setText(hourlyForecast.getTemp(chunks[position]).getFormattedAsString(unit,""));
            }


        }


    }
}
