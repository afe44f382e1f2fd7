/*
 * Parses a JSON object, given as text or as a JSONObject, into an immutable forecast record for a
 * single point in time. The constructor requires key and dateTime through the strict org.json
 * getters and throws JSONException if either is missing. The remaining measurements come through
 * JsonObjectHelper and may be null. The hash over dateTime and key is built once, when
 * construction ends, and equals compares the same two fields.
 */
package com.weather.dal.data;

import com.weather.dal.util.JsonObjectHelper;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import net.jcip.annotations.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

@Immutable
public final class HourlyForecastData {

        /**
         * Together with dateTime, this is what identifies a record. Records with equal key and
         * dateTime are equal even if every measurement differs.
         */
        @Nonnull  private final String key;
        @Nonnull  private final Long dateTime;
        @CheckForNull private final Integer temp;
        @CheckForNull private final Integer feelsLike;
        @CheckForNull private final Integer humid;

        @CheckForNull private final Integer wSpeed;
        @CheckForNull private final Integer wDir;
        @CheckForNull private final Integer pop;
        @CheckForNull private final Integer uv;
        @CheckForNull private final Integer dew;
        @CheckForNull private final Integer icon;
        @CheckForNull private final String wDirText;
        @CheckForNull private final String wDesc;

        private final int hashCode;

    public static @Nonnull HourlyForecastData newInstance(String jsonString) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonString);
        return new HourlyForecastData(jsonObject);
    }
    public static @Nonnull HourlyForecastData newInstance(JSONObject jsonObject) throws JSONException {
        return new HourlyForecastData(jsonObject);
    }
    private HourlyForecastData(JSONObject jsonObject) throws JSONException {
        JsonObjectHelper helper = new JsonObjectHelper(jsonObject);
        // These two strict reads are the only failure points for a well-formed object. Any other
        // key may be missing.
        this.key = jsonObject.getString("key");
        this.dateTime = jsonObject.getLong("dateTime");
        // Values read through the helper become nullable fields, which is why every getter below
        // them is marked CheckForNull.
        this.temp = helper.getInt("temp");
        this.feelsLike = helper.getInt("feelsLike");
        this.humid = helper.getInt("humid");
        this.wSpeed = helper.getInt("wSpeed");
        this.wDir = helper.getInt("wDir");
        this.pop = helper.getInt("pop");
        this.uv = helper.getInt("uv");
        this.dew = helper.getInt("dew");
        this.icon = helper.getInt("icon");
        this.wDirText = helper.getString("wDirText");
        this.wDesc = helper.getString("wDesc");

        // Assigned last, after both identity fields exist, because buildHashCode dereferences
        // them.
        hashCode = buildHashCode();
    }

/* (non-Javadoc)
 * @see java.lang.Object#hashCode()
 */
@Override public int hashCode() {
    return hashCode;
}

/**
 * dateTime is folded in first and key second. For example, with dateTime hash 4 and key hash 1,
 * 31*1+4=35 and 31*35+1=1086.
 */
public int buildHashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + dateTime.hashCode();
    result = prime * result + key.hashCode();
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
    HourlyForecastData other = (HourlyForecastData) obj;
    // Unequal cached hashes prove the records differ. Equal hashes still need the field checks
    // that follow.
    if (hashCode != other.hashCode)
        return false;
    if (!dateTime.equals(other.dateTime))
        return false;
    if (!key.equals(other.key))
        return false;
    return true;
}

    public @Nonnull String getKey() {
        return key;
    }
    public @Nonnull Long getDateTime() {
        return dateTime;
    }
    public @CheckForNull Integer getTemp() {
        return temp;
    }
    public @CheckForNull Integer getFeelsLike() {
        return feelsLike;
    }
    public @CheckForNull Integer getHumid() {
        return humid;
    }
    public @CheckForNull Integer getwSpeed() {
        return wSpeed;
    }
    public @CheckForNull Integer getwDir() {
        return wDir;
    }
    public @CheckForNull Integer getPop() {
        return pop;
    }

    public @CheckForNull Integer getUv() {
        return uv;
    }
    public @CheckForNull Integer getDew() {
        return dew;
    }
    public @CheckForNull Integer getIcon() {
        return icon;
    }
    public @CheckForNull String getwDirText() {
        return wDirText;
    }
    public @CheckForNull String getwDesc() {
        return wDesc;
    }


}
