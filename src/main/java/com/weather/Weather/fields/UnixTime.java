/*
 * Converts a Unix time in seconds to milliseconds and, in the constructor, formats it once with
 * each of ten SimpleDateFormat patterns in the given time zone. The getters return these cached
 * strings. millis must be assigned before the buildDateString calls, because each call reads that
 * field.
 */
package com.weather.Weather.fields;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * A wrapper around a Unix time
 * Use this class if a value does not rely upon unit conversions after its original value is set
 *
 * For unit conversions, see Distance and Temperature classes as examples
 */
public class UnixTime {
    private static final String DATE_FORMAT = "MMM d, h:mm a z";
    private static final String HOUR_FORMAT = "ha";
    /**
     * Quoted text passes through as literals, so an hour renders like
     * 3<small><small>PM</small></small>, with the marker kept at a smaller size.
     */
    private static final String HOUR = "h'<small><small>'a'</small></small>'";
    private static final String DAY_OF_MONTH_FORMAT = "dd";
    private static final String DAY_OF_WEEK_LETTERS_FORMAT = "EEE";
    private static final String DAY_DATE_FORMAT = "EEE dd";
    /**
     * Four E letters give the full day name.
     */
    private static final String DAY_OF_WEEK_FULL_LETTERS_FORMAT = "EEEE";
    private static final String DAY_OF_WEEK_LETTER_FORMAT = "E";
    private static final String MONTH_FORMAT = "MMM";
    private static final String MONTH_FULL_FORMAT = "MMMM";

    /**
     * Milliseconds since the epoch, the input seconds times 1000.
     */
    private final long millis;
    @Nonnull private final String date;
    @Nonnull private final String hour;
    @Nonnull private final String hour_only;
    @Nonnull private final String dayOfMonth;
    @Nonnull private final String month;
    @Nonnull private final String monthFull;
    @Nonnull private final String dayOfWeekLetter;
    @Nonnull private final String dayOfWeek;
    @Nonnull private final String dayOfWeekFull;
    @Nonnull private final String dayDate;

    public UnixTime(final long value, final TimeZone locationTimeZone) {
        // The input is in seconds; SimpleDateFormat works in milliseconds.
        this.millis = value * 1000;
        this.date = buildDateString(locationTimeZone, DATE_FORMAT);
        this.hour = buildDateString(locationTimeZone, HOUR_FORMAT);
        this.hour_only = buildDateString(locationTimeZone, HOUR);
        this.dayOfMonth = buildDateString(locationTimeZone, DAY_OF_MONTH_FORMAT);
        this.month = buildDateString(locationTimeZone, MONTH_FORMAT);
        this.monthFull = buildDateString(locationTimeZone, MONTH_FULL_FORMAT);
        this.dayOfWeekLetter = buildDateString(locationTimeZone, DAY_OF_WEEK_LETTER_FORMAT);
        this.dayOfWeek = buildDateString(locationTimeZone, DAY_OF_WEEK_LETTERS_FORMAT);
        this.dayOfWeekFull = buildDateString(locationTimeZone, DAY_OF_WEEK_FULL_LETTERS_FORMAT);
        this.dayDate = buildDateString(locationTimeZone, DAY_DATE_FORMAT);
    }

    @Nonnull
    private String buildDateString(final TimeZone locationTimeZone, String format) {
        // A new formatter per call, using the default locale for month and day names and the
        // passed zone for the clock fields.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(locationTimeZone);
        return sdf.format(millis);
    }

    @Nonnull
    public String getDate() {
        return date;
    }

    @Nonnull
    public String getHour() {
        return hour;
    }

    @Nonnull
    public String getHourOnly() {
        return hour_only;
    }

    @Nonnull
    public String getDayOfMonth() {
        return dayOfMonth;
    }

    @Nonnull
    public String getMonth() {
        return month;
    }

    @Nonnull
    public String getMonthFull() {
        return monthFull;
    }

    @Nonnull
    public String getDayOfWeekLetter() {
        return dayOfWeekLetter;
    }

    public long getMillis() {
        return millis;
    }

    @Nonnull
    public String getDayOfWeek() {
        return dayOfWeek;
    }

    @Nonnull
    public String getDayDate() {
        return dayDate;
    }

    @Nonnull
    public String getDayOfWeekFull() {
        return dayOfWeekFull;
    }
}
