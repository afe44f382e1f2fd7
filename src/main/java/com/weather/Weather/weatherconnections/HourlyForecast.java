/*
 * Turns a list of parsed hourly records into an immutable forecast addressed by slot, holding at
 * most COUNT_MAX slots. The constructor runs calculateFields once. It wraps each record's raw
 * values in typed field objects, with dates tied to the location's time zone, and packs them into
 * one private HourlyForecastField per hour. It then caches the hash of the finished list. Each
 * accessor takes a zero-based slot, runs a Guava position-index check, and returns that hour's
 * value. HourlyForecastConnection.parse builds these instances, and two instances are compared by
 * their field lists.
 */
package com.weather.Weather.weatherconnections;

import com.google.common.base.Preconditions;
import com.weather.Weather.fields.Percentage;
import com.weather.Weather.fields.Temperature;
import com.weather.Weather.fields.UVIndex;
import com.weather.Weather.fields.UnixTime;
import com.weather.Weather.fields.WindSpeed;
import com.weather.Weather.fields.WxIcon;
import com.weather.dal.data.HourlyForecastData;
import com.weather.dal.data.WeatherData;
import com.weather.dal.json.fields.DefaultOptionalField;
import com.weather.dal.locations.TwcLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for communication with TWC api for weather data.
 * How to use this container:
 * <ol>
 * <li>Connect to api via Service request: {@link HourlyForecastConnection#request(TwcLocation, com.weather.dal.net.Receiver, Object, boolean)}</li>
 * <li>Use container's accessors on the received result</li>
 * </ol>
 */
@SuppressWarnings("hiding")
public final class HourlyForecast implements WeatherData {

	/**
	 * Upper bound on stored hours and also the list's initial capacity, so filling up to the cap
	 * never grows the backing array.
	 */
	public static final int COUNT_MAX = 48;
	private final ArrayList<HourlyForecastField> fields;
	/**
	 * Computed once in the constructor from the finished list; the list is never modified
	 * afterwards, so the cached value stays valid for the object's lifetime.
	 */
	private final int hashCode;

	public HourlyForecast(List<HourlyForecastData> data, TwcLocation location) {
		fields = calculateFields(data, location);
		// Must run after fields is assigned, because buildHashCode reads it.
		hashCode = buildHashCode();
	}

	public int size() {
		return fields.size();
	}

	public Percentage getHumid(int slot) {
		// checkPositionIndex accepts slots from 0 through size inclusive and throws
		// IndexOutOfBoundsException, using the given description, for negative or larger slots.
		Preconditions.checkPositionIndex(slot, fields.size(), "getHumid");

		return fields.get(slot).humid;
	}

	public Percentage getPop(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getPopPercent");

		return fields.get(slot).pop;
	}

	public UVIndex getUv(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getUv");

		return fields.get(slot).uv;
	}

	public WxIcon getIcon(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getIcon");

		return fields.get(slot).icon;
	}

	public DefaultOptionalField<String> getWindDirText(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getWindDirText");

		return fields.get(slot).wDirText;
	}

	public DefaultOptionalField<String> getWxDesc(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getWxDesc");

		return fields.get(slot).wxDesc;
	}

	public WindSpeed getWindSpeedFormatted(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getWindFormatted(unit)");

		return fields.get(slot).windSpeed;
	}

	public Temperature getTemp(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getTemp(unit)");

		return fields.get(slot).temp;
	}

	public Temperature getFeelsLike(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getFeelsLike(unit)");

		return fields.get(slot).feelsLike;
	}

	public Temperature getDewPoint(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getDew(unit)");

		return fields.get(slot).dewPoint;
	}

	public UnixTime getDate(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getDateFormatted");

		return fields.get(slot).date;
	}

	/**
	 * Static so it can run before any instance field is set; records map one-to-one onto fields in
	 * input order.
	 */
	private static ArrayList<HourlyForecastField> calculateFields(List<HourlyForecastData> data, TwcLocation location) {
		final ArrayList<HourlyForecastField> fields = new ArrayList<HourlyForecastField>(COUNT_MAX);

		for (final HourlyForecastData d : data) {
			// Every slot is built with the same location time zone, so all dates in one forecast
			// share that zone.
			final UnixTime date = new UnixTime(d.getDateTime(), location.getTimeZone());
			final Percentage humid = new Percentage(d.getHumid());
			final Percentage pop = new Percentage(d.getPop());
			final UVIndex uv = new UVIndex(d.getUv());
			final WxIcon icon = new WxIcon(d.getIcon());
			final DefaultOptionalField<String> wDirText = new DefaultOptionalField<String>(d.getwDirText());
			final DefaultOptionalField<String> wDesc = new DefaultOptionalField<String>(d.getwDesc());
			final Temperature temp = new Temperature(d.getTemp(), false);
			final Temperature feelsLike = new Temperature(d.getFeelsLike(), false);
			final Temperature dew = new Temperature(d.getDew(), false);
			final WindSpeed wSpeed = new WindSpeed(d.getwSpeed());

			final HourlyForecastField field = new HourlyForecastField(date, humid, pop, uv, icon, wDirText, wDesc, temp, feelsLike, dew,
					wSpeed);

			fields.add(field);

			// The check comes after the add, so longer input stops at exactly COUNT_MAX entries;
			// e.g. 60 records yield 48 fields, while 10 records yield all 10.
			if (fields.size() >= COUNT_MAX) {
				break;
			}
		}

		// Releases spare capacity when fewer than COUNT_MAX records arrived.
		fields.trimToSize();

		return fields;
	}

	@Override
	public String toString() {
		return "HourlyForecast:{fields=" + fields + "}";
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	public int buildHashCode() {
		// Adds 31 to the list's hash; an empty ArrayList hashes to 1, giving 32.
		return ((fields == null) ? 0 : fields.hashCode()) + 31;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final HourlyForecast other = (HourlyForecast) obj;
		// Quick exit: differing cached hashes mean the lists differ, so the full list comparison
		// runs only when the hashes match.
		if (hashCode != other.hashCode) {
			return false;
		}

		if (fields == null) {
			if (other.fields != null) {
				return false;
			}
		} else if (!fields.equals(other.fields)) {
			return false;
		}

		return true;
	}

	/**
	 * Immutable holder for one hour's typed values; the outer accessors read its fields directly.
	 */
	private static final class HourlyForecastField {
		private final UnixTime date;
		private final Percentage humid;
		private final Percentage pop;
		private final UVIndex uv;
		private final WxIcon icon;
		private final DefaultOptionalField<String> wDirText;
		private final DefaultOptionalField<String> wxDesc;
		private final Temperature temp;
		private final Temperature feelsLike;
		private final Temperature dewPoint;
		private final WindSpeed windSpeed;

		HourlyForecastField(UnixTime date, Percentage humid, Percentage pop, UVIndex uv, WxIcon icon, DefaultOptionalField<String> wDirText,
				DefaultOptionalField<String> wxDesc, Temperature temp, Temperature feelsLike, Temperature dewPoint, WindSpeed windSpeed) {
			this.date = date;
			this.humid = humid;
			this.pop = pop;
			this.uv = uv;
			this.icon = icon;
			this.wDirText = wDirText;
			this.wxDesc = wxDesc;
			this.temp = temp;
			this.feelsLike = feelsLike;
			this.dewPoint = dewPoint;
			this.windSpeed = windSpeed;
		}

		@Override
		public String toString() {
			// Prints only icon and date, which keeps the outer toString short even with 48 slots.
			return "HourlyForecastField:{icon=" + icon + ", date=" + date.getDate() + "}";
		}
	}
}
