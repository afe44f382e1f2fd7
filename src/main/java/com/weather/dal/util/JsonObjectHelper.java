/*
 * Wraps one JSONObject and reads optional members as Integer, String or BigDecimal, giving null
 * instead of throwing. Every getter reads through opt, so a missing name gives null rather than an
 * exception.
 */
package com.weather.dal.util;

import java.math.BigDecimal;

import javax.annotation.CheckForNull;

import org.json.JSONObject;

/**
 * Reads optional members of a JSON object: each getter returns null when the member is missing,
 * null or not of the asked type.
 */
public final class JsonObjectHelper {

    private final JSONObject jsonObject;

    public JsonObjectHelper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @CheckForNull
    public Integer getInt(String name) {
        final Object value = jsonObject.opt(name);
        if (value instanceof Number) {
            // Fractions are cut toward zero by intValue, so 3.9 gives 3; strings are trimmed
            // first, so " 42 " gives 42 but "4.2" gives null.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @CheckForNull
    public String getString(String name) {
        final Object value = jsonObject.opt(name);
        // JSONObject.NULL maps to null; any other value, numbers and nested objects included,
        // comes back as its toString text.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    @CheckForNull
    public BigDecimal getBigDecimal(String name) {
        final Object value = jsonObject.opt(name);
        if (value instanceof Number || value instanceof String) {
            try {
                // Parsing the toString text keeps a Double's short decimal form, so 0.1 gives 0.1.
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
