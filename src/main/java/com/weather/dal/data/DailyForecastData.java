/*
 * Builds an immutable record of one day's forecast from a JSON object, given either as raw text or
 * as a parsed JSONObject. The constructor reads key and validDate with the strict org.json
 * getters, so a missing or mistyped value throws JSONException. The other scalar values are read
 * through JsonObjectHelper into fields marked as possibly null. The nested DayNight type holds one
 * half of the day; night is required and day is optional. Equality and the hash depend only on key
 * and validDate, and the hash is computed once, at the end of construction.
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
public final class DailyForecastData {
    /**
     * Together with validDate, this is the record's whole identity: equals, hashCode and toString
     * use only these two fields.
     */
    @Nonnull  private final String key;
    @Nonnull  private final Long validDate;
    @CheckForNull private final Integer maxTemp;
    @CheckForNull private final Integer minTemp;
    @CheckForNull private final String precipType;
    @CheckForNull private final DayNight day;
    @Nonnull private final DayNight night;

    /**
     * Cached once at the end of the constructor. This is sound only because key and validDate are
     * final and never change afterwards.
     */
    private final int hashCode;

    /**
     * A malformed string fails in the JSONObject constructor with JSONException, before any field
     * is read.
     */
    public static @Nonnull DailyForecastData newInstance(String jsonString) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonString);
        return new DailyForecastData(jsonObject);
    }
    public static @Nonnull DailyForecastData newInstance(JSONObject jsonObject) throws JSONException {
        return new DailyForecastData(jsonObject);
    }
    /**
     * If a required value is missing, the constructor throws before it returns, so no partly
     * filled instance can escape.
     */
    private DailyForecastData(JSONObject jsonObject) throws JSONException {
        JsonObjectHelper helper = new JsonObjectHelper(jsonObject);
        // getString and getLong throw JSONException when the key is absent or the value cannot be
        // converted. A record therefore never exists without both identity fields.
        this.key = jsonObject.getString("key");
        this.validDate = jsonObject.getLong("validDate");
        // These go through the helper, so an absent value ends up as a nullable field rather than
        // an exception.
        this.maxTemp = helper.getInt("maxTemp");
        this.minTemp = helper.getInt("minTemp");
        // The JSON name "precip_type" differs from the field name precipType. Renaming one side
        // alone would silently leave the field unset.
        this.precipType = helper.getString("precip_type");

        // org.json isNull is true both when "day" is absent and when it holds JSON null, so either
        // case leaves day as null. Any other non-object value makes getJSONObject throw.
        if (jsonObject.isNull("day")){
            this.day = null;
        } else {
            this.day = new DayNight(jsonObject.getJSONObject("day"));
        }

        // Unlike day, night has no null check, so a missing or null "night" value makes the whole
        // parse fail with JSONException.
        this.night = new DayNight(jsonObject.getJSONObject("night"));

        // This must run after key and validDate are assigned, because buildHashCode dereferences
        // both.
        this.hashCode = buildHashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override public int hashCode() {
        return hashCode;
    }
    /**
     * Uses the 31-multiplier scheme over key, then validDate. For example, if key hashes to 5 and
     * validDate is 7L (Long hash 7), then 31*1+5=36 and 31*36+7=1123. Changing which fields are
     * used here requires the same change in equals.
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
        DailyForecastData other = (DailyForecastData) obj;
        // Comparing the cached hashes first is a cheap early reject. Equal hashes still fall
        // through to the real field checks, because different keys can share a hash.
        if (hashCode != other.hashCode)
            return false;
        if (!key.equals(other.key))
            return false;
        if (!validDate.equals(other.validDate))
            return false;
        return true;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override public String toString() {
        // Only the identity fields are printed, so two records that print the same can still
        // differ in temperatures or day parts.
        return "DailyForecast [key=" + key + ", validDate=" + validDate
               + "]";
    }
    public @Nonnull String getKey() {
        return key;
    }
    public @Nonnull Long getValidDate() {
        return validDate;
    }
    public @CheckForNull Integer getMaxTemp() {
        return maxTemp;
    }
    public @CheckForNull Integer getMinTemp() {
        return minTemp;
    }
    /**
     * Returns null when the source JSON had no day object or had null there. Callers must handle
     * this; getNight needs no such check.
     */
    public @CheckForNull DayNight getDay() {
        return day;
    }
    public @Nonnull DayNight getNight() {
        return night;
    }
    public @CheckForNull String getPrecipType() {
        return precipType;
    }
    /**
     * Describes one half of a daily forecast. Every value is read through the helper and may be
     * null. Unlike the outer class, equality and the hash cover every field, not just an identity
     * pair.
     */
    public static class DayNight {

        private final @Nullable Integer humid;
        private final @Nullable Integer wSpeed;
        private final @Nullable Integer wDir;
        private final @Nullable Integer pop;
        private final @Nullable Integer uv;
        private final @Nullable Integer icon;
        private final @Nullable String wDirText;
        private final @Nullable String phrase;
        private final @Nullable String bluntPhrase;
        private final @Nullable String precip_type;
        private final @Nullable String snwAccumPhrase;
        private final @Nullable String snwAccumPhraseTerse;
        private final @Nullable String extQual;
        private final @Nullable String weatherCode;

        private final int hashCode;

        /**
         * Reads the values without checking any of them first, so an object with none of these
         * keys still gives an instance with all fields null.
         */
        public DayNight(JSONObject jsonObject) {
             JsonObjectHelper helper = new JsonObjectHelper(jsonObject);
             this.humid = helper.getInt("humid");
             this.wSpeed = helper.getInt("wSpeed");
             this.wDir = helper.getInt("wDir");
             this.pop = helper.getInt("pop");
             this.uv = helper.getInt("uv");
             this.icon = helper.getInt("icon");
             this.wDirText = helper.getString("wDirText");
             this.phrase = helper.getString("phrase");
             this.bluntPhrase = helper.getString("bluntPhrase");
             this.precip_type = helper.getString("precip_type");
             this.snwAccumPhrase = helper.getString("snwAccumPhrase");
             this.snwAccumPhraseTerse = helper.getString("snwAccumPhraseTerse");
             this.extQual = helper.getString("extQual");
             this.weatherCode = helper.getString("weatherCode");
             // Assigned last, because buildHashCode reads every other field.
             hashCode = buildHashCode();
        }
        @Override
        public int hashCode() {
            return hashCode;
        }

        private int buildHashCode() {
            final int prime = 31;
            int result = 1;
            // Each null field contributes 0 and each present field contributes its own hash. The
            // fields are visited in a fixed order, so the same values always give the same hash.
            result = prime * result
                     + ((bluntPhrase == null) ? 0 : bluntPhrase.hashCode());
            result = prime * result
                     + ((extQual == null) ? 0 : extQual.hashCode());
            // At this point the hashCode field still holds its default 0, because it is being
            // assigned from this method's result. So this step only multiplies the running result
            // by 31.
            result = prime * result + hashCode;
            result = prime * result
                     + ((humid == null) ? 0 : humid.hashCode());
            result = prime * result + ((icon == null) ? 0 : icon.hashCode());
            result = prime * result
                     + ((phrase == null) ? 0 : phrase.hashCode());
            result = prime * result + ((pop == null) ? 0 : pop.hashCode());
            result = prime * result
                     + ((precip_type == null) ? 0 : precip_type.hashCode());
            result = prime * result
                     + ((snwAccumPhrase == null) ? 0 : snwAccumPhrase.hashCode());
            result = prime
                     * result
                     + ((snwAccumPhraseTerse == null) ? 0 : snwAccumPhraseTerse
                                                                    .hashCode());
            result = prime * result + ((uv == null) ? 0 : uv.hashCode());
            result = prime * result + ((wDir == null) ? 0 : wDir.hashCode());
            result = prime * result
                     + ((wDirText == null) ? 0 : wDirText.hashCode());
            result = prime * result
                     + ((wSpeed == null) ? 0 : wSpeed.hashCode());
            result = prime * result
                     + ((weatherCode == null) ? 0 : weatherCode.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DayNight other = (DayNight) obj;
            // This is the null-safe pattern repeated for every field: two nulls count as equal,
            // but a null never equals a present value.
            if (bluntPhrase == null) {
                if (other.bluntPhrase != null)
                    return false;
            } else if (!bluntPhrase.equals(other.bluntPhrase))
                return false;
            if (extQual == null) {
                if (other.extQual != null)
                    return false;
            } else if (!extQual.equals(other.extQual))
                return false;
            // Once both hashes are cached, a mismatch here means some field differs, so the
            // remaining comparisons can be skipped.
            if (hashCode != other.hashCode)
                return false;
            if (humid == null) {
                if (other.humid != null)
                    return false;
            } else if (!humid.equals(other.humid))
                return false;
            if (icon == null) {
                if (other.icon != null)
                    return false;
            } else if (!icon.equals(other.icon))
                return false;
            if (phrase == null) {
                if (other.phrase != null)
                    return false;
            } else if (!phrase.equals(other.phrase))
                return false;
            if (pop == null) {
                if (other.pop != null)
                    return false;
            } else if (!pop.equals(other.pop))
                return false;
            if (precip_type == null) {
                if (other.precip_type != null)
                    return false;
            } else if (!precip_type.equals(other.precip_type))
                return false;
            if (snwAccumPhrase == null) {
                if (other.snwAccumPhrase != null)
                    return false;
            } else if (!snwAccumPhrase.equals(other.snwAccumPhrase))
                return false;
            if (snwAccumPhraseTerse == null) {
                if (other.snwAccumPhraseTerse != null)
                    return false;
            } else if (!snwAccumPhraseTerse.equals(other.snwAccumPhraseTerse))
                return false;
            if (uv == null) {
                if (other.uv != null)
                    return false;
            } else if (!uv.equals(other.uv))
                return false;
            if (wDir == null) {
                if (other.wDir != null)
                    return false;
            } else if (!wDir.equals(other.wDir))
                return false;
            if (wDirText == null) {
                if (other.wDirText != null)
                    return false;
            } else if (!wDirText.equals(other.wDirText))
                return false;
            if (wSpeed == null) {
                if (other.wSpeed != null)
                    return false;
            } else if (!wSpeed.equals(other.wSpeed))
                return false;
            if (weatherCode == null) {
                if (other.weatherCode != null)
                    return false;
            } else if (!weatherCode.equals(other.weatherCode))
                return false;
            return true;
        }

        @Override
        public String toString() {
            // Leaves out precip_type, snwAccumPhraseTerse, extQual and weatherCode. Two objects
            // that print identically can therefore still be unequal.
            return "DayNight [humid=" + humid + ", wSpeed=" + wSpeed + ", wDir="
                   + wDir + ", pop=" + pop + ", uv=" + uv + ", icon=" + icon
                   + ", wDirText=" + wDirText + ", phrase=" + phrase
                   + ", bluntPhrase=" + bluntPhrase + ", snwAccumPhrase="
                   + snwAccumPhrase + "]";
        }
		/**
		 * Every getter in DayNight may return null, because each field comes from the helper with
		 * no required check.
		 */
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
        public @CheckForNull Integer getIcon() {
            return icon;
        }
        public @CheckForNull String getwDirText() {
            return wDirText;
        }
        public @CheckForNull String getPhrase() {
            return phrase;
        }
        public @CheckForNull String getBluntPhrase() {
            return bluntPhrase;
        }
        public @CheckForNull String getPrecipType() {
            return precip_type;
        }
        public @CheckForNull String getSnwAccumPhrase() {
            return snwAccumPhrase;
        }
        public @CheckForNull String getSnwAccumPhraseTerse() {
            return snwAccumPhraseTerse;
        }
        public @CheckForNull String getExtQual() {
            return extQual;
        }
        public @CheckForNull String getWeatherCode() {
            return weatherCode;
        }
    }
}
