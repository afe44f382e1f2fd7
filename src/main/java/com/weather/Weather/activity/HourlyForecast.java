/*
 * Manages a side panel that slides in beside the forecast pager, showing either hourly rows or
 * day/night rows under a sticky header with the narrative forecast for the day part at the top of
 * the list. The constructor inflates and sizes the panel and starts a combined weather request.
 * displayHourlyForecast attaches the panel beneath the pager, fills the list and slides the pager
 * and tab indicator left to uncover it; hideHourlyForecastView or onBackPress slide them back and
 * detach the panel. Weather responses from the nested receiver and location changes from the
 * broadcaster feed the adapters and the header, and onScroll keeps the header in step with
 * scrolling. The header holder and narrative result are static, so every instance shares them.
 */
package com.weather.Weather.activity;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.solveren.Weather.R;
import com.viewpagerindicator.TabPageIndicator;
import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.dfpp.ads.TwcAdView;
import com.weather.Weather.fields.UnixTime;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.view.DayNightListAdapter;
import com.weather.Weather.view.DummyView;
import com.weather.Weather.view.ForecastDetailListAdapter;
import com.weather.Weather.view.HorizontialListView;
import com.weather.Weather.view.SwipingDisabledViewPager;
import com.weather.Weather.weatherconnections.NarrativeForecast;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.LocationChangeBroadcaster;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.util.ChangeBroadcaster;
import com.weather.dal.util.ExceptionUtil;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Slide-in panel showing the hourly and day/night forecast details.
 * 
 */
public class HourlyForecast implements AbsListView.OnScrollListener, ChangeBroadcaster.ChangeListener<LocationChange> {

    private final static String TAG = "HourlyForecast";

    /**
     * Shared by all instances; each constructor call replaces it with a holder bound to its own
     * inflated header, so every instance writes to the newest panel's header.
     */
    private static ViewHolderHourlyHeader hourlyHeader;

    private static final int ANIMATION_DURATION = 300;

    /**
     * Row count of the hourly adapter. It is 48 until the first successful response replaces it
     * with forecastDetailAdapter.getCount(), and onScroll reads night flags only while the last
     * visible row is below it.
     */
    private int numberOfHours = 48;

    private int statusHeight = 0;

    /**
     * Page index from displayHourlyForecast: 0 to 2 select the hourly list, and values above 2
     * select the day/night list at row position minus 3.
     */
    private int position = 0;

    /**
     * Stays 0 until onScroll has written the header once. onBackPress resets it, so the first
     * scroll callback after the next display refreshes the header.
     */
    int count = 0;

    /**
     * Day part index that onScroll last wrote to the header; the header is rewritten only when the
     * top row's day part differs. onBackPress resets it to -1.
     */
    private int lastItem = 0;

    private TwcLocation location;

    /**
     * Latest snapshot from onChange. It stays null until a location change arrives, and the
     * response handler skips the header update while it is null.
     */
    private SavedLocationsSnapshot snapshot2;

    /**
     * Set by updateLocation so that the next successful response scrolls the list back to row 0.
     */
    private boolean shouldResetListSelection;

    ListView portraitListView;

    private TwcAdView adView;

    private ViewGroup adParent;

    HorizontialListView landscapeListView;

    private View hourlyForecastView, hourlyHeaderView;

    Menu menu;

    private SherlockFragmentActivity activity;

    private BaseWeatherFragment fragment;

    /**
     * Set true at the end of displayHourlyForecast and false as soon as a hide starts, so it flips
     * before the slide animation finishes.
     */
    private boolean isVisible;

    private ForecastDetailListAdapter forecastDetailAdapter;

    private DayNightListAdapter dayNightListAdapter;

    /**
     * 92% of the display width in pixels. It serves as both the panel width and the slide distance
     * of the pager and indicator, so the slide uncovers the right-aligned panel.
     */
    private int hourlyForecastWidth;

    /**
     * Static, so a result stored by any instance persists; fill issues a new request only while it
     * is null.
     */
    private static NarrativeForecast narrativeForecastResult;
    
    private TabPageIndicator indicator;

    private SwipingDisabledViewPager pager;

    private ListView tenDayView;

    /**
     * Full-size overlay attached together with the panel; its gesture detector sees touches on
     * both lists before the lists handle them.
     */
    DummyView gestureOverlayView;

    private int windowWidth;

    /**
     * Builds the panel once (adapters, overlay, size and layout params) and then starts the first
     * data request, so data can arrive before the panel is first shown.
     */
    public HourlyForecast(SherlockFragmentActivity activity, TwcLocation location, BaseWeatherFragment fragment) {
        this.fragment = fragment;
        this.activity = activity;
        this.location = location;
        forecastDetailAdapter = new ForecastDetailListAdapter(FlagshipApplication.getRootContext());
        dayNightListAdapter = new DayNightListAdapter(FlagshipApplication.getRootContext());
        gestureOverlayView = new DummyView(activity);
        // Both the overlay and the panel are laid out above the banner ad, so neither covers it.
        RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        parm.addRule(RelativeLayout.ABOVE, R.id.banner_ad_fragment);
        gestureOverlayView.setLayoutParams(parm);

        WindowManager wm = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getWidth returns pixels. Example: on a 1080-pixel-wide screen, 1080 * 92 / 100
        // gives 993 after integer division.
        Point size = new Point(display.getWidth(), display.getHeight());
        hourlyForecastWidth = size.x * 92 / 100;
        hourlyForecastView = ((LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.forecast_detail, null);
        hourlyHeaderView = hourlyForecastView.findViewById(R.id.forecast_detail_hourly_header);
        hourlyHeader = new ViewHolderHourlyHeader(hourlyHeaderView);
        RelativeLayout.LayoutParams lays = new RelativeLayout.LayoutParams(hourlyForecastWidth,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lays.addRule(RelativeLayout.ABOVE, R.id.banner_ad_fragment);
        // Right alignment places the panel in the strip that the pager uncovers when it slides
        // left by the same width.
        lays.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hourlyForecastView.setLayoutParams(lays);
        makeDataCalls();

    }

    @SuppressLint("NewApi")
    public void displayHourlyForecast(int position, TwcLocation location, ListView tenDay, boolean isHourly,
            TwcAdView adView) {
        this.position = position;
        this.location = location;
        this.tenDayView = tenDay;
        this.adView = adView;
        indicator = (TabPageIndicator)activity.findViewById(R.id.indicator);
        pager = (SwipingDisabledViewPager) activity.findViewById(R.id.pager);
        mainLayout = (RelativeLayout) activity.findViewById(R.id.mainLayout);
        mainLayout.setBackgroundResource(R.drawable.forecast_background);
        // The panel is attached before fill because fill finds the list through
        // activity.findViewById, which succeeds only once the panel is inside mainLayout.
        addHourlyForecastView();
        fill(isHourly);

        // Slides the indicator, and then the pager, left by the panel width over 300 ms; fillAfter
        // keeps them drawn at the shifted place. A TranslateAnimation moves only the drawing, so
        // their layout bounds stay where they were.
        animateView(0, -hourlyForecastWidth, 0, 0, indicator, true, new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if(tenDayView != null) {
                    tenDayView.setEnabled(true);
                    // After the slide ends, touches on the ten-day list go first to the overlay's
                    // gesture detector and otherwise to the panel list. The listener always
                    // returns true, so the ten-day list never handles them itself.
                    tenDayView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                                try {
                                    if (gestureOverlayView.getGestureDetector().onTouchEvent(event)) {
                                        Log.i("DummyView", "in 10 day listview  gesture onTouch is true");
                                    } else if (portraitListView.onTouchEvent(event)) {
                                        Log.i("DummyView", "in portraitListView onTouch is true");
                                    } else {
                                        Log.i("DummyView", "in 10 day listview gesture onTouch is false");
                                    }
                                } catch (Exception e) {};

                            return true;
                        }
                    });
                }
            }
            }, 300);
        animateView(0, -hourlyForecastWidth, 0, 0, pager, true, null, 300);
        isVisible = true;
        fragment.sendDisplayPageBeacon();
    }

    /**
     * If display was never called, mainLayout is null and nothing moves, yet the panel is still
     * marked hidden and the beacon is still sent.
     */
    public void hideHourlyForecastView() {
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(activity.getResources().getColor(R.color.transparent_background));
            animateView(-hourlyForecastWidth, 0, 0, 0, pager, true, null, 300);
            // Only the indicator's animation carries a listener. The pager runs the same 300 ms
            // slide, so both end together.
            animateView(-hourlyForecastWidth, 0, 0, 0, indicator, true, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fragment.updateOnVisible();
                    // Detaching waits a further 300 ms after the slide ends. addHourlyForecastView
                    // cancels this runnable if the panel is shown again during the wait.
                    handler.postDelayed(removeHourlyForecastView, 300);
                }
            }, 300);
        }
        isVisible = false;
        fragment.sendDisplayPageBeacon();
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * The panel view and overlay can be added only when they have no parent. A pending removal is
     * cancelled and both views are detached from any previous parent at once.
     */
    private void addHourlyForecastView() {
        // Cancel a pending removal and detach the views from their previous parent now
        handler.removeCallbacks(removeHourlyForecastView);
        if (hourlyForecastView.getParent() != null) {
            ((ViewGroup) hourlyForecastView.getParent()).removeView(hourlyForecastView);
        }
        if (gestureOverlayView.getParent() != null) {
            ((ViewGroup) gestureOverlayView.getParent()).removeView(gestureOverlayView);
        }

        // Index 0 puts both views first in drawing order, beneath the pager and indicator. Because
        // the overlay is added second, it ends up below the panel.
        mainLayout.addView(hourlyForecastView, 0);
        mainLayout.addView(gestureOverlayView, 0);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Requests five data types in one combined call for the current location. Each call creates a
     * new receiver, so every request delivers to its own onFinished.
     */
    public void makeDataCalls() {
            EnumSet<WeatherType> weatherSet = EnumSet.of(WeatherType.CurrentConditions,
                    WeatherType.DailyForecast, WeatherType.NarrativeForecast, WeatherType.HourlyForecast,WeatherType.SunriseSunset);
            ForecastComboWeatherReceiver comboWeatherReceiver = new ForecastComboWeatherReceiver(weatherSet);
            ComboWeatherConnection comboWeatherConnection = new ComboWeatherConnection(comboWeatherReceiver);
            comboWeatherConnection.request(location, null, false);

    }

    private RelativeLayout mainLayout;

    /**
     * Binds the list to one adapter according to mode and positions it by page index. Example:
     * position 1 selects hourly row 0, while position 4 hides the hourly header and selects
     * day/night row 1.
     */
    public void fill(final boolean isHourlyView) {
        if (narrativeForecastResult == null) {
            makeDataCalls();
        }
        // The header consumes every touch, so touches on it do not reach the views below.
        hourlyHeaderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }

        });
        portraitListView = (ListView) activity.findViewById(R.id.forecast_detail_adapter_view);
        // Registered on each fill and removed only in onBackPress.
        LocationChangeBroadcaster.get().addListener(this);
        if (isHourlyView) {
            hourlyForecastView.setBackgroundColor(activity.getResources().getColor(R.color.hourly_day));
            // Only hourly mode installs the scroll listener that drives the sticky header.
            portraitListView.setOnScrollListener(this);
            portraitListView.setAdapter(forecastDetailAdapter);
        } else {
            hourlyForecastView.setBackgroundColor(activity.getResources().getColor(R.color.forecast_day_night_background));
            portraitListView.setAdapter(dayNightListAdapter);
        }
        portraitListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns true only when the overlay's detector recognises a gesture; otherwise
                // false lets the list scroll normally.
                boolean status = false;
                Log.i("DummyView", "in portraitListview onTouch");
                if (gestureOverlayView.getGestureDetector().onTouchEvent(motionEvent)) {
                    Log.i("DummyView", "in portraitListview gesture onTouch is true");
                    status = true;
                } else {
                    Log.i("DummyView", "in portraitListview gesture onTouch is false");
                }
                return status;
            }
        });
        if (forecastDetailAdapter != null && position <= 2) {

            hourlyHeaderView.setVisibility(View.VISIBLE);

            portraitListView.setSelection(getInitialHourlyPositon(position));
        }
        if (dayNightListAdapter != null && position > 2) {
            hourlyHeaderView.setVisibility(View.GONE);
            portraitListView.setSelection(position - 3);
        }
    }

    /**
     * Maps a page index to a starting hourly row: 0 or 1 give row 0, and larger values give the
     * first daytime row after the first run of night rows. Example: night flags [false, true,
     * true, false] give 3. With no night row, no day row after a night, or null flags, the result
     * is 0.
     */
    private final int getInitialHourlyPositon(int position) {
        if (position <= 1) {
            return 0;
        } else {
            boolean foundFirstNight = false;
            final boolean[] isNightTime = forecastDetailAdapter.getNightTimes();
            int selPos = 0;
            if (isNightTime != null) {
                int length = isNightTime.length;

                for (int i = 0; i < length; i++) {
                    if (isNightTime[i] && !foundFirstNight) {
                        foundFirstNight = true;
                    }
                    if (!isNightTime[i] && foundFirstNight) {
                        selPos = i;
                        break;
                    }
                }
            }
            return selPos;
        }
    }

    /**
     * Offsets are absolute pixels relative to the view's layout position. fillAfter holds the end
     * state, an accelerate factor of 1.0 starts slow and speeds up, and a duration of 0 jumps
     * straight to the end.
     */
    private void animateView(int fromX, int toX, int fromY, int toY, View viewToAnimate, boolean fillAfter,
            Animation.AnimationListener listener, int duration) {
        TranslateAnimation ta = new TranslateAnimation(fromX, toX, fromY, toY);
        ta.setDuration(duration);
        if (listener != null) {
            ta.setAnimationListener(listener);
        }
        ta.setFillAfter(fillAfter);
        ta.setInterpolator(new AccelerateInterpolator(1.0F));
        viewToAnimate.startAnimation(ta);
    }

    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * this object.
     */
    private Handler handler = new Handler();

    /**
     * Reverses addHourlyForecastView; it runs only from the delayed post in
     * hideHourlyForecastView.
     */
    private Runnable removeHourlyForecastView = new Runnable() {

        @Override
        public void run() {
            mainLayout.removeView(hourlyForecastView);
            mainLayout.removeView(gestureOverlayView);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    };

    /**
     * Updates the header from the topmost visible row: always on the first callback after display,
     * and afterwards only when that row's day part changes. Example: scrolling from row 5 to row 6
     * within the same day part leaves the header untouched.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisItem, int visibleItemCount, int totalItemCount) {
        if (hourlyForecastView != null) {
            int lastVisibleItem = portraitListView.getLastVisiblePosition();
            int firstVisibleItem = firstVisItem;
            if (narrativeForecastResult != null) {
                int first = forecastDetailAdapter.getDayPart(firstVisibleItem);
                int firstHour = forecastDetailAdapter.getFirstHours(firstVisibleItem);
                boolean isNightF = false;
                // The night flag is read only while the last visible row is below numberOfHours;
                // otherwise the header gets day colours.
                if (firstVisibleItem >= 0 && lastVisibleItem < numberOfHours) {
                    isNightF = forecastDetailAdapter.getIsNight(firstVisibleItem);
                }
                if (count == 0) {
                    hourlyHeader.setData(firstHour, first, narrativeForecastResult, isNightF, snapshot2);
                    count = 1;
                }
                if (first != lastItem) {
                    hourlyHeader.setData(firstHour, first, narrativeForecastResult, isNightF, snapshot2);
                }
                lastItem = first;
            } else {
                Log.i(TAG, "narrativeForecastResult scroll:" + narrativeForecastResult);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * When onOrientationChange is true, the slide back runs with duration 0 and the views are
     * removed at once instead of after the delayed post; otherwise the animated hide runs. In both
     * cases the ten-day list loses its touch routing, the indicator and pager are re-enabled with
     * paging, scroll tracking is reset and location updates stop.
     */
    public void onBackPress(boolean onOrientationChange) {
        if (hourlyForecastView != null) {
            if (onOrientationChange == true) {
                mainLayout.setBackgroundColor(activity.getResources().getColor(R.color.transparent_background));
                animateView(-hourlyForecastWidth, 0, 0, 0, pager, true, null, 0);
                animateView(-hourlyForecastWidth, 0, 0, 0, indicator, true, null, 0);
                isVisible = false;
                mainLayout.removeView(hourlyForecastView);
                mainLayout.removeView(gestureOverlayView);
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                hideHourlyForecastView();
            }
            tenDayView.setEnabled(true);
            tenDayView.setOnTouchListener(null);
            final TabPageIndicator tabIndicator = (TabPageIndicator) activity.findViewById(R.id.indicator);
            if (tabIndicator != null) {
                   tabIndicator.setEnabled(true);
            }
            SwipingDisabledViewPager viewPager = (SwipingDisabledViewPager) activity.findViewById(R.id.pager);
            viewPager.setEnabled(true);
            viewPager.setPagingEnabled(true);
            count = 0;
            lastItem = -1;
            LocationChangeBroadcaster.get().removeListener(this);
        }
    }

    /**
     * The next successful response reloads the adapters and jumps the list back to row 0.
     */
    public void updateLocation(TwcLocation location) {
        this.location = location;
        shouldResetListSelection = true;
        makeDataCalls();
    }

    /**
     * Handles the combined response. Adapter and header updates are posted with runOnUiThread, so
     * onFinished itself can be called from another thread.
     */
    private class ForecastComboWeatherReceiver extends ComboWeatherReceiver {

        public ForecastComboWeatherReceiver(Set<WeatherType> weatherSet) {
            super(weatherSet);
        }

        @Override
        public void onFinished(final ComboWeatherResponse response) {
            if (!response.hasErrors()) {
            final ComboWeatherResponse comboResponse = response;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.i(TAG, "ForecastComboWeatherReceiver dataupdate!");
                        // Stored in the static field, so later fill calls skip their request.
                        narrativeForecastResult = (NarrativeForecast) comboResponse.getResponse(WeatherType.NarrativeForecast);
                        if (forecastDetailAdapter != null) {
                            Log.i(TAG, "ForecastComboWeatherReceiver dataupdate!");
                            forecastDetailAdapter.dataUpdated(comboResponse);
                            // The header is refreshed for the starting row of the current page.
                            // This needs snapshot2, which only onChange sets.
                            numberOfHours = forecastDetailAdapter.getCount();
                            int hourlyPosition = getInitialHourlyPositon(position);
                            int first = forecastDetailAdapter.getDayPart(hourlyPosition);
                            int firstHour = forecastDetailAdapter.getFirstHours(hourlyPosition);
                            boolean isNightF = forecastDetailAdapter.getIsNight(hourlyPosition);
                            if (narrativeForecastResult != null && snapshot2 != null) {
                                hourlyHeader.setData(firstHour, first, narrativeForecastResult, isNightF, snapshot2);
                            }
                        }
                        if (dayNightListAdapter != null) {
                            dayNightListAdapter.dataUpdated(comboResponse);
                        }
                    }
                });
                // The flag is read on the calling thread, not inside the UI runnable. The reset is
                // posted through the handler 300 ms later and clears both the page index and the
                // list selection.
                if (shouldResetListSelection) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (portraitListView != null) {
                                position = 0;
                                portraitListView.setSelection(0);
                            }
                        }
                    }, 300);
                    shouldResetListSelection = false;
                }
            } else {
                // On error the adapters, the header and the reset flag stay unchanged, so a
                // pending reset waits for the next successful response.
                ExceptionUtil.logExceptionError(TAG, "onFinished(): ", response.getFirstError());
                Log.i(TAG, "onerror");
            }
        }
    }

    /**
     * Each location change stores the snapshot for the header and requests data for the snapshot's
     * current location.
     */
    @Override
    public void onChange(LocationChange change) {
        snapshot2 = change.getSnapshot();
        final TwcLocation location = snapshot2.getCurrentLocation();
        this.location = location;
        makeDataCalls();
    }

    /**
     * The header holds two identical copies of the date, day part and phrase text. Each setData
     * writes to both copies and flips the ViewSwitcher, so every update switches which copy is
     * shown.
     */
    private static final class ViewHolderHourlyHeader {
        private final TextView txtDayDate;

        private final TextView txtWeatherDetail;

        private final TextView txtDay;
        
        private final TextView txtDayDate_one;

        private final TextView txtWeatherDetail_one;

        private final TextView txtDay_one;
        
        private final ViewSwitcher viewSwitcher;
        
        private final LinearLayout ll1;
        
        private final LinearLayout ll2;

        private final LinearLayout llMain;
        ViewHolderHourlyHeader(View view) {
            txtDayDate = (TextView) view.findViewById(R.id.txt_fortyeight_day_date);
            txtWeatherDetail = (TextView) view.findViewById(R.id.txt_fortyeight_weather_detail);
            txtDay = (TextView) view.findViewById(R.id.txt_fortyeight_date);
            txtDayDate_one = (TextView) view.findViewById(R.id.txt_fortyeight_day_date_one);
            txtWeatherDetail_one = (TextView) view.findViewById(R.id.txt_fortyeight_weather_detail_one);
            txtDay_one = (TextView) view.findViewById(R.id.txt_fortyeight_date_one);
           viewSwitcher = (ViewSwitcher)view.findViewById(R.id.viewSwitcher);
           ll1 = (LinearLayout)view.findViewById(R.id.ll1);
           ll2 = (LinearLayout)view.findViewById(R.id.ll2);
           llMain = (LinearLayout)view.findViewById(R.id.ll_main);
        }
        
        

        /**
         * position indexes the narrative day parts. Colours are set whenever a forecast is given,
         * but the text and the switch happen only with a snapshot, whose current location supplies
         * the time zone for the day of month.
         */
        public void setData(int datePosition, int position, NarrativeForecast narrativeForecast, boolean isNight,
                SavedLocationsSnapshot snapshot) {
            if (narrativeForecast != null) { 
                if (isNight) {
                    int color =  FlagshipApplication.getRootContext().getResources().getColor(R.color.hourly_night); 
                    llMain.setBackgroundColor(color);
                    ll2.setBackgroundColor(color);
                    ll1.setBackgroundColor(color);
                } else {
                    // 0 is a fully transparent colour, which lets the panel's own background show
                    // through.
                    llMain.setBackgroundColor(0);
                    ll2.setBackgroundColor(0);
                    ll1.setBackgroundColor(0);
                }
                if (snapshot != null) {
                    final TwcLocation location = snapshot.getCurrentLocation();
                    final UnixTime date = new UnixTime(narrativeForecast.getDate(position), location.getTimeZone());
                    final String date1 = date.getDayOfMonth() + "";
                    if (txtDay != null) {
                        txtDay.setText(date1);
                    }
                    if (txtDay_one != null) {
                        txtDay_one.setText(date1);
                    }
                    txtDayDate.setText(narrativeForecast.getDayPart(position).toUpperCase(Locale.getDefault()));
                    txtWeatherDetail.setText(narrativeForecast.getPhrase(position));
                    txtDayDate_one.setText(narrativeForecast.getDayPart(position).toUpperCase(Locale.getDefault()));
                    txtWeatherDetail_one.setText(narrativeForecast.getPhrase(position));
                    if(viewSwitcher.getDisplayedChild() == 0) {
                        Log.i("HourlyForecast", "reached 0");
                        viewSwitcher.showNext();
                    }
                    else {
                        Log.i("HourlyForecast", "reached non 0");
                        viewSwitcher.showPrevious();
                    }
                }
            }
        }
    }
}
