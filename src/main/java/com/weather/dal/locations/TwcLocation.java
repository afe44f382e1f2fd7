package com.weather.dal.locations;

import com.weather.dal.util.JsonObjectHelper;

import java.io.Serializable;
import java.util.TimeZone;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import net.jcip.annotations.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place that weather is asked for, as the data server describes it:
 * {"key":"USGA0028","name":"Atlanta","city":"Atlanta","state":"GA","country":"United States Of America",
 * "countryCode":"US","zip":"30339","lat":33.75,"lng":-84.39,"tz":"America/New_York"}. The key
 * identifies it; two locations with the same key are equal.
 */
@Immutable
public final class TwcLocation implements Serializable {

    /**
     * Saved locations are written with this class; changing it makes earlier files unreadable.
     */
    private static final long serialVersionUID = 7206355071436640392L;

    @Nonnull private final String key;
    @CheckForNull private final String name;
    @CheckForNull private final String city;
    @CheckForNull private final String state;
    @CheckForNull private final String country;
    @CheckForNull private final String countryCode;
    @CheckForNull private final String zip;
    private final double lat;
    private final double lng;
    @CheckForNull private final String tz;
    private final String manufacturedName;

    /** "key" is mandatory and throws JSONException when absent; every other member is optional. */
    public TwcLocation(JSONObject jsonObject) throws JSONException {
        final JsonObjectHelper helper = new JsonObjectHelper(jsonObject);
        // An empty key passes here; isValid rejects it.
        key = jsonObject.getString("key");
        name = helper.getString("name");
        city = helper.getString("city");
        state = helper.getString("state");
        country = helper.getString("country");
        countryCode = helper.getString("countryCode");
        zip = helper.getString("zip");
        // NaN marks a missing or non-numeric coordinate, which isValid rejects.
        lat = jsonObject.optDouble("lat", Double.NaN);
        lng = jsonObject.optDouble("lng", Double.NaN);
        tz = helper.getString("tz");
        // Must come last, since it reads name, city, state, country and countryCode. It is
        // computed once because the fields are final.
        manufacturedName = buildManufacturedName();
    }

    /** A usable location has a key, a name, a position and a time zone. */
    public boolean isValid() {
        return key.length() > 0 && name != null && !Double.isNaN(lat) && !Double.isNaN(lng) && tz != null;
    }

    /** The place's time zone; GMT when it has none. */
    @Nonnull
    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone also returns GMT for an ID it does not know, so an unknown tz
        // becomes GMT without notice.
        return TimeZone.getTimeZone(tz == null ? "GMT" : tz);
    }

    /** High-resolution now data exists for places in the United States. */
    public boolean isHiRadCapable() {
        // An exact, case-sensitive match; a null code gives false.
        return "US".equals(countryCode);
    }

    /** "City, ST" in the United States, "City, Country" elsewhere, or the name when there is no city. */
    public String buildManufacturedName() {
        if (city == null) {
            // Null when name is also missing.
            return name;
        }
        // The example above gives "Atlanta, GA"; a US place without a state gives just "Atlanta".
        final String region = isHiRadCapable() ? state : country;
        return region == null ? city : city + ", " + region;
    }

    public String getManufacturedName() {
        return manufacturedName;
    }

    public @Nonnull String getKey() {
        return key;
    }
    public @CheckForNull String getName() {
        return name;
    }
    public @CheckForNull String getCity() {
        return city;
    }
    public @CheckForNull String getState() {
        return state;
    }
    public @CheckForNull String getCountry() {
        return country;
    }
    public double getLat() {
        return lat;
    }
    public double getLng() {
        return lng;
    }

    public String toFullString() {
        return "TwcLocation:{key=" + key + ", name=" + name + ", city=" + city + ", state=" + state + ", country=" + country
                + ", countryCode=" + countryCode + ", zip=" + zip + ", lat=" + lat + ", lng=" + lng + ", tz=" + tz + "}";
    }

    @Override
    public String toString() {
        return "TwcLocation:{key=" + key + ", name=" + name + "}";
    }

    @Override
    public int hashCode() {
        // Key only, to agree with equals. Locations with the same key but other differing details
        // are still equal.
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TwcLocation && key.equals(((TwcLocation) obj).key);
    }
}
