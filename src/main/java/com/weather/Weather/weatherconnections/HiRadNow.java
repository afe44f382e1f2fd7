package com.weather.Weather.weatherconnections;

import com.weather.dal.data.HiRadNowData;
import com.weather.dal.data.WeatherData;

import javax.annotation.Nonnull;

/**
 * Simple POJO to hold HiRad now data.
 */
public final class HiRadNow implements WeatherData {
// ------------------------------ FIELDS ------------------------------

	@Nonnull
	private final String key;
	/**
	 * The date is a raw long, with no time zone conversion as is done in CurrentConditions.
	 */
	private final long date;
	private final int wind;
	private final int peakWind;
	private final String phrase;
	private final int severity;
	private final int peakSeverity;
	private final String vocalCd;

// cached hashCode() computation value
	private final int hashCode;

// --------------------------- CONSTRUCTORS ---------------------------

	public HiRadNow(HiRadNowData data) {
		key = data.getKey();
		date = data.getDate();
		// Missing numeric values become 0, so 0 is indistinguishable from an absent reading.
		Integer tempInt = data.getWind();
		wind = tempInt== null ? 0 : tempInt;

		tempInt = data.getPeakWind();
		peakWind = tempInt == null ? 0 : tempInt;

		phrase = data.getPhrase();

		tempInt = data.getSeverity();
		severity = tempInt == null ? 0 : tempInt;

		tempInt = data.getPeakSeverity();
		peakSeverity = tempInt == null ? 0 : tempInt;

		vocalCd = data.getVocalCD();
		// Must stay last, after date and key are assigned.
		hashCode = buildHashCode();
	}

// --------------------- GETTER / SETTER METHODS ---------------------

	public long getDate() {
		return date;
	}

	public int getWind() {
		return wind;
	}

	public int getPeakWind() {
		return peakWind;
	}

	public String getPhrase() {
		return phrase;
	}

	public int getSeverity() {
		return severity;
	}

	public int getPeakSeverity() {
		return peakSeverity;
	}

	public String getVocalCd() {
		return vocalCd;
	}

// ------------------------ CANONICAL METHODS ------------------------

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Same folding as CurrentConditions: only date and key feed the hash, so equal objects share a
	 * hash code.
	 */
	public int buildHashCode() {
		int ret;
		ret = (int) (date ^ (date >>> 32)); // simple folding from long to int
		ret += 31; // prime numbers are less likely to conflict when doing modulo operations
		ret *= 31;
		ret += key.hashCode(); // this should spread the hash codes out nicely since the key
		// values have hopefully already been distributed around the domain.
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			final HiRadNow other = (HiRadNow) obj;
			// A cached hash mismatch lets most unequal objects be rejected quickly.
			if (hashCode != other.hashCode) {
				result = false;
			} else if (date != other.date) {
				result = false;
			} else if (!key.equals(other.key)) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "HiRadNow:{key=" + key + ", phrase=" + phrase + ", wind=" + wind + ", severity=" + severity + "}";
	}
}
