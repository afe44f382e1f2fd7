/*
 * Wraps one narrative forecast entry in an immutable record that is built from JSON text or a
 * JSONObject. key and validDate are required and read strictly, so a missing value throws
 * JSONException. The text and numeric details are read through JsonObjectHelper and may be null.
 * Equality and the hash computed at construction use only key and validDate.
 */
package com.weather.dal.data;

import com.weather.dal.util.JsonObjectHelper;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

@Immutable
public final class NarrativeForecastData {
    @Nonnull  private final String key;
    @Nonnull  private final Long validDate;
    private final @Nullable String dayPart;
    private final @Nullable String phrase;
    private final @Nullable Integer icon;
    private final @Nullable Integer uv;
    /**
     * Held here as an Integer read with getInt, whereas the daily DayNight record reads its
     * weatherCode as a String.
     */
    private final @Nullable Integer weatherCode;

    private final int hashCode;
    public static @Nonnull NarrativeForecastData newInstance(String jsonString) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonString);
        return new NarrativeForecastData(jsonObject);
    }
    public static @Nonnull NarrativeForecastData newInstance(JSONObject jsonObject) throws JSONException {
        return new NarrativeForecastData(jsonObject);
    }
    private NarrativeForecastData(JSONObject jsonObject) throws JSONException {
        JsonObjectHelper helper = new JsonObjectHelper(jsonObject);
        // Strict reads: a record cannot exist without its key and validDate.
        this.key = jsonObject.getString("key");
        this.validDate = jsonObject.getLong("validDate");
        this.dayPart = helper.getString("dayPart");
        this.phrase = helper.getString("phrase");
        this.icon = helper.getInt("icon");
        this.uv = helper.getInt("uv");
        this.weatherCode = helper.getInt("weatherCode");
        // Runs after key and validDate are set, which is all that buildHashCode reads.
        hashCode = buildHashCode();
    }

/* (non-Javadoc)
 * @see java.lang.Object#hashCode()
 */
@Override public int hashCode() {
    return hashCode;
}

/**
 * The same fold as the daily record, key then validDate. With key hash 5 and validDate 7L, it
 * gives 31*(31+5)+7=1123.
 */
public int buildHashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + key.hashCode();
    result = prime * result + validDate.hashCode();
    return result;
}

/* (non-Javadoc)
 * @see java.lang.Object#equals(java.lang.Object)
 */
@Override public boolean equals(Object obj) {
    if (this == obj)
        return true;
    if (obj == null)
        return false;
    if (getClass() != obj.getClass())
        return false;
    NarrativeForecastData other = (NarrativeForecastData) obj;
    // A cheap reject on the cached hash, done before the string and Long comparisons.
    if (hashCode != other.hashCode)
        return false;
    if (!key.equals(other.key))
        return false;
    if (!validDate.equals(other.validDate))
        return false;
    return true;
}

    public @Nonnull String getKey() { return key; }

    public @Nonnull Long getValidDate(){ return validDate; }

    public @CheckForNull String getDayPart() {
        return dayPart;
    }

    public @CheckForNull String getPhrase() {
        return phrase;
    }

    public @CheckForNull Integer getIcon() {
        return icon;
    }

    public @CheckForNull Integer getUv() {
        return uv;
    }

    public @CheckForNull Integer getWeatherCode() {
        return weatherCode;
    }
}
