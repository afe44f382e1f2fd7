/*
 * Runs the current-conditions tab for one location. On resume it reads the location's last-updated
 * time from saved locations and shows it in a label. That label keeps itself current through a
 * handler that calls back after a delay, and the callbacks stop when the fragment pauses. Location
 * changes start a combined request for five weather types. The receiver's onFinished passes the
 * response to the expanded now view, makes the label a manual-refresh button, shows or hides the
 * severe-alert icon and scrolling text, and picks a background from the current-conditions icon.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.dfpp.ads.AdCallData;
import com.weather.Weather.dfpp.ads.TwcAdView;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.LastUpdatedUtil;
import com.weather.Weather.util.UIUtil;
import com.weather.Weather.view.ExpandedNowView;
import com.weather.Weather.view.TutorialViewHelper;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.util.ExceptionUtil;
import com.weather.dal.weatherconnections.Refresh;

import java.util.EnumSet;
import java.util.Set;

public final class NowFragment extends AbstractSponsoredFragment implements UpdateTimeable {

	private static final String TAG = "NowFragment";
	private static final boolean LOG_UI = FlagshipApplication.LOG_UI;
	/**
	 * The set of weather types fetched together in one combined request; the receiver below is
	 * built with exactly this set.
	 */
	private static final Set<WeatherType> weatherSet = EnumSet.of(WeatherType.CurrentConditions,
			WeatherType.DailyForecast, WeatherType.SunriseSunset, WeatherType.WeatherAlerts, WeatherType.Wwir);

	/**
	 * One receiver instance serves every request that onChange starts, so each response arrives in
	 * the same onFinished.
	 */
	private final NowComboWeatherReceiver comboWeatherReceiver = new NowComboWeatherReceiver(weatherSet);
			
	private TextView lastUpdatedView;
	/**
	 * Calls back into updateLastUpdateTime after a delay; its pending messages are cleared in
	 * onPause.
	 */
	private final UpdateTimeableHandler updateTimeableHandler = new UpdateTimeableHandler(this);

	/**
	 * Stores the location, a fixed fragment name and the tab position as fragment arguments, which
	 * Android keeps when it re-creates the fragment.
	 */
	public static NowFragment newInstance(final TwcLocation loc, final int pos) {
		final NowFragment fragment = new NowFragment();

		final Bundle args = new Bundle();
		args.putSerializable("location", loc);
		args.putString("fragmentName", "now fragment");
		args.putInt("tabPosition", pos);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (LOG_UI) {
			Log.d(TAG, "OnCreateView of now fragment" + location);
		}
		
		View v = inflater.inflate(R.layout.now_basic, container, false);
		// Reset each time the view is inflated, so a re-created view starts in the same state as
		// the first one.
		firstTimeOverride = true;
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Looked up in the activity's hierarchy rather than this fragment's view; until this runs
		// the field is null, which onResume and updateLastUpdateTime guard against.
		lastUpdatedView = (TextView) getActivity().findViewById(R.id.last_updated_time);
	}

	@Override
	public void onPause() {
		// Stops the self-rescheduling label refresh while paused; onResume starts it again through
		// updateLastUpdateTime.
		this.updateTimeableHandler.clearTimeMessages();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity parent = getActivity();
		RelativeLayout mainLayout = (RelativeLayout) parent.findViewById(R.id.mainLayout);
		// Uses the TUTORIAL_NOW preference key to show this tab's tutorial only on first use.
		TutorialViewHelper.displayTutorialOnFirstUse(parent, mainLayout, TwcPrefs.Keys.TUTORIAL_NOW);
		setLastUpdatedViewWidth();
	}

	/**
	 * we have two text views one for displaying the last updated value and another
	 * icon to refresh. this method makes the text view extend till the icon.
     */
	private void setLastUpdatedViewWidth() {
		DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iconWidth = getResources().getDimensionPixelOffset(R.dimen.clickable_region_width);
        // For example, a 1080 px wide display with a 120 px clickable region gives the label a
        // width of 960 px.
        int width = dm.widthPixels - iconWidth;
		lastUpdatedView.setWidth(width);
	}

	@Override	
	public void onResume() {
		super.onResume();
		
		if (lastUpdatedView == null) {
			Log.e(TAG, "In NowFragment.onResume. Got lastUpdateView null. Investigate");
		} else {
			// Takes the time for the snapshot's current location index, not this fragment's own
			// locationIndex; with no saved locations the label is left as it was.
			final SavedLocationsSnapshot snap = SavedLocations.get().createSnapshot();
			if (snap.hasLocations()) {
				lastUpdatedValue = snap.getLastUpdatedTime(snap.getCurrentLocationIndex());
				updateLastUpdateTime();
			}
		}
	}
	
	/**
	 * Opens the alert screen for this fragment's location, passed under the same "location" key
	 * used in newInstance.
	 */
	private final void severeWeather() {
		final Intent weatherAlertIntent = new Intent(getActivity(),SevereWeatherAlertActivity.class);
		Bundle weatherParam= new Bundle();
		weatherParam.putSerializable("location", location);
		weatherAlertIntent.putExtras(weatherParam);
		startActivity(weatherAlertIntent);
		
	}
	
	
	

	@Override
	public void onChange(LocationChange ch) {
		super.onChange(ch);
		EnumSet<LocationChange.Flags> flags = ch.getFlags();
		// An UPDATED change counts only when it is for this fragment's own index, while CURRENT or
		// INITIAL triggers a fetch whatever the index.
		boolean isUpdatedForILoc = flags.contains(LocationChange.Flags.UPDATED) && ch.getIndex() == locationIndex;
		if (flags.contains(LocationChange.Flags.CURRENT) || flags.contains(LocationChange.Flags.INITIAL) || isUpdatedForILoc) {
			if (location == null) {
				Log.e(TAG, "ads- In NowFragment.onChange. Got location null. Investigate");
			} else {
				final ComboWeatherConnection connection = new ComboWeatherConnection(comboWeatherReceiver);
				connection.request(location, null, false);
			}
		}
	}

	@Override
	protected String getSlotName() {
		return "weather.now";
	}

	@Override
	protected String getLabel() {
		return "NowFragment";
	}

	@Override
	protected View getAdClickableArea() {
		return getView().findViewById(R.id.clickable_region);
	}

	@Override
	protected void updateTimeStamp(long loadTime) {
		if (LOG_UI) {
			Log.d(TAG, "in updateTimeStamp with value: " + loadTime);
		}
		// Stores the new time and then follows the same display path that onResume uses.
		lastUpdatedValue = loadTime;
		updateLastUpdateTime();
	}
	
	// Shows the last updated text and schedules the next refresh of it when one is due.
	@Override
	public void updateLastUpdateTime() {
		final Activity activity = this.getActivity();
		if (lastUpdatedView == null || activity == null) {
			return;
		}

		// The string is built on the calling thread, and only the setText is posted to the UI
		// thread.
		final String s = LastUpdatedUtil.calculateLastUpdatedString(getActivity(), lastUpdatedValue);
		if (LOG_UI) {
			Log.d(TAG, "in updateLastUpdateTime before updating string with: " + s);
		}
		activity.runOnUiThread(new Runnable () {
			public void run() {
				lastUpdatedView.setText(s);
			}
		});

		// A delay of zero or less schedules nothing more; a positive one makes the handler call
		// this method again, which repeats until onPause clears the messages.
		long delay = LastUpdatedUtil.calculateDelayBeforeNextUpdate(lastUpdatedValue);

		if (delay > 0) {
			updateTimeableHandler.updateTimeDelayed(delay);
		}
	}
	
	@Override
	public void updateOnVisible() {
		if (LOG_UI) {
			Log.d(TAG, "ads- updateOnVisible in " + getSlotName() + ", v?=" + this.isVisible() + ", tp=" + this.tabPosition + ", v2?=" + this.isActuallyVisible);
		}
		
    	// An ad refresh is queued only when the fragment is resumed and actually visible; first
    	// the expanded now view is collapsed.
    	if (this.isResumed && this.isActuallyVisible && this.isVisible() && this.isActuallyVisible) {
    		// Collapse the Results on the ExpandedNowView
       		final ExpandedNowView enView = (ExpandedNowView)getActivity().findViewById(R.id.expand_view);
       		enView.closeNowView(getActivity());
    		
       		if (LOG_UI) {
    			Log.d(TAG, "Ad call for fragment: " + fragmentName + ", isFullscreenAd=" + isFullscreenAd());
    		}
       		// A full-screen ad hides the banner before the slot refresh is queued.
       		if (this.isFullscreenAd()) {
				showBanner(false);
       		}    		
        	TwcAdView.queueRefresh(getActivity(), new AdCallData(this.location, this.getSlotName()));
    	}
    }
	
	@Override
	protected void sendDisplayPageBeacon() {
		Log.d(TAG, "cfg- sendDisplayPageBeacon:nowfragment");
		TwcCfgBeacons.sendBeacon(getActivity(), "display-page:now");
	}

	private final class NowComboWeatherReceiver extends ComboWeatherReceiver {
		public NowComboWeatherReceiver(Set<WeatherType> weatherSet) {
			super(weatherSet);
		}

		@Override
		public void onFinished(final ComboWeatherResponse comboResponse) {
			if (LOG_UI) {
				Log.d(TAG, "ads- wx onFinished in " + getSlotName());
			}
			Activity activity = getActivity();
			// Activity and resumed state are checked again before each step, because the fragment
			// can be detached or paused while the response is being handled.
			if (activity == null || !isResumed ) {
				return;
			}
			final ExpandedNowView enView = (ExpandedNowView)activity.findViewById(R.id.expand_view);
			// Called directly on the thread that delivered the response, not posted to the UI
			// thread.
			enView.dataUpdated(comboResponse);
			activity = getActivity();
			if (activity == null || !isResumed ) {
				return;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only phones get the refresh icon; if loading it throws, run returns before
					// the click listener is attached, so the label is not clickable.
					if (!UIUtil.isTablet(FlagshipApplication.getRootContext())) {
						try {
							//add refresh icon
							Drawable img = getResources().getDrawable(R.drawable.img_icon_refresh);
							// Width is set equal to height, so the icon is drawn square at the
							// refresh_icon_bounds size.
							int h = (int) getResources().getDimension(R.dimen.refresh_icon_bounds);
							int w = h;

							img.setBounds(0, 0, w, h);
							lastUpdatedView.setCompoundDrawables(img, null, null, null);
						}
						catch (Throwable e) {
							e.printStackTrace();
							return ;
						}
					}
					
					lastUpdatedView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.i(TAG, "in lastUpdatedView.onClick");
							// A tap refreshes only this fragment's location.
							Refresh.get().refreshLocation(location);
						}
					});
				}
			});

			activity = getActivity();
			if (activity == null || !isResumed ) {
				return;
			}
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again here because this runnable runs later on the UI thread, after
					// the outer checks.
					Activity activity = getActivity();
					if (activity == null || !isResumed ) {
						return;
					}
					RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.now_frame);
					final ImageView weatherAlertIcon = (ImageView) rl.findViewById(R.id.severeimage);
					if (weatherAlertIcon == null) {
						Log.e(TAG, "Got null weatherAlertIcon in NowFragment run");
					} else {
						final TextView weatherAlertText = (TextView) rl.findViewById(R.id.red_alert);
						weatherAlertText.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "tab-selected:severe");
								severeWeather();
								}
						});
						weatherAlertIcon.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "tap-to-severe-alert");
								severeWeather();
								}
						});
						
						// If the alerts response is missing, the error is logged and both the icon
						// and the text are hidden.
						if (comboResponse.hasResponse(WeatherType.WeatherAlerts)) {
							WeatherAlerts result = (WeatherAlerts) comboResponse.getResponse(WeatherType.WeatherAlerts);
							if (LOG_UI) {
								Log.d(TAG, "result size:" + result.size());
							}
							
							// no alert. so remove the icon.
							if (result.size() == 0) {
								weatherAlertIcon.setVisibility(View.GONE);
								weatherAlertText.setVisibility(View.GONE);
							} else {
								// Only levels 3 and 2 show the icon; the level is set on the first
								// layer's LevelListDrawable to pick its image. Any other value
								// hides the icon, but the text below can still be shown.
								int severity = result.getLowestSeverity();
								if (severity == 3 || severity == 2) {
									if (LOG_UI) {
										Log.d(TAG, "severity-------" + severity);
									}
									weatherAlertIcon.setVisibility(View.VISIBLE);
							        LayerDrawable layerDrawable = (LayerDrawable)weatherAlertIcon.getDrawable();
							        LevelListDrawable llSevere = (LevelListDrawable) layerDrawable.getDrawable(0);
							        llSevere.setLevel(severity);
								} else {
									weatherAlertIcon.setVisibility(View.GONE);
								}
								
								// The text is shown whenever it is non-empty, independently of the
								// icon.
								String toast = result.getRedAlertString();
								int l = toast.length();
								if (l > 0) {
									// repeat short alert text so the selected marquee keeps scrolling
									weatherAlertText.setVisibility(View.VISIBLE);
									weatherAlertText.setSelected(true);
									weatherAlertText.setTextColor(Color.WHITE);
									activity = getActivity();
									if (activity != null) {
										// Example: on a phone a 25-character text is under 30, so
										// four copies joined by five spaces give 4×25+3×5 = 115
										// characters. Texts at or over the last threshold (200 on
										// tablets, 80 on phones) are left unrepeated.
										if(UIUtil.isTablet(activity)) {
											if (l < 10) {
												toast = toast + "     " + toast + "     " + toast + "     " + toast + "     " + toast + "     " + toast;
											} else if (l < 50) {
												toast = toast + "     " + toast + "     " + toast + "     " + toast;
											} else if (l < 100) {
												toast = toast + "     " + toast + "     " + toast;
											} else if (l < 200) {
												toast = toast + "     " + toast;
											}
										} else {
											if (l < 30) {
												toast = toast + "     " + toast + "     " + toast + "     " + toast;
											} else if (l < 50) {
												toast = toast + "     " + toast + "     " + toast;
											} else if (l < 80) {
												toast = toast + "     " + toast;
											}
										}
										weatherAlertText.setText(toast);
									}
								} else {
									weatherAlertText.setVisibility(View.GONE);								
								}
							}
						} else {
							ExceptionUtil.logExceptionWarning("NowFragment", "onFinished(): ", comboResponse.getError(WeatherType.WeatherAlerts));
	
							weatherAlertIcon.setVisibility(View.GONE);
							weatherAlertText.setVisibility(View.GONE);
						}
					}
				}
			});
			
			// cc section here.
			if (comboResponse.hasResponse(WeatherType.CurrentConditions)) {
				final CurrentConditions cc = (CurrentConditions) comboResponse.getResponse(WeatherType.CurrentConditions);
				// The icon's ad string is worked out on the receiver's thread and passed to
				// guessBackground to choose the background.
				String cnd = cc.getWxIcon().getFormatted(44).getAdString();
				if (LOG_UI) {
					Log.d(TAG, "ads- wx.run slot=" + NowFragment.this.getSlotName() + ", cnd=" + cnd);
				}
				guessBackground(false, cnd, "NF.cwr.onFinished");
			} else {
				// With no current-conditions response the warning is logged and guessBackground is
				// not called, so the background stays as it was.
				ExceptionUtil.logExceptionWarning("NowFragment", "onFinished(): ", comboResponse.getError(WeatherType.CurrentConditions));
			}
		}
	}
}
