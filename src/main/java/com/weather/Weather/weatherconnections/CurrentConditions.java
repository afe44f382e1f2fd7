package com.weather.Weather.weatherconnections;

import com.weather.Weather.fields.Distance;
import com.weather.Weather.fields.Percentage;
import com.weather.Weather.fields.Temperature;
import com.weather.Weather.fields.UVIndex;
import com.weather.Weather.fields.UnixTime;
import com.weather.Weather.fields.Wind;
import com.weather.Weather.fields.WindSpeed;
import com.weather.Weather.fields.WxIcon;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.WeatherData;
import com.weather.dal.json.fields.DefaultOptionalField;
import com.weather.dal.locations.TwcLocation;

import javax.annotation.Nonnull;

/**
 * Simple POJO representing the current weather conditions for a location.
 */
public final class CurrentConditions implements WeatherData {
// ------------------------------ FIELDS ------------------------------

	private final String key;

// the date the CurrentConditions data was collected
	private final UnixTime date;

	private final Distance visibility;

	private final WxIcon wxIcon;

	private final Temperature temperature;

	private final Temperature dewPoint;

	private final Temperature feelsLike;

	private final Percentage humid;

	private final WindSpeed wSpeed;

	private final UVIndex uv;

	private final DefaultOptionalField<String> text;

	private final Wind wind;

// cached hash code from the hashCode() method
	private final int hashCode;

// --------------------------- CONSTRUCTORS ---------------------------

	/**
	 * Copy this data from the data access layer's CurrentConditions object.  The primary purpose
	 * of this is to be able to access data from this object instead of the data
	 * access layer object.
	 * @param data object to copy from
	 */
	public CurrentConditions(CurrentConditionsData data, TwcLocation location) {
		// Only the key and the date take part in equality and the hash, so two objects with the
		// same key and date are equal even if every reading differs.
		key = data.getKey();
		date = new UnixTime(data.getDate(), location.getTimeZone());
		visibility = new Distance( data.getVisibility());
		wxIcon = new WxIcon(data.getWxIcon());
		temperature = new Temperature(data.getTemp(), false);
		dewPoint = new Temperature(data.getDewPoint(), false);
		feelsLike = new Temperature(data.getFeelsLike(), false);
		humid = new Percentage(data.getHumid());
		wSpeed = new WindSpeed(data.getwSpeed());
		uv = new UVIndex(data.getUv());
		text = new DefaultOptionalField<>(data.getText());
		wind = new Wind( data.getwDirText(), data.getwSpeed());
		// Must run last, after key and date are set; the result is cached because every field is
		// final.
		hashCode = buildHashCode();
	}

// --------------------- GETTER / SETTER METHODS ---------------------

	@Nonnull
	public Wind getWind() {
		return wind;
	}

	@Nonnull
	public WindSpeed getwSpeed() {
		return wSpeed;
	}

	@Nonnull
	public UVIndex getUv() {
		return uv;
	}

	@Nonnull
	public Percentage getHumid() {
		return humid;
	}

	@Nonnull
	public WxIcon getWxIcon(){return wxIcon;}

	@Nonnull
	public Temperature getTemperature() {
		return temperature;
	}

	@Nonnull
	public Distance getVisibility() {
		return visibility;
	}

	@Nonnull
	public Temperature getDewPoint() {
		return dewPoint;
	}

	@Nonnull
	public Temperature getFeelsLike() {
		return feelsLike;
	}

	@Nonnull
	public DefaultOptionalField<String> getText() {
		return text;
	}

// ------------------------ CANONICAL METHODS ------------------------

	@Override
	public String toString() {
		return "CurrentConditions:{key=" + key + ", dateMs=" + date.getMillis() + "}";
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	private int buildHashCode() {
		int ret;
		// Folds the 64-bit millisecond value into 32 bits by XORing the high half into the low
		// half.
		ret = (int) (date.getMillis() ^ (date.getMillis() >>> 32)); // simple folding from long to int
		ret += 31; // prime numbers are less likely to conflict when doing modulo operations
		ret *= 31;
		// The int arithmetic may overflow and wrap, which is harmless for a hash.
		ret += key.hashCode(); // this should spread the hash codes out nicely since the key
		// values have hopefully already been distributed around the domain.
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		// compares the cached hash codes first to reject unequal objects early
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			final CurrentConditions other = (CurrentConditions) obj;
			// The cached hash is compared first so unequal objects are usually rejected without
			// comparing dates or keys.
			if (hashCode != other.hashCode) {
				result = false;
			} else if (date.getMillis() != other.date.getMillis()) {
				result = false;
			} else if (!key.equals(other.key)) {
				result = false;
			}
		}
		return result;
	}

}
