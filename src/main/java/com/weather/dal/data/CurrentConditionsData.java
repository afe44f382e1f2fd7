/*
 * Holds one reading of current conditions parsed from a JSON object. A static factory builds it
 * from text, and the private constructor reads two required fields straight from the JSONObject
 * and the rest through JsonObjectHelper. The getters return the stored values unchanged, and every
 * field is final and set only in the constructor.
 */
package com.weather.dal.data;

import com.weather.dal.util.JsonObjectHelper;

import java.math.BigDecimal;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import net.jcip.annotations.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

@Immutable
public final class CurrentConditionsData {

    /**
     * Never null, since getString throws rather than leave it unset.
     */
    @Nonnull  private final String key;
    /**
     * A primitive, so a reading cannot lack a date; getLong throws when "date" is missing.
     */
    private final long date;
    /**
     * Kept as BigDecimal, unlike the Integer fields, so a fractional visibility keeps its
     * decimals.
     */
    @CheckForNull private final BigDecimal visibility;
    @CheckForNull private final Integer wxIcon;
    @CheckForNull private final Integer temp;
    @CheckForNull private final Integer dewPoint;
    @CheckForNull private final Integer feelsLike;
    @CheckForNull private final Integer humid;
    @CheckForNull private final Integer wSpeed;
    @CheckForNull private final Integer uv;
    @CheckForNull private final String text;
    @CheckForNull private final String wDirText;

    /**
     * The only way to build an instance, since the constructor is private; text that is not a JSON
     * object throws JSONException.
     */
    public static @Nonnull CurrentConditionsData newInstance(String jsonString) throws JSONException {
        return new CurrentConditionsData(new JSONObject(jsonString));
    }

    /**
     * "key" and "date" (epoch seconds) are mandatory and throw JSONException when absent; every
     * other field is optional.
     */
    private CurrentConditionsData(JSONObject jsonObject) throws JSONException {
        // The helper reads every field marked @CheckForNull, while key and date bypass it and use
        // the throwing JSONObject getters.
        JsonObjectHelper helper = new JsonObjectHelper(jsonObject);
        this.key = jsonObject.getString("key");
        this.date = jsonObject.getLong("date");
        this.visibility = helper.getBigDecimal("visibility");
        this.wxIcon = helper.getInt("wxIcon");
        this.temp = helper.getInt("temp");
        this.dewPoint = helper.getInt("dewPoint");
        this.feelsLike = helper.getInt("feelsLike");
        this.humid = helper.getInt("humid");
        this.wSpeed = helper.getInt("wSpeed");
        this.uv = helper.getInt("uv");
        this.text = helper.getString("text");
        this.wDirText = helper.getString("wDirText");
    }

    public @Nonnull String getKey() {
        return key;
    }
    public long getDate() {
        return date;
    }
    public @CheckForNull BigDecimal getVisibility() {
        return visibility;
    }
    public @CheckForNull Integer getWxIcon() {
        return wxIcon;
    }
    public @CheckForNull Integer getTemp() {
        return temp;
    }
    public @CheckForNull Integer getDewPoint() {
        return dewPoint;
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
    public @CheckForNull Integer getUv() {
        return uv;
    }
    public @CheckForNull String getText() {
        return text;
    }
    public @CheckForNull String getwDirText() {
        return wDirText;
    }
}
