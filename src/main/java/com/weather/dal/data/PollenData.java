/*
 * Wraps one pollen reading taken from the nested "day" object of a JSON object. The factory and
 * private constructor turn it into an immutable Day that holds the time and the count.
 */
package com.weather.dal.data;

import com.weather.dal.util.JsonObjectHelper;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import net.jcip.annotations.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pollen reading: {"day":{"dateTime":epochSeconds,"value":count}}.
 */
@Immutable
public final class PollenData {

    @Nonnull private final Day day;

    public static @Nonnull PollenData newInstance(JSONObject jsonObject) throws JSONException {
        return new PollenData(jsonObject);
    }

    private PollenData(JSONObject jsonObject) throws JSONException {
        // A missing "day" object or a missing dateTime inside it throws JSONException; only the
        // value is read through the helper, matching its nullable field.
        final JSONObject dayObject = jsonObject.getJSONObject("day");
        day = new Day(dayObject.getLong("dateTime"), new JsonObjectHelper(dayObject).getInt("value"));
    }

    public @Nonnull Day getDay() {
        return day;
    }

    /** The time of a reading and its value. */
    @Immutable
    public static final class Day {
        private final long dateTime;
        /**
         * May be null, so callers must check it before unboxing.
         */
        @CheckForNull private final Integer value;

        private Day(long dateTime, @CheckForNull Integer value) {
            this.dateTime = dateTime;
            this.value = value;
        }

        public long getDateTime() {
            return dateTime;
        }

        public @CheckForNull Integer getValue() {
            return value;
        }
    }
}
