package com.weather.Weather.dag;

/**
 * The kinds of weather data that a ComboWeatherConnection can ask for.
 */
public enum WeatherType {
	/**
	 * Each constant needs a case in ComboWeatherConnection.request. The order here is the order
	 * getFirstError uses.
	 */
	CurrentConditions,
	DailyForecast,
	HourlyForecast,
	NarrativeForecast,
	Pollen,
	HiRadNow,
	SunriseSunset,
	WeatherAlerts,
	Wwir
}
