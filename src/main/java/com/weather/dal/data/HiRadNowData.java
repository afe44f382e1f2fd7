/*
 * Turns one JSON object, given as text or as a JSONObject, into an immutable record that is
 * identified by key and date. Those two values are required and read with the strict org.json
 * getters. Everything else comes through JsonObjectHelper as nullable integers, strings or
 * BigDecimals. The hash is built from date and key once, when construction ends, and equals checks
 * the same pair.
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
public final class HiRadNowData {

    /**
     * The key and date pair is the record's only identity. The remaining eleven fields play no
     * part in equality.
     */
    @Nonnull  private final String key;
    @Nonnull  private final Long date;
    @CheckForNull private final Integer wind;
    @CheckForNull private final Integer peakWind;
    /**
     * Snowfall and qpf are kept as BigDecimal through the helper, not as a double, so the decimal
     * values keep their scale.
     */
    @CheckForNull private final BigDecimal snowfall;
    @CheckForNull private final String phrase;
    @CheckForNull private final Integer severity;

    @CheckForNull private final Integer peakSeverity;
    @CheckForNull private final String vocalCD;
    @CheckForNull private final String icon;
    @CheckForNull private final BigDecimal qpf;
    @CheckForNull private final String mtrcphrase;
    @CheckForNull private final String altphrase;

    private final int hashCode;

    public static @Nonnull HiRadNowData newInstance(String jsonString) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonString);
        return new HiRadNowData(jsonObject);
    }
    public static @Nonnull HiRadNowData newInstance(JSONObject jsonObject) throws JSONException {
        return new HiRadNowData(jsonObject);
    }
    private HiRadNowData(JSONObject jsonObject) throws JSONException {
        JsonObjectHelper helper = new JsonObjectHelper(jsonObject);
        // A missing key or a non-numeric date throws JSONException here and aborts construction.
        this.key = jsonObject.getString("key");
        this.date = jsonObject.getLong("date");
        this.wind = helper.getInt("wind");
        this.peakWind = helper.getInt("peakWind");
        this.snowfall = helper.getBigDecimal("snowfall");
        this.phrase = helper.getString("phrase");
        this.severity = helper.getInt("severity");
        this.peakSeverity = helper.getInt("peakSeverity");
        this.vocalCD = helper.getString("vocalCD");
        this.icon = helper.getString("icon");
        this.qpf = helper.getBigDecimal("qpf");
        this.mtrcphrase = helper.getString("mtrcphrase");
        this.altphrase = helper.getString("altphrase");
        // Computed after every assignment. Only key and date must be set by then, because
        // buildHashCode reads just those two.
        hashCode = buildHashCode();
    }

/* (non-Javadoc)
 * @see java.lang.Object#hashCode()
 */
@Override public int hashCode() {
    return hashCode;
}

/**
 * Folds in date first and then key, the reverse of the daily record. For example, with date hash 2
 * and key hash 3, 31*1+2=33 and 31*33+3=1026.
 */
public int buildHashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + date.hashCode();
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
    HiRadNowData other = (HiRadNowData) obj;
    // The cached hash acts as a quick rejection. Matching hashes still go on to compare date and
    // key directly.
    if (hashCode != other.hashCode)
        return false;
    if (!date.equals(other.date))
        return false;
    if (!key.equals(other.key))
        return false;
    return true;
}

    public @Nonnull String getKey() {
        return key;
    }
    public @Nonnull Long getDate() {
        return date;
    }
    public @CheckForNull Integer getWind() {
        return wind;
    }
    public @CheckForNull Integer getPeakWind() {
        return peakWind;
    }
    public @CheckForNull BigDecimal getSnowfall() {
        return snowfall;
    }
    public @CheckForNull String getPhrase() {
        return phrase;
    }
    public @CheckForNull Integer getSeverity() {
        return severity;
    }

    public @CheckForNull Integer getPeakSeverity() {
        return peakSeverity;
    }
    public @CheckForNull String getVocalCD() {
        return vocalCD;
    }
    public @CheckForNull String getIcon() {
        return icon;
    }
    public @CheckForNull BigDecimal getQpf() {
        return qpf;
    }
    public @CheckForNull String getMtrcphrase() {
        return mtrcphrase;
    }
    public @CheckForNull String getAltphrase() {
        return altphrase;
    }
}
