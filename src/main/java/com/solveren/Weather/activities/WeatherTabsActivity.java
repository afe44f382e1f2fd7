package com.solveren.Weather.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.AdImage;
import com.solveren.Weather.data.ads.AdCallHandler;
import com.solveren.Weather.data.twcBaseWeatherData;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.interfaces.BeaconPage;
import com.solveren.Weather.utils.DataConverter;
import com.solveren.Weather.utils.StringLocation;
import com.solveren.Weather.utils.StringPlaces;

/**
 * The older generation's place screen, started for a result by WeatherMainActivity: the current
 * place's conditions and forecast days; a side swipe on the days moves through the saved places.
 * Its result code is the screen to open next: back returns to the summary. Its banner ad is
 * loaded as the map's is, and a tap on it opens AdActivity for the TABS caller.
 */
public class WeatherTabsActivity extends WeatherTabActivity implements WeatherConstants, BeaconPage {

	/** The ad of this screen, as AdActivity reads it for its TABS caller. */
	public static AdCallHandler mAdCallHandler;

	private SharedPreferences mPrefs;
	private StringPlaces mPlaces;
	private StringLocation mPlace;
	private ArrayAdapter<String> mDays;
	private twcCurrentConditions mCC;
	private AdImage mAdImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		mPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		mPlaces = new StringPlaces(mPrefs.getString(PREF_MYLOCATIONS, ""), true);
		// Without a stored current place the start_location string resource is used.
		mPlace = new StringLocation(mPrefs.getString(PREF_CURRENT_LOCATION, getString(R.string.start_location)));
		mDays = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.tabs_forecast)).setAdapter(mDays);
		WeatherSummaryActivity.showFactoid(this, R.id.tabs_factoid);

		final ImageView ad = (ImageView) findViewById(R.id.forecast_ad);
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent iAdWindow = new Intent(WeatherTabsActivity.this, AdActivity.class);
				iAdWindow.putExtra(AdActivity.CALLER, AdActivity.TABS);
				// Before any image has loaded AdActivity gets no image path.
				if (mAdImage != null)
					iAdWindow.putExtra("ImagePath", mAdImage.getImagePath());
				startActivity(iAdWindow);
			}
		});
		if (mAdCallHandler == null) {
			mAdCallHandler = new AdCallHandler();
		}
		// The handler is static; each screen puts in its own callback.
		mAdCallHandler.setHandler(new AdCallHandler.PostHandler() {
			@Override
			public void run(AdCallHandler ach) {
				// With no creative the ad is set at once without fetching an image.
				if (ach.mNoCreative) {
					showAd(ad);
					return;
				}
				mAdImage = new AdImage(WeatherTabsActivity.this, ach.getMStrImage(), new AdImage.PostHandler() {
					public void run(String response) {
						showAd(ad);
					}

					public void status(String status) {
					}

					public void error(int errorCode, String error) {
					}
				});
			}
		});
		show();
	}

	private void showAd(final ImageView ad) {
		// setBitmap touches the view, so it runs on the UI thread whichever thread calls showAd.
		runOnUiThread(new Runnable() {
			public void run() {
				mAdCallHandler.setBitmap(WeatherTabsActivity.this, ad, null, 0, mAdImage);
			}
		});
	}

	private void show() {
		((TextView) findViewById(R.id.tabs_place)).setText(mPlace.getDisplayName());
		((TextView) findViewById(R.id.tabs_now)).setText("");
		// The old place's text and days are cleared at once, so they never show under the new
		// place's name.
		mDays.clear();
		final DataConverter converter = new DataConverter(this);
		final twcCurrentConditions cc = new twcCurrentConditions();
		mCC = cc;
		cc.setHandler(new twcBaseWeatherData.PostHandler() {
			@Override
			public void run(String response) {
				// A reply for a place left by a later move is dropped, so two places' days never
				// mix.
				if (cc != mCC) {
					return;
				}
				((TextView) findViewById(R.id.tabs_now)).setText(cc.convertedTemperatureString(converter, WeatherTabsActivity.this) + "  "
						+ cc.Conditions());
				for (int i = 0; i < cc.getForecastDayCount(); i++) {
					final twcCurrentConditions.ForecastDay day = cc.getForecastDay(i);
					mDays.add(day.getDayofWeekShort() + "  " + day.convertedHighLowTemperatureString(converter, WeatherTabsActivity.this) + "  "
							+ day.getDayForecast().Conditions());
				}
				// The ad is requested only after the conditions arrive, with them.
				mAdCallHandler.Load(WeatherTabsActivity.this, cc, "tabs", WeatherMainActivity.getAdServerUrl(WeatherTabsActivity.this));
			}

			@Override
			public void error(int code, String error) {
			}

			@Override
			public void status(String status) {
			}
		});
		cc.UpdateLocation(mPlace.getLocationID(), this, false);
	}

	/** Moves by the step through the saved places, wrapping at either end, and keeps the choice. */
	private void move(int step) {
		// An empty list would make the modulo below divide by zero.
		if (mPlaces.size() == 0) {
			return;
		}
		// Adding size keeps the sum non-negative: with 3 places, index 0 and step -1 give (0 - 1 +
		// 3) % 3 = 2.
		final int index = (mPlaces.find(mPlace) + step + mPlaces.size()) % mPlaces.size();
		mPlace = mPlaces.getLocation(index);
		// commit stores the place at once, so the summary and a new tabs screen start from it.
		mPrefs.edit().putString(PREF_CURRENT_LOCATION, mPlace.getPreferencesString()).commit();
		show();
	}

	@Override
	public void nextLocation() {
		move(1);
	}

	@Override
	public void previousLocation() {
		move(-1);
	}

	@Override
	public void onBackPressed() {
		// Back returns to the summary instead of leaving the router with RESULT_CANCELED.
		setResult(ACTIVITY_SUMMARY);
		finish();
	}

	@Override
	public String adEnabled() {
		return "ads_y";
	}

	@Override
	public String getPageName() {
		return "/tabs";
	}

	@Override
	public String getPageNumber() {
		return "1";
	}

	@Override
	public String getClip() {
		return "nl";
	}

	@Override
	public String getLayer() {
		return "nl";
	}

	@Override
	public String getPoints() {
		return "nl";
	}
}
