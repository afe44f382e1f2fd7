package com.solveren.Weather.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.ads.AdCallHandler;
import com.solveren.Weather.data.twcBaseWeatherData;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.utils.DataConverter;
import com.solveren.Weather.utils.StringLocation;
import com.solveren.Weather.utils.StringPlaces;

/**
 * The older generation's place screen, started for a result by WeatherMainActivity: the current
 * place's conditions and forecast days; a side swipe on the days moves through the saved places.
 * Its result code is the screen to open next: back returns to the summary.
 */
public class WeatherTabsActivity extends WeatherTabActivity implements WeatherConstants {

	/** The ad of this screen, as AdActivity reads it for its TABS caller; nothing sets it yet. */
	public static AdCallHandler mAdCallHandler;

	private SharedPreferences mPrefs;
	private StringPlaces mPlaces;
	private StringLocation mPlace;
	private ArrayAdapter<String> mDays;
	private twcCurrentConditions mCC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		mPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		mPlaces = new StringPlaces(mPrefs.getString(PREF_MYLOCATIONS, ""), true);
		mPlace = new StringLocation(mPrefs.getString(PREF_CURRENT_LOCATION, getString(R.string.start_location)));
		mDays = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.tabs_forecast)).setAdapter(mDays);
		show();
	}

	private void show() {
		((TextView) findViewById(R.id.tabs_place)).setText(mPlace.getDisplayName());
		((TextView) findViewById(R.id.tabs_now)).setText("");
		mDays.clear();
		final DataConverter converter = new DataConverter(this);
		final twcCurrentConditions cc = new twcCurrentConditions();
		mCC = cc;
		cc.setHandler(new twcBaseWeatherData.PostHandler() {
			@Override
			public void run(String response) {
				if (cc != mCC) {
					return;
				}
				((TextView) findViewById(R.id.tabs_now)).setText(cc.convertedTemperatureString(converter, WeatherTabsActivity.this) + "  "
						+ cc.Conditions());
				for (int i = 0; i < cc.getForecastDayCount(); i++) {
					final twcCurrentConditions.ForecastDay day = cc.getForecastDay(i);
					mDays.add(day.getDayofWeekShort() + "  " + day.convertedHighLowTemperatureString(converter, WeatherTabsActivity.this) + "  "
							+ day.getDayForecast().adConditonString());
				}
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
		if (mPlaces.size() == 0) {
			return;
		}
		final int index = (mPlaces.find(mPlace) + step + mPlaces.size()) % mPlaces.size();
		mPlace = mPlaces.getLocation(index);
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
		setResult(ACTIVITY_SUMMARY);
		finish();
	}
}
