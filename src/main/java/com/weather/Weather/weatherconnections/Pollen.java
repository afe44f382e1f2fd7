/*
 * Reduces a list of pollen records to a few sampled readings plus summary values. calculateFields
 * takes every fourth record into PollenField entries, and each entry is flagged when its value
 * exceeds POLLEN_THRESHOLD_VALUE. The constructor then derives whether any entry is flagged, the
 * maximum value and a rounded mean, and caches the hash of the list. Per-slot accessors read one
 * sampled entry, and the label methods map the mean or the maximum to short codes.
 */
package com.weather.Weather.weatherconnections;

import com.google.common.base.Preconditions;
import com.weather.dal.data.PollenData;
import com.weather.dal.data.WeatherData;
import com.weather.dal.locations.TwcLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for communication with TWC api for weather data.
 * How to use this container:
 * <ol>
 * <li>Connect to api via Service request: {@link PollenConnection#request(TwcLocation, com.weather.dal.net.Receiver, Object, boolean)}</li>
 * <li>Use container's accessors on the received result</li>
 * </ol>
 */
@SuppressWarnings("hiding")
public final class Pollen implements WeatherData {

	/**
	 * Only values strictly above this count as over threshold, so 3 is flagged and 2 is not.
	 */
	public static final int POLLEN_THRESHOLD_VALUE = 2;

	private final ArrayList<PollenField> fields;

	private final int maxPollenValue;
	private final int average;
	private final boolean isAnyOverThresholdToday;

	private final int hashCode;

	public Pollen(List<PollenData> data, TwcLocation location) {
		fields = calculateFields(data);
		boolean anyOverThresholdToday = false;
		// Stops at the first flagged entry; an empty list leaves the flag false.
		for (PollenField fieldToday : fields) {
			if (fieldToday.isOverThreshold) {
				anyOverThresholdToday = true;
				break;
			}
		}
		// The maximum starts at 0, so with no entries, or only negative values, maxPollenValue
		// stays 0.
		int tmpMax = 0;
		int sum = 0;
		for (PollenField fieldToday : fields) {
			sum += fieldToday.value;
			tmpMax = Math.max(tmpMax, fieldToday.value);
		}
		maxPollenValue = tmpMax;
		// Float division before rounding keeps fractions: values 2, 3, 3 sum to 8, and 8 / 3 =
		// 2.67 rounds to 3. With no entries, 0 / 0 gives NaN and Math.round returns 0.
		average = Math.round(((float) sum / fields.size()));
		isAnyOverThresholdToday = anyOverThresholdToday;

		hashCode = buildHashCode();
	}

	public boolean isAnyOverThreshold() {
		return isAnyOverThresholdToday;
	}

	public long getDateTime(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getDateTime");

		return fields.get(slot).dateTime;
	}

	public int getValue(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "getValue");

		return fields.get(slot).value;
	}

	public boolean isItemOverThreshold(int slot) {
		Preconditions.checkPositionIndex(slot, fields.size(), "isItemOverThreshold");

		return fields.get(slot).isOverThreshold;
	}

	public String getAveragePollenLabel() {
		// A mean of 1 or less gives lo, 2 to 3 gives me, and 4 or more gives hi.
		return (average <= 1) ? "lo" : (average <= 3) ? "me" : "hi";
	}
	
	// see getAveragePollenLabel
	public String getMaxPollenLabel() {
		// A maximum of 1 or less gives lo, exactly 2 gives me, and 3 or more gives hi; the middle
		// band ends one lower than in the average label.
		return (maxPollenValue <= 1) ? "lo" : (maxPollenValue < 3) ? "me" : "hi";
	}

	// Takes every fourth entry of the data
	private ArrayList<PollenField> calculateFields(List<PollenData> data) {
		final ArrayList<PollenField> fields = new ArrayList<PollenField>(3);
		int imax = data.size();
		// Samples indices 0, 4, 8 and so on; e.g. 12 records give 3 fields, which matches the
		// initial capacity, and 13 records give 4.
		for (int i = 0; i < imax; i += 4) {
			PollenData d = data.get(i);
			PollenData.Day day = d.getDay();
			final long datetime = day.getDateTime();
			@SuppressWarnings("boxing") final Integer temp = day.getValue();
			// A null value becomes 0, which is never over the threshold.
			final int value = (temp != null) ? temp : 0;
			PollenField field = new PollenField(datetime, value);
			fields.add(field);
		}
		fields.trimToSize();

		return fields;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	public int buildHashCode() {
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

		final Pollen other = (Pollen) obj;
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

	@Override
	public String toString() {
		return "Pollen:{fields=" + fields + "}";
	}

	private static final class PollenField {
		final long dateTime;
		final int value;
		final boolean isOverThreshold;
		final int hashCode;

		PollenField(long dateTime, int value) {
			this.dateTime = dateTime;
			this.value = value;
			isOverThreshold = (value > POLLEN_THRESHOLD_VALUE);
			hashCode = buildHashCode();
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		public int buildHashCode() {
			// Only the date feeds the hash; e.g. dateTime 5 folds to 5 and gives 5 + 31 = 36.
			return ((int) (dateTime ^ (dateTime >>> 32))) + 31;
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

			final PollenField other = (PollenField) obj;
			if (hashCode != other.hashCode) {
				return false;
			}

			// Two entries with the same date are equal whatever their values.
			if (dateTime != other.dateTime) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "PollenField:{dateTime=" + dateTime + ", value=" + value + "}";
		}
	}

}
