/*
 * Loads and holds one place's present weather, its daily forecast and its alerts. load() fills
 * them from the combined response that the base class requests for the three types named in
 * getWeatherTypes. Values stay in English units, and the converted...String methods turn them into
 * the user's units through a DataConverter at display time. writeToParcel flattens the whole
 * object, forecast days and alerts included, and CREATOR rebuilds it, so both must keep exactly
 * the same field order.
 */
package com.solveren.Weather.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.solveren.Weather.utils.DataConverter;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.fields.TemperatureItem;
import com.weather.Weather.fields.WxIconItem;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.WeatherAlerts;
import com.weather.dal.locations.TwcLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The current conditions of a place in English units, with its coming days and its severe
 * alerts.
 */
public class twcCurrentConditions extends twcBaseWeatherData implements Parcelable {

	/** One part of a forecast day. */
	public static class DayPart {
		private final int icon;
		private final String conditions;

		DayPart(int icon, String conditions) {
			this.icon = icon;
			this.conditions = conditions;
		}

		DayPart(DailyForecast.Period period) {
			// A missing icon becomes WxIconItem.NA and a missing phrase becomes empty text.
			this(period.getIcon().get(WxIconItem.NA), period.getPhrase().getFormattedAsString(""));
		}

		public int getIcon() {
			return icon;
		}

		public String adConditonString() {
			return DataConverter.iconCond(icon);
		}

		public String Conditions() {
			return conditions;
		}
	}

	/** One forecast day, temperatures in °F. */
	public static class ForecastDay {
		private final String dayOfWeek;
		private final int high;
		private final int low;
		private final DayPart day;
		private final DayPart night;

		ForecastDay(String dayOfWeek, int high, int low, DayPart day, DayPart night) {
			this.dayOfWeek = dayOfWeek;
			this.high = high;
			this.low = low;
			this.day = day;
			this.night = night;
		}

		public String getDayofWeekShort() {
			return dayOfWeek;
		}

		public DayPart getDayForecast() {
			return day;
		}

		public DayPart getNightForecast() {
			return night;
		}

		public String convertedHighLowTemperatureString(DataConverter dc, Context c) {
			// Both values pass through the same converter and get only a degree sign, no unit: a
			// high of 75 and a low of 58, left unconverted, give "75°/58°".
			return dc.convertTemp(high, c) + "\u00b0/" + dc.convertTemp(low, c) + "\u00b0";
		}
	}

	/**
	 * The defaults let an object that is not yet loaded show blank text, the not-available icon
	 * and GMT time instead of nulls.
	 */
	private String name = "";
	private String state = "";
	private String country = "";
	private String zip = "";
	private String timeZone = "GMT";
	private double latitude;
	private double longitude;
	private int temperature;
	private int feelsLike;
	private int icon = WxIconItem.NA;
	private String conditions = "";
	private int windSpeed;
	private int humidity;
	private String windDirection = "";
	private String uv = "";
	/**
	 * Days keep the daily forecast's order; load clears and refills them.
	 */
	private final List<ForecastDay> days = new ArrayList<ForecastDay>();
	private final List<twcAlert> alerts = new ArrayList<twcAlert>();

	public twcCurrentConditions() {
	}

	@Override
	protected Set<WeatherType> getWeatherTypes() {
		// load casts the response of each of these three types, so all three must be requested
		// here.
		return EnumSet.of(WeatherType.CurrentConditions, WeatherType.DailyForecast, WeatherType.WeatherAlerts);
	}

	@Override
	protected void load(TwcLocation location, ComboWeatherResponse response) {
		final CurrentConditions cc = (CurrentConditions) response.getResponse(WeatherType.CurrentConditions);
		name = location.getName();
		// A place without a state or country gets empty text rather than null.
		state = location.getState() == null ? "" : location.getState();
		country = location.getCountry() == null ? "" : location.getCountry();
		zip = location.getKey();
		timeZone = location.getTimeZone().getID();
		latitude = location.getLat();
		longitude = location.getLng();
		temperature = cc.getTemperature().get(0);
		// With no feels-like value, the temperature just read stands in.
		feelsLike = cc.getFeelsLike().get(temperature);
		icon = cc.getWxIcon().get(WxIconItem.NA);
		conditions = cc.getText().getFormattedAsString("");
		windSpeed = cc.getwSpeed().get(0);
		humidity = cc.getHumid().get(0);
		// the English wind reads "<direction> <speed>...", or the calm text without a direction
		windDirection = windSpeed == 0 ? "" : cc.getWind().getFormattedAsString(com.weather.Weather.util.DataConverter.UnitType.ENGLISH, "").split(" ")[0];
		uv = cc.getUv().getAsString("");
		days.clear();
		final DailyForecast forecast = (DailyForecast) response.getResponse(WeatherType.DailyForecast);
		for (int i = 0; i < forecast.size(); i++) {
			final DailyForecast.Field field = forecast.get(i);
			// The night part is built first so that a day without a day period can reuse it for
			// both slots, and getDayForecast never returns null.
			final DayPart night = new DayPart(field.getNightPeriod());
			days.add(new ForecastDay(field.getDate().getDayOfWeek(), field.getMaxTemp().get(0), field.getMinTemp().get(0),
					field.getDayPeriod() == null ? night : new DayPart(field.getDayPeriod()), night));
		}
		alerts.clear();
		final WeatherAlerts weatherAlerts = (WeatherAlerts) response.getResponse(WeatherType.WeatherAlerts);
		for (int i = 0; i < weatherAlerts.size(); i++) {
			// Urgency is 4 minus severity, which turns the scale around: severity 1 gives urgency
			// 3, severity 3 gives 1. Phenomena is left empty.
			alerts.add(new twcAlert(weatherAlerts.getTextId(i), 4 - weatherAlerts.getSeverity(i), weatherAlerts.getHeadlineList().get(i), ""));
		}
	}

	public String LocationName() {
		return name;
	}

	public double Latitude() {
		return latitude;
	}

	public double Longitude() {
		return longitude;
	}

	/** The market the place is in; not known for the places of the data server. */
	public String DMA() {
		return "nl";
	}

	public String State() {
		return state;
	}

	public String Country() {
		return country;
	}

	public String Zip() {
		return zip;
	}

	/** The time of day at the place now, such as "3:45 PM". */
	public String LocalTime() {
		// A new formatter on each call means none is shared across threads. Locale.US keeps AM/PM
		// in English, and the place's zone gives its own clock, not the device's.
		final SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		return format.format(new Date());
	}

	/** In °F. */
	public int Temperature() {
		return temperature;
	}

	public int Icon() {
		return icon;
	}

	public String Conditions() {
		return conditions;
	}

	/** In mph. */
	public int WindSpeed() {
		return windSpeed;
	}

	public int Humidity() {
		return humidity;
	}

	public String WindDirection() {
		return windDirection;
	}

	public String UvLevel() {
		return uv;
	}

	public String convertedTemperatureString(DataConverter dc, Context c) {
		// Unlike the forecast high/low string, this one appends the converter's unit text after
		// the degree sign.
		return dc.convertTemp(temperature, c) + "\u00b0" + dc.getTempUnits(c);
	}

	public String convertedFlikString(DataConverter dc, Context c) {
		return dc.convertTemp(feelsLike, c) + "\u00b0" + dc.getTempUnits(c);
	}

	public String convertedWindSpeedString(DataConverter dc, Context c) {
		return dc.convertSpeed(windSpeed, c) + " " + dc.getSpeedUnits(c);
	}

	public String adConditonString() {
		return DataConverter.iconCond(icon);
	}

	public String adTmpString() {
		// TemperatureItem's ad form, next to adTmprString's plain number.
		return new TemperatureItem(temperature).getAdString();
	}

	/** The temperature itself, for ad targeting. */
	public String adTmprString() {
		return String.valueOf(temperature);
	}

	public int getForecastDayCount() {
		return days.size();
	}

	public ForecastDay getForecastDay(int day) {
		// Throws IndexOutOfBoundsException for a day outside 0 to getForecastDayCount() - 1.
		return days.get(day);
	}

	public int getSevereWeatherAlertCount() {
		return alerts.size();
	}

	public twcAlert getSevereWeatherAlert(int index) {
		return alerts.get(index);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The base class's id and loaded flag go first, and CREATOR reads them back first.
		out.writeString(mLocId);
		out.writeInt(mLoaded ? 1 : 0);
		out.writeString(name);
		out.writeString(state);
		out.writeString(country);
		out.writeString(zip);
		out.writeString(timeZone);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeInt(temperature);
		out.writeInt(feelsLike);
		out.writeInt(icon);
		out.writeString(conditions);
		out.writeInt(windSpeed);
		out.writeInt(humidity);
		out.writeString(windDirection);
		out.writeString(uv);
		// The count comes before the days so CREATOR knows how many to read. Each day is seven
		// values: name, high, low, day icon and text, night icon and text.
		out.writeInt(days.size());
		for (ForecastDay day : days) {
			out.writeString(day.dayOfWeek);
			out.writeInt(day.high);
			out.writeInt(day.low);
			// A day whose day and night share one DayPart is written twice and comes back as two
			// separate objects.
			out.writeInt(day.day.icon);
			out.writeString(day.day.conditions);
			out.writeInt(day.night.icon);
			out.writeString(day.night.conditions);
		}
		// The alerts are written through twcAlert.writeToParcel and read back with
		// twcAlert.CREATOR.
		out.writeTypedList(alerts);
	}

	public static final Parcelable.Creator<twcCurrentConditions> CREATOR = new Parcelable.Creator<twcCurrentConditions>() {
		@Override
		public twcCurrentConditions createFromParcel(Parcel in) {
			// The base class handler is not restored; a rebuilt object tells no one of loads until
			// setHandler is called.
			final twcCurrentConditions cc = new twcCurrentConditions();
			cc.mLocId = in.readString();
			cc.mLoaded = in.readInt() == 1;
			cc.name = in.readString();
			cc.state = in.readString();
			cc.country = in.readString();
			cc.zip = in.readString();
			cc.timeZone = in.readString();
			cc.latitude = in.readDouble();
			cc.longitude = in.readDouble();
			cc.temperature = in.readInt();
			cc.feelsLike = in.readInt();
			cc.icon = in.readInt();
			cc.conditions = in.readString();
			cc.windSpeed = in.readInt();
			cc.humidity = in.readInt();
			cc.windDirection = in.readString();
			cc.uv = in.readString();
			// Counts down from the written size. The constructor arguments are evaluated left to
			// right, matching the write order.
			for (int i = in.readInt(); i > 0; i--) {
				cc.days.add(new ForecastDay(in.readString(), in.readInt(), in.readInt(), new DayPart(in.readInt(), in.readString()),
						new DayPart(in.readInt(), in.readString())));
			}
			// Appends into the empty alerts list using twcAlert.CREATOR.
			in.readTypedList(cc.alerts, twcAlert.CREATOR);
			return cc;
		}

		@Override
		public twcCurrentConditions[] newArray(int size) {
			return new twcCurrentConditions[size];
		}
	};
}
