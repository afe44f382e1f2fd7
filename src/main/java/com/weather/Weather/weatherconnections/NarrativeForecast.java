/*
 * Holds up to COUNT_MAX narrative forecast entries, each with a key, valid date, day part, phrase
 * and icon code. The constructor copies the parsed records into private NarrativeForecastField
 * objects through calculateFields and caches the hash of the resulting list. Each accessor reads
 * one slot after a Guava position check. Equality of the container rests on field equality, which
 * NarrativeForecastField defines by date and key only, so differences in phrase, day part or icon
 * are ignored.
 */
package com.weather.Weather.weatherconnections;

import com.google.common.base.Preconditions;
import com.weather.dal.data.NarrativeForecastData;
import com.weather.dal.data.WeatherData;
import com.weather.dal.locations.TwcLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for communication with TWC api for weather data.
 * How to use this container:
 * <ol>
 * <li>Connect to api via Service request: {@link NarrativeForecastConnection#request(TwcLocation, com.weather.dal.net.Receiver, Object, boolean)}
 * </li>
 * <li>Use container's accessors on the received result</li>
 * </ol>
 */
@SuppressWarnings("hiding")
public final class NarrativeForecast implements WeatherData {

	/**
	 * Cap on stored entries and also the list's initial capacity.
	 */
	public static final int COUNT_MAX = 12;
	private final ArrayList<NarrativeForecastField> fields;
	private final int hashCode;

	public NarrativeForecast(List<NarrativeForecastData> data, TwcLocation location) {
		fields = calculateFields(data);
		// Must follow the fields assignment, because the hash is taken from the list.
		hashCode = buildHashCode();
	}

	public int size() {
		return fields.size();
	}

	public String getDayPart(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getDayPart");

		return fields.get(slot).dayPart;
	}

	public String getPhrase(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getPhrase");

		return fields.get(slot).phrase;
	}

	public int getIcon(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getIcon");

		return fields.get(slot).icon;
	}

	public long getDate(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getDate");

		return fields.get(slot).date;
	}

	/**
	 * Keeps input order and stops once COUNT_MAX entries are stored; e.g. 14 records yield 12
	 * fields.
	 */
	private static ArrayList<NarrativeForecastField> calculateFields(List<NarrativeForecastData> data) {
		final ArrayList<NarrativeForecastField> fields = new ArrayList<NarrativeForecastField>(COUNT_MAX);

		for (final NarrativeForecastData d : data) {
			final String key = d.getKey();
			final long date = d.getValidDate();
			final String dayPart = d.getDayPart();
			final String phrase = d.getPhrase();
			@SuppressWarnings("boxing") final Integer temp = d.getIcon();
			// A missing icon becomes 0, so getIcon can return a primitive int without null
			// handling.
			final int icon = (temp != null) ? temp : 0;

			final NarrativeForecastField field = new NarrativeForecastField(key, date, dayPart, phrase, icon);

			fields.add(field);

			if (fields.size() >= COUNT_MAX) {
				break;
			}
		}

		fields.trimToSize();

		return fields;
	}

	@Override
	public String toString() {
		return "NarrativeForecast:{fields=" + fields + "}";
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	public int buildHashCode() {
		// List.hashCode combines each field's cached hash in order, and 31 is then added.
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

		final NarrativeForecast other = (NarrativeForecast) obj;
		// Quick exit on differing cached hashes before the element-by-element list comparison.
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

	private static final class NarrativeForecastField {
		final String key;
		final long date;
		final String dayPart;
		final String phrase;
		final int icon;
		/**
		 * Cached because every input is final; only date and key feed it, which matches what
		 * equals compares.
		 */
		final int hashCode;

		NarrativeForecastField(String key, long date, String dayPart, String phrase, int icon) {
			this.key = key;
			this.date = date;
			this.dayPart = dayPart;
			this.phrase = phrase;
			this.icon = icon;
			hashCode = buildHashCode();
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		public int buildHashCode() {
			// Folds the 64-bit date into 32 bits, then mixes in the key; e.g. date 1 with a null
			// key gives (1 + 31) * 31 + 0 = 992.
			return (((int) (date ^ (date >>> 32))) + 31) * 31 + ((key == null) ? 0 : key.hashCode());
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

			final NarrativeForecastField other = (NarrativeForecastField) obj;
			// Matching hashes are required first; date and key then decide equality, while phrase,
			// dayPart and icon are never compared.
			if (hashCode != other.hashCode) {
				return false;
			}

			if (date != other.date) {
				return false;
			}

			if (key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!key.equals(other.key)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "NarrativeForecastField:{key=" + key + ", icon=" + icon + "}";
		}
	}
}
