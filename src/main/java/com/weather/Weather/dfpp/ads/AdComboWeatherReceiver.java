/*
 * Asks for current conditions, alerts, pollen and Wwir. It packs the four results into a WxData
 * and queues the ad for the stored AdCallData on the handler that the request carried as its user
 * data.
 */
package com.weather.Weather.dfpp.ads;

import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.Pollen;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.Weather.weatherconnections.Wwir;

import java.util.EnumSet;

/**
 * Receives the weather that an ad is targeted with and hands it to the banner's handler, which
 * is the request's user data.
 */
final class AdComboWeatherReceiver extends ComboWeatherReceiver {

	/**
	 * Volatile because it is set on one thread and read in onFinished on the thread of the last
	 * answer.
	 */
	private volatile AdCallData adCallData;

	AdComboWeatherReceiver() {
		super(EnumSet.of(WeatherType.CurrentConditions, WeatherType.WeatherAlerts, WeatherType.Pollen, WeatherType.Wwir));
	}

	void setAdCallData(AdCallData adCallData) {
		this.adCallData = adCallData;
	}

	@Override
	public void onFinished(ComboWeatherResponse response) {
		// The request must carry a TwcAdViewHandler as user data, or this cast fails.
		final TwcAdView.TwcAdViewHandler handler = (TwcAdView.TwcAdViewHandler) response.getUserData();
		// A kind that failed arrives in WxData as null.
		handler.queueDisplayAd(adCallData, new TwcAdView.WxData((CurrentConditions) response.getResponse(WeatherType.CurrentConditions),
				(WeatherAlerts) response.getResponse(WeatherType.WeatherAlerts), (Pollen) response.getResponse(WeatherType.Pollen),
				(Wwir) response.getResponse(WeatherType.Wwir)));
	}
}
