/*
 * Builds a list with one row per saved place, at first just the name, and starts a conditions
 * request per place whose handler rewrites that row by index and refreshes the adapter. A row tap
 * stores that place as current and closes with ACTIVITY_TABS; the map menu closes with
 * ACTIVITY_MAP. showFactoid is shared with WeatherTabsActivity.
 */
package com.solveren.Weather.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.Factoid.FactoidDB;
import com.solveren.Weather.data.twcBaseWeatherData;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.utils.DataConverter;
import com.solveren.Weather.utils.StringLocation;
import com.solveren.Weather.utils.StringPlaces;

import java.util.ArrayList;
import java.util.List;

/**
 * The older generation's default screen, started for a result by WeatherMainActivity: the saved
 * places with their current conditions, and the day's factoid when asked for. Its result code is
 * the screen to open next: the tabs for a chosen place, the map, or 100 (exit) on back.
 */
public class WeatherSummaryActivity extends Activity implements WeatherConstants {

	private StringPlaces mPlaces;
	/**
	 * Backed by rows, which the callbacks change in place.
	 */
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary);
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		mPlaces = new StringPlaces(prefs.getString(PREF_MYLOCATIONS, ""), true);
		final List<String> rows = new ArrayList<String>();
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		final DataConverter converter = new DataConverter(this);
		for (int i = 0; i < mPlaces.size(); i++) {
			// Captured so each callback writes its own row, whatever order the responses arrive
			// in.
			final int row = i;
			final StringLocation place = mPlaces.getLocation(i);
			// Row i stands for place i, so click positions map straight to mPlaces.
			rows.add(place.getDisplayName());
			final twcCurrentConditions cc = new twcCurrentConditions();
			cc.setHandler(new twcBaseWeatherData.PostHandler() {
				@Override
				public void run(String response) {
					rows.set(row, place.getDisplayName() + "  " + cc.convertedTemperatureString(converter, WeatherSummaryActivity.this)
							+ "  " + cc.Conditions());
					// The list view redraws the rewritten text only after this notice.
					mAdapter.notifyDataSetChanged();
				}

				// On error the row keeps just the place name.
				@Override
				public void error(int code, String error) {
				}

				@Override
				public void status(String status) {
				}
			});
			cc.UpdateLocation(place.getLocationID(), this, false);
		}
		final ListView list = (ListView) findViewById(R.id.summary_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit writes synchronously, so the tabs screen reads this place when it starts.
				prefs.edit().putString(PREF_CURRENT_LOCATION, mPlaces.getLocation(position).getPreferencesString()).commit();
				close(ACTIVITY_TABS);
			}
		});
		showFactoid(this, R.id.summary_factoid);
	}

	/** Shows the day's factoid in the screen's view when the router's intent asks for it. */
	static void showFactoid(Activity activity, int viewId) {
		if (activity.getIntent().getBooleanExtra("com.solverenSHOW_FACTOID", false)) {
			final FactoidDB factoids = new FactoidDB(activity).open();
			// Null when the table has none; otherwise the first two entries are shown on two
			// lines.
			final String[] factoid = factoids.fetchFirstFactoid();
			// Closed once the row is copied out, before the view is touched.
			factoids.close();
			if (factoid != null) {
				final TextView view = (TextView) activity.findViewById(viewId);
				view.setText(factoid[0] + "\n" + factoid[1]);
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SUMMARY_MAP, 0, R.string.summary_map);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SUMMARY_MAP) {
			close(ACTIVITY_MAP);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		close(ACTIVITY_CLOSE);
	}

	private void close(int nextScreen) {
		// The result code, not an intent, tells the caller which screen comes next.
		setResult(nextScreen);
		finish();
	}
}
