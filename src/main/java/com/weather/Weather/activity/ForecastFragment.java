/*
 * Shows the daily forecast for one location as a list in portrait or a grid in landscape, inside a
 * tabbed, swipeable pager. When the base class reports a current or initial location change, it
 * requests current conditions and the daily forecast together. The shared receiver then pushes the
 * response into the list adapter on the UI thread. A portrait row tap opens an in-place
 * hourly/detail view through HourlyForecast and locks the pager, tabs and main layout, which also
 * switches the ad slot to the detail one; a landscape tap starts ForecastDetailActivity instead. A
 * last-updated label is set on resume and keeps rescheduling itself through UpdateTimeableHandler
 * until onPause clears its messages.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solveren.Weather.R;
import com.viewpagerindicator.TabPageIndicator;
import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.dfpp.ads.AdCallData;
import com.weather.Weather.dfpp.ads.TwcAdView;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.LastUpdatedUtil;
import com.weather.Weather.util.UIUtil;
import com.weather.Weather.view.ForecastListAdapter;
import com.weather.Weather.view.SwipingDisabledViewPager;
import com.weather.Weather.view.TutorialViewHelper;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.util.ExceptionUtil;
import com.weather.dal.weatherconnections.Refresh;

import java.util.EnumSet;
import java.util.Set;

public class ForecastFragment extends BaseWeatherFragment implements UpdateTimeable {

	private static String TAG = "ForecastFragment";
	private static final boolean LOG_UI = FlagshipApplication.LOG_UI;
	/**
	 * Both weather types are fetched in one combined request; the receiver is built with this set.
	 */
	private final static Set<WeatherType> weatherSet = EnumSet.of(WeatherType.CurrentConditions,
																  WeatherType.DailyForecast);
	/**
	 * One receiver serves every request made in onChange, so responses for any location land in
	 * the same adapter.
	 */
	private final ForecastComboWeatherReceiver comboWeatherReceiver = new ForecastComboWeatherReceiver(weatherSet);
	private ListView portraitAdapterView = null;
	private ForecastListAdapter forecastListAdapter;
	private HourlyForecast hourlyForecast;
	private RelativeLayout mainLayout = null;
	/**
	 * Chooses the ad slot name; within this file it only becomes true, through
	 * disableControlsOnMain.
	 */
	private boolean isPortraitDetailed = false;
	private final UpdateTimeableHandler updateTimeableHandler = new UpdateTimeableHandler(this);
	private TextView lastUpdatedView;
	/**
	 * Static, so shared by every instance; when false it suppresses ad refreshes and the next
	 * display-page beacon.
	 */
	static boolean makeAdOrBeaconCalls = true;

	public ForecastFragment() {

	}

	/**
	 * Keeps the location, a fragment name and the tab position in the arguments bundle, which the
	 * framework retains when it recreates the fragment.
	 */
	public static ForecastFragment newInstance(TwcLocation location, int position) {
		final ForecastFragment ff = new ForecastFragment();
		final Bundle args = new Bundle();
		args.putSerializable("location", location);
		args.putString("fragmentName", "forecast fragment");
		args.putInt("tabPosition", position);
		ff.setArguments(args);
		return ff;
	}

	@Override
	public void updateOnVisible() {
		if (LOG_UI) {
			Log.d(TAG, "ads- updateOnVisible in " + getSlotName() + ", v?=" + isVisible() + ", tp=" +
					 tabPosition + ", v2?=" + this.isActuallyVisible);
		}
		// The outer test needs the base class's resumed and visible flags; the inner one adds the
		// framework's own isVisible(), so all must hold before an ad is queued.
		if (isResumed && isActuallyVisible && makeAdOrBeaconCalls) {
			if (isVisible() && isActuallyVisible) {
				TwcAdView.queueRefresh(getActivity(), new AdCallData(location, getSlotName()));
			}
		}
	}

	@Override
	public void onChange(LocationChange change) {
		super.onChange(change);
		if (LOG_UI) {
			Log.d(TAG, "ads- onChange in " + getSlotName() + ", v?=" + isVisible() +
					", tp=" + tabPosition + ", v2?=" + this.isActuallyVisible + ", loc=" + this.location);
		}
		// Other change flags are handled only by the superclass; a fetch is made just for current
		// or initial changes.
		if (change.getFlags().contains(LocationChange.Flags.CURRENT) || change.getFlags()
				.contains(LocationChange.Flags.INITIAL)) {
			if (this.location == null) {
				Log.e(TAG, "ads- In ForecastFragment.onChange. Got location null. Investigate");
			} else {
				// A new connection per request but the shared receiver; resetHourlyForecast then
				// points an existing hourly view at the new location.
				final ComboWeatherConnection comboWeatherConnection = new ComboWeatherConnection(comboWeatherReceiver);
				comboWeatherConnection.request(this.location, null, false);
				resetHourlyForecast();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		if (LOG_UI) {
			Log.d(TAG, "Oncreate of forecast fragment " + location);
		}
		View view = inflater.inflate(R.layout.forecast_basic, container, false);

		// Which view exists depends on the inflated layout variant: if the portrait ListView is
		// absent, the landscape GridView is assumed present.
		portraitAdapterView = (ListView) view.findViewById(R.id.forecast_adapter_view);
		GridView landscapeAdapterView = (GridView) view.findViewById(R.id.forecast_adapter_view_landscape);
		AbsListView adapterView = null;

		this.forecastListAdapter = new ForecastListAdapter(getActivity().getApplicationContext());

		if (portraitAdapterView != null) {
			// The header takes position 0 in the ListView, so click positions passed to
			// HourlyForecast count it.
			View forecastHeaderView = inflater.inflate(R.layout.forecast_header, null);
			portraitAdapterView.addHeaderView(forecastHeaderView);
			portraitAdapterView.setAdapter(forecastListAdapter);
			adapterView = portraitAdapterView;
		} else {
			landscapeAdapterView.setAdapter(forecastListAdapter);
			adapterView = landscapeAdapterView;
		}

		// The host activity must implement WeatherController or this cast throws.
		final WeatherController weatherController = (WeatherController) getActivity();
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				boolean portrait;
				// Orientation is read at click time, not when the view was created.
				Configuration mConfiguration = getResources().
						getConfiguration(); //Get the current configuration
				int orientation = mConfiguration.orientation; //Get the orientation

				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					portrait = true;
				} else {
					portrait = false;
				}
				// if the current orientation is landscape make an intent

				if (portrait) {
					if (hourlyForecast == null) {
						hourlyForecast = new HourlyForecast((SherlockFragmentActivity) getActivity(), location, ForecastFragment.this);
					}
					TwcAdView bannerAdView = (TwcAdView) getActivity().findViewById(R.id.banner_ad_view);
					TutorialViewHelper.hideTutorialHintsInOptionsMenu(weatherController.getOverFlowMenu());
					// Positions 0 to 2 pass true and later rows pass false; for position 2 this
					// gives true here, while landscape sets "hourly" only for positions up to 1.
					if (position > 2) {
						hourlyForecast.displayHourlyForecast(position, location, portraitAdapterView, false, bannerAdView);
					} else {
						hourlyForecast.displayHourlyForecast(position, location, portraitAdapterView, true, bannerAdView);
					}
					// Locking the controls sets the detail flag first, so the ad queued by
					// updateOnVisible uses the "weather.detail" slot.
					disableControlsOnMain();
					updateOnVisible();
				} else {
					Intent intent = new Intent(getActivity(), ForecastDetailActivity.class);
					intent.putExtra("location", location);
					intent.putExtra("hourly", position <= 1);
					intent.putExtra("position", position);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up in the activity's hierarchy rather than this fragment's view, so it may be
		// null and later code checks for that.
		lastUpdatedView = (TextView) getActivity().findViewById(R.id.forecast_last_updated_time);

		// The refresh icon is shown only on non-tablets, scaled to a square of the configured
		// size.
		if (!UIUtil.isTablet(FlagshipApplication.getRootContext()) && lastUpdatedView != null) {
			Drawable img = getResources().getDrawable(R.drawable.img_icon_refresh);
			int refresh_bounds = (int) getResources().getDimension(R.dimen.refresh_icon_bounds);
			img.setBounds(0, 0, refresh_bounds, refresh_bounds);
			lastUpdatedView.setCompoundDrawables(null, null, img, null);
		}
		Configuration mConfiguration = getResources().
				getConfiguration(); //Get the current configuration
		int orientation = mConfiguration.orientation; //Get the orientation

		// Created eagerly in portrait so resetHourlyForecast and sendDisplayPageBeacon can reach
		// it before the first tap.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (hourlyForecast == null) {
				hourlyForecast = new HourlyForecast((SherlockFragmentActivity) getActivity(), location, ForecastFragment.this);
			}
		}

	}

	/**
	 * @return ad slot name for the current view
	 */
	@Override
	protected String getSlotName() {
		return isPortraitDetailed ? "weather.detail" : "weather.10day";
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.lastUpdatedView == null) {
			Log.e(TAG, "In ForecastFragment.onResume. Got lastUpdateView null. Investigate");
		} else {
			final SavedLocationsSnapshot savedLocationsSnapshot = SavedLocations.get().createSnapshot();
			if (savedLocationsSnapshot.hasLocations()) {
				// Uses the last-updated time of the currently selected saved location; nothing is
				// shown when there are no saved locations.
				lastUpdatedValue = savedLocationsSnapshot.getLastUpdatedTime(savedLocationsSnapshot.getCurrentLocationIndex());
				updateLastUpdateTime();
			}
		}
	}

	@Override
	public void onPause() {
		// Pending time messages are dropped so the label is not updated while paused; onResume
		// starts the chain again.
		updateTimeableHandler.clearTimeMessages();
		super.onPause();
	}

	@Override
	protected void updateTimeStamp(final long lastUpdate) {
		if (LOG_UI) {
			Log.d(TAG, "in updateTimeStamp with value: " + lastUpdate);
		}
		this.lastUpdatedValue = lastUpdate;
		updateLastUpdateTime();
	}

	@Override
	public void updateLastUpdateTime() {
		final Activity activity = getActivity();
		if ((lastUpdatedView != null) && (activity != null)) {
			// The string is computed here and posted to the UI thread, so the method works when
			// called from the handler or a receiver callback.
			final String lastUpdatedString = LastUpdatedUtil.calculateLastUpdatedString(getActivity(), lastUpdatedValue);
			if (LOG_UI) {
				Log.d(TAG, "in updateLastUpdateTime before updating string with: " + lastUpdatedString);
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lastUpdatedView.setText(lastUpdatedString);
				}
			});
			// Each update schedules the next one; a delay of zero or less ends the chain.
			final long delayMillis = LastUpdatedUtil.calculateDelayBeforeNextUpdate(lastUpdatedValue);
			if (delayMillis > 0) {
				updateTimeableHandler.updateTimeDelayed(delayMillis);
			}
		}
	}

	@Override
	protected void sendDisplayPageBeacon() {
		// The beacon name follows whether the hourly/detail view is currently showing.
		if (makeAdOrBeaconCalls) {
			if (hourlyForecast != null && hourlyForecast.isVisible()) {
				TwcCfgBeacons.sendBeacon(getActivity(), "display-page:weather:detail");
			} else {
				TwcCfgBeacons.sendBeacon(getActivity(), "display-page:weather:10day");
			}
		} else {
			// A false flag skips exactly one beacon and is then restored, so later calls send
			// again.
			makeAdOrBeaconCalls = true;
		}
	}

	/**
	 * Static, so it holds no reference to the fragment; a click refreshes whichever saved location
	 * is current at click time.
	 */
	static class LastUpdateListener implements View.OnClickListener {

		public LastUpdateListener() {
		}

		@Override
		public void onClick(View v) {
			final SavedLocationsSnapshot savedLocationsSnapshot = SavedLocations.get().createSnapshot();
			if (savedLocationsSnapshot.hasLocations()) {
				final TwcLocation loc = savedLocationsSnapshot.getCurrentLocation();
				Refresh.get().refreshLocation(loc);
			}
		}
	}

	private final class ForecastComboWeatherReceiver extends ComboWeatherReceiver {

		public ForecastComboWeatherReceiver(Set<WeatherType> weatherSet) {
			super(weatherSet);
		}

		@Override
		public void onFinished(ComboWeatherResponse response) {
			if (!response.hasErrors()) {
				final ComboWeatherResponse comboResponse = response;
				final Activity activity = getActivity();
				// getActivity() is null once the fragment is detached, in which case the response
				// is dropped.
				if (activity != null) {
					ForecastFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							forecastListAdapter.dataUpdated(comboResponse);
							if (ForecastFragment.this.lastUpdatedView != null) {
								// The label becomes clickable only after a successful response; a
								// new listener replaces the old one each time.
								ForecastFragment.this.lastUpdatedView.setOnClickListener(new LastUpdateListener());
							}
						}
					});
				}
			} else {
				// Failed responses leave the adapter showing its previous data.
				ExceptionUtil.logExceptionError(TAG, "onFinished(): ", response.getFirstError());
			}
		}
	}

	public HourlyForecast getHf() {
		return hourlyForecast;
	}

	public void setPortraitDetailed(boolean isPortraitDetailed) {
		this.isPortraitDetailed = isPortraitDetailed;
	}

	public void resetHourlyForecast() {
		if (hourlyForecast != null) {
			hourlyForecast.updateLocation(location);
		}
	}

	/**
	 * The pager is not null-checked, so the activity layout must contain it;
	 * setPortraitDetailed(true) switches the ad slot and nothing here re-enables these controls.
	 */
	public void disableControlsOnMain() {
		if (portraitAdapterView != null) {
			portraitAdapterView.setEnabled(false);
		}

		mainLayout = (RelativeLayout) getActivity().findViewById(R.id.mainLayout);
		if (mainLayout != null) {
			mainLayout.setEnabled(false);
		}

		TabPageIndicator indicator = (TabPageIndicator) getActivity().findViewById(R.id.indicator);
		if (indicator != null) {
			indicator.setEnabled(false);
		}

		SwipingDisabledViewPager pager = (SwipingDisabledViewPager) getActivity().findViewById(R.id.pager);
		pager.setEnabled(false);
		pager.setPagingEnabled(false);

		setPortraitDetailed(true);
	}

}
