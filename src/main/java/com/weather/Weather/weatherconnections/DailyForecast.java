/*
 * Builds a daily forecast from a list of per-day records and keeps at most COUNT_MAX days as Field
 * objects. Each Field splits its day into an optional day Period and a required night Period. It
 * falls back to the night part whenever the day part is missing. The English and metric display
 * strings for snow accumulation and high/low temperature are computed once in the constructor. The
 * getters then only pick between the precomputed values. Forecast-level identity comes only from
 * the first record's key and valid date.
 */
package com.weather.Weather.weatherconnections;

import android.util.Log;

import com.solveren.Weather.R;
import com.google.common.base.Strings;
import com.weather.Weather.fields.Length;
import com.weather.Weather.fields.Percentage;
import com.weather.Weather.fields.Temperature;
import com.weather.Weather.fields.UnixTime;
import com.weather.Weather.fields.Wind;
import com.weather.Weather.fields.WxIcon;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.DataAccessLayer;
import com.weather.dal.data.DailyForecastData;
import com.weather.dal.data.WeatherData;
import com.weather.dal.json.fields.DefaultOptionalField;
import com.weather.dal.locations.TwcLocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public final class DailyForecast implements WeatherData {

    // ------------------------------ FIELDS ------------------------------
    public static final int COUNT_MAX = 10;

    /**
     * Log tag used when a snow accumulation value cannot be parsed.
     */
    private static final String TAG = "DailyForecast";

/**
 * Holds one Field per input record, in input order, never more than COUNT_MAX.
 */
private final List<Field> fields;

	@Nonnull
	private final String key;

	/**
	 * Raw valid date of the first record; together with key it defines equals and hashCode.
	 */
	private final long validDate;

	/**
	 * True when the first record has a day part, meaning the forecast starts with a daytime
	 * period.
	 */
	private final boolean isDay;

	public static final class Field {
// ------------------------------ FIELDS ------------------------------

		@CheckForNull
		private final Period dayPeriod;

		private final Period nightPeriod;
		/**
		 * The day period when one exists, otherwise the same object as nightPeriod, so it is never
		 * null.
		 */
		private final Period correctPeriod;
		private final String englishSnowPhraseTerse;
		private final String metricSnowPhraseTerse;

		private final UnixTime date;
		private final String englishHiLo;
		private final String metricHiLo;
		private final Temperature maxTemp;

		private final Temperature minTemp;
		private final String weatherCode;

// --------------------------- CONSTRUCTORS ---------------------------

		private Field(DailyForecastData d, TwcLocation location) {
			// The night part must be non-null, because Period reads fields from it straight away.
			nightPeriod = new Period(d.getNight());
			DailyForecastData.DayNight day = d.getDay();

			// A missing day part leaves dayPeriod null, which is why its getter is marked
			// CheckForNull.
			if (day == null) {
				dayPeriod = null;
				correctPeriod = nightPeriod;
			} else {
				dayPeriod = new Period(day);
				correctPeriod = dayPeriod;
			}
			englishSnowPhraseTerse = calculateSnowPhraseTerse(d, DataConverter.UnitType.ENGLISH);
			metricSnowPhraseTerse = calculateSnowPhraseTerse(d,DataConverter.UnitType.METRIC);
			date = new UnixTime(d.getValidDate(), location.getTimeZone());

			englishHiLo = calculateHiLo(d,DataConverter.UnitType.ENGLISH);
			metricHiLo = calculateHiLo(d,DataConverter.UnitType.METRIC);

			maxTemp = new Temperature(d.getMaxTemp(), false);
			minTemp = new Temperature(d.getMinTemp(), false);

			weatherCode = calculateWeatherCode(d);

		}

		private String calculateWeatherCode(DailyForecastData data){
			DailyForecastData.DayNight dayNight= data.getDay();
			DailyForecastData.DayNight nightDayNight = data.getNight();
			// Uses the same day-first, night-fallback rule as correctPeriod.
			return dayNight == null ? nightDayNight.getWeatherCode() : dayNight.getWeatherCode();

		}

		/**
		 * Joins the formatted day and night accumulations, each prefixed by its localized label.
		 * The " / " separator goes between them when both are present. Example: day "1-3" and
		 * empty night give just the day label, a space and the formatted range. A phrase that
		 * fails to parse formats to "" and contributes nothing.
		 */
		private String calculateSnowPhraseTerse(DailyForecastData data, DataConverter.UnitType type){
			DailyForecastData.DayNight dayNight = data.getDay();
			DailyForecastData.DayNight nightDayNight = data.getNight();
			String snowTerse;
			if (dayNight == null) {
				snowTerse = ""; //$NON-NLS-1$
			} else {
				snowTerse = new DefaultOptionalField<String>(dayNight.getSnwAccumPhraseTerse()).getFormattedAsString(""); //$NON-NLS-1$
			}

			String nightSnowTerse = new DefaultOptionalField<String>(nightDayNight.getSnwAccumPhraseTerse()).getFormattedAsString(""); //$NON-NLS-1$

			StringBuilder betterSnowTerse = new StringBuilder();
			if (!Strings.isNullOrEmpty(snowTerse)) {
				String formattedSnowTerse = calcSnowAccumulation(snowTerse, type);

				if(!Strings.isNullOrEmpty(formattedSnowTerse)) {
					betterSnowTerse.append(DataAccessLayer.getAppContext().getResources().getString(R.string.dayString));
					betterSnowTerse.append(' ');
					betterSnowTerse.append(formattedSnowTerse);
				}
			}

			if (!Strings.isNullOrEmpty(nightSnowTerse)) {
				String formattedSnowTerse = calcSnowAccumulation(nightSnowTerse,type);
				if(!Strings.isNullOrEmpty(formattedSnowTerse)) {
					// The separator test looks at the raw day phrase, not at whether its formatted
					// text was appended.
					if (!Strings.isNullOrEmpty(snowTerse)) {
						betterSnowTerse.append(" / ");
					}

					betterSnowTerse.append(DataAccessLayer.getAppContext().getResources().getString(R.string.nightString));
					betterSnowTerse.append(' ');
					betterSnowTerse.append(formattedSnowTerse);
				}
			}

			return betterSnowTerse.toString();
		}

		/**
		 * Accepts "N", "N-M" or an operator followed by N, such as "<1". Only the first two parts
		 * of a split are used. Any part that is not an integer, including a lone "<", makes
		 * parseInt throw; the error is logged and "" is returned.
		 */
		private String calcSnowAccumulation(String snowTerse, DataConverter.UnitType type) {
			String[] rawSnow = snowTerse.split("-");
			String ret = "";
			try {
				if (rawSnow.length > 1) {
					// Removes "cm" and double-quote unit text from the lower bound, so "1-3" shows
					// the unit only once, after the upper bound.
					String min = new Length(new BigDecimal(Integer.parseInt(rawSnow[0]))).getFormattedAsString(type,"").replaceAll("cm","").replaceAll("\"","");
					String max = new Length(new BigDecimal(Integer.parseInt(rawSnow[1]))).getFormattedAsString(type,"");
					ret = min + "-" + max;
				} else {
					// may start with a "<"
					if (rawSnow[0].length() > 1 && !Character.isDigit(rawSnow[0].charAt(0))) {
						String rawVal = rawSnow[0].substring(1);
						String operator = rawSnow[0].substring(0, 1);
						String value = new Length(new BigDecimal(Integer.parseInt(rawVal))).getFormattedAsString(type,"");
						ret = operator + value;
					} else {
						ret = new Length(new BigDecimal(Integer.parseInt(rawSnow[0]))).getFormattedAsString(type,"");
					}
				}
			} catch (NumberFormatException e) {
				Log.e(TAG, "Unexpected Snow Accumulation Value.  For example: " +
						"Expected one of - [1, 1-3, <1] but received: " + snowTerse, e);
			}
			return ret;
		}

		/**
		 * Gives "hi/lo". It gives "-/lo" when only the high is blank, and "" whenever the low is
		 * blank, even if a high exists.
		 */
		private String calculateHiLo(DailyForecastData data, DataConverter.UnitType type){
			String ret = "";
			String hi = new Temperature(data.getMaxTemp(), false).getFormattedAsString(type,"");
			String lo = new Temperature(data.getMinTemp(), true).getFormattedAsString(type,"");
			if (lo.length() != 0) {
				if (hi.length() != 0) {
					ret = hi + "/" + lo;
				} else {
					ret = "-/" + lo;
				}
			}
			return ret;
		}

// -------------------------- OTHER METHODS --------------------------

		@CheckForNull
		public Period getDayPeriod() {
			return dayPeriod;
		}

		public Period getNightPeriod() {
			return nightPeriod;
		}

		public Period getCorrectPeriod() {
			return correctPeriod;
		}

		/**
		 * Any type other than ENGLISH returns the metric string.
		 */
		public String getSnowPhraseTerse(DataConverter.UnitType type){
			return type == DataConverter.UnitType.ENGLISH ? englishSnowPhraseTerse : metricSnowPhraseTerse;
		}

		public String getWeatherCode() {
			return weatherCode;
		}

		public String getHiLo(DataConverter.UnitType type){
			return type == DataConverter.UnitType.ENGLISH ? englishHiLo : metricHiLo;
		}

		public UnixTime getDate() {
			return date;
		}

		public Temperature getMaxTemp() {
			return maxTemp;
		}

		public Temperature getMinTemp() {
			return minTemp;
		}
	}

	/**
	 * One half-day of a forecast, holding its precipitation percentage, phrase, icon and wind.
	 */
	public static final class Period {
// ------------------------------ FIELDS ------------------------------

		private final Percentage pop;

private final DefaultOptionalField<String> phrase;

private final WxIcon icon;

private final Wind wind;

// --------------------------- CONSTRUCTORS ---------------------------

		private Period( DailyForecastData.DayNight dayNight) {
			this.pop = new Percentage(dayNight.getPop());
			this.phrase = new DefaultOptionalField<>(dayNight.getPhrase());
			this.icon = new WxIcon(dayNight.getIcon());
			wind = new Wind(dayNight.getwDirText(), dayNight.getwSpeed());
		}

// --------------------- GETTER / SETTER METHODS ---------------------

		public Percentage getPop() {
			return pop;
		}

		public DefaultOptionalField<String> getPhrase() {
			return phrase;
		}

		public WxIcon getIcon() {
			return icon;
		}

		public Wind getWind() {
			return wind;
		}
	}

// --------------------------- CONSTRUCTORS ---------------------------

	public DailyForecast(List<DailyForecastData> items, TwcLocation location) {
		// The item list must be non-empty, since get(0) throws IndexOutOfBoundsException
		// otherwise. The key, valid date and day flag come only from this first item.
		this.key = items.get(0).getKey();
		this.validDate = items.get(0).getValidDate();
		isDay = items.get(0).getDay() != null;
		this.fields = new ArrayList<Field>(COUNT_MAX);
		// Extra items beyond COUNT_MAX are dropped; for example, 15 items yield 10 fields.
		int n = Math.min(COUNT_MAX, items.size());
		for (int i = 0; i < n; ++i) {
			DailyForecastData d = items.get(i);
			Field field = new Field(d, location);
			fields.add(field);

		}
	}

// --------------------- GETTER / SETTER METHODS ---------------------

	public int size() {
		return fields.size();
	}

	/**
	 * Index must be in the range 0 to size() - 1; the list throws otherwise.
	 */
	public Field get(int index) {
		return fields.get(index);
	}

	public boolean isDay() {
		return isDay;
	}

// -------------------------- OTHER METHODS --------------------------

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only key and validDate, matching equals, so two forecasts with the same identity
		// but different day data hash alike.
		result = prime * result + key.hashCode();
		result = prime * result + (int) (validDate ^ (validDate >>> 32));
		return result;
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
			DailyForecast other = (DailyForecast) obj;
			// Day-by-day contents are not compared; equal key and valid date are enough.
			if (!key.equals(other.key)) {
				result = false;
			} else if (validDate != other.validDate) {
				result = false;
			}
		}
		return result;
	}

}
