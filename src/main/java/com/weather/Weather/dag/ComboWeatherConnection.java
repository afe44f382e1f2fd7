/*
 * Fans one request out to a connection per wanted kind and gathers the answers. Each kind gets its
 * own PartReceiver, and all of them share one response and one counter that starts at the number
 * of kinds. Each completion or error is filed, then the counter drops, and the answer that brings
 * it to zero calls onFinished. Provided every connection answers once, the receiver hears once per
 * request, on the thread of the last answer, whether the parts succeeded or failed.
 */
package com.weather.Weather.dag;

import com.weather.Weather.weatherconnections.CurrentConditionsConnection;
import com.weather.Weather.weatherconnections.DailyForecastConnection;
import com.weather.Weather.weatherconnections.HiRadNowConnection;
import com.weather.Weather.weatherconnections.HourlyForecastConnection;
import com.weather.Weather.weatherconnections.NarrativeForecastConnection;
import com.weather.Weather.weatherconnections.PollenConnection;
import com.weather.Weather.weatherconnections.SunriseSunsetConnection;
import com.weather.Weather.weatherconnections.WeatherAlertsConnection;
import com.weather.Weather.weatherconnections.WwirConnection;
import com.weather.dal.data.WeatherData;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for every kind of weather data that its receiver wants, through each kind's connection, and
 * hands the receiver one response once all of them have answered.
 */
public final class ComboWeatherConnection {

	private final ComboWeatherReceiver receiver;

	public ComboWeatherConnection(ComboWeatherReceiver receiver) {
		this.receiver = receiver;
	}

	/** Requests the data of the location, from the caches unless forced. */
	public void request(TwcLocation location, Object userData, boolean force) {
		final Set<WeatherType> types = receiver.getWeatherTypes();
		final ComboWeatherResponse response = new ComboWeatherResponse(userData);
		// The counter is set before any request starts, so an early cached answer can't reach zero
		// while other kinds are still to be sent.
		final AtomicInteger pending = new AtomicInteger(types.size());
		// With no kinds, the request finishes at once with an empty response, since no answer
		// would ever bring the counter to zero.
		if (types.isEmpty()) {
			receiver.onFinished(response);
			return;
		}
		for (WeatherType type : types) {
			final PartReceiver part = new PartReceiver(type, response, pending);
			// Every WeatherType needs a case here, because a kind left out is never requested and
			// the counter then never reaches zero.
			switch (type) {
			case CurrentConditions:
				CurrentConditionsConnection.request(location, part.typed(), userData, force);
				break;
			case DailyForecast:
				DailyForecastConnection.request(location, part.typed(), userData, force);
				break;
			case HourlyForecast:
				HourlyForecastConnection.request(location, part.typed(), userData, force);
				break;
			case NarrativeForecast:
				NarrativeForecastConnection.request(location, part.typed(), userData, force);
				break;
			case Pollen:
				PollenConnection.request(location, part.typed(), userData, force);
				break;
			case HiRadNow:
				HiRadNowConnection.request(location, part.typed(), userData, force);
				break;
			case SunriseSunset:
				SunriseSunsetConnection.request(location, part.typed(), userData, force);
				break;
			case WeatherAlerts:
				WeatherAlertsConnection.request(location, part.typed(), userData, force);
				break;
			case Wwir:
				WwirConnection.request(location, part.typed(), userData, force);
				break;
			}
		}
	}

	/** Files one kind's answer into the response, and finishes it after the last one. */
	private final class PartReceiver implements Receiver<WeatherData> {
		private final WeatherType type;
		private final ComboWeatherResponse response;
		private final AtomicInteger pending;

		PartReceiver(WeatherType type, ComboWeatherResponse response, AtomicInteger pending) {
			this.type = type;
			this.response = response;
			this.pending = pending;
		}

		@SuppressWarnings("unchecked")
		<T extends WeatherData> Receiver<T> typed() {
			// The unchecked cast through a wildcard lets this one receiver stand in for each
			// connection's narrower type. It holds because results are only treated as
			// WeatherData.
			return (Receiver<T>) (Receiver<?>) this;
		}

		@Override
		public void onCompletion(WeatherData result, Object userData) {
			response.putResponse(type, result);
			done();
		}

		@Override
		public void onError(Throwable thrown, Object userData) {
			response.putError(type, thrown);
			done();
		}

		private void done() {
			// decrementAndGet lets exactly one part see zero, even when answers arrive on several
			// threads at once.
			if (pending.decrementAndGet() == 0) {
				receiver.onFinished(response);
			}
		}
	}
}
