/*
 * Reads the place from the launching intent, titles the screen with its name, and asks a
 * ComboWeatherConnection for that place's alerts alone. The request is not forced, so a cached
 * answer may be used. The answer arrives on the connection's thread and is handed to the UI
 * thread, where show writes it into the single text view.
 */
package com.weather.Weather.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.solveren.Weather.R;
import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.locations.TwcLocation;

import java.util.EnumSet;

/**
 * The severe weather alerts of the place in the "location" extra: each alert's headline and text,
 * most severe first.
 */
public class SevereWeatherAlertActivity extends SherlockActivity {

	private TextView alertsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.severe_weather_alert);
		alertsView = (TextView) findViewById(R.id.severe_alert_text);
		// The extra must be present, because a missing one leaves location null and the next line
		// throws.
		final TwcLocation location = (TwcLocation) getIntent().getSerializableExtra("location");
		setTitle(location.getName());
		new ComboWeatherConnection(new ComboWeatherReceiver(EnumSet.of(WeatherType.WeatherAlerts)) {
			@Override
			public void onFinished(final ComboWeatherResponse response) {
				// onFinished is called on a worker thread, so the text view is only changed from
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show((WeatherAlerts) response.getResponse(WeatherType.WeatherAlerts));
					}
				});
			}
		}).request(location, null, false);
	}

	private void show(WeatherAlerts alerts) {
		// Null when fetching the alerts ended in an error, since only completions are filed as
		// responses.
		if (alerts == null) {
			alertsView.setText(R.string.severe_alerts_unavailable);
		} else if (alerts.size() == 0) {
			alertsView.setText(R.string.severe_alerts_none);
		} else {
			final StringBuilder text = new StringBuilder();
			for (int i = 0; i < alerts.size(); i++) {
				text.append(alerts.getHeadlineList().get(i)).append("\n\n").append(alerts.getText(i)).append("\n\n");
			}
			// trim drops the blank lines after the last alert. For example, two alerts end up as
			// "H1\n\nT1\n\nH2\n\nT2".
			alertsView.setText(text.toString().trim());
		}
	}
}
