/*
 * Maps a temperature to a fixed band label when the object is built. Each threshold is an
 * exclusive upper bound, so 75 gives mod, 32 gives cold, and 101 or more gives xhot.
 */
package com.weather.Weather.fields;

public class TemperatureItem {

    private final String adString;

    public TemperatureItem(Integer value) {
        adString = buildAdString(value);
    }

    private String buildAdString(int tmp) {
        return (tmp < 32 ? "icy" : tmp < 41 ? "cold" : tmp < 56 ? "thaw" : tmp < 70 ? "cool" : tmp < 80 ? "mod" : tmp < 90 ? "warm" : tmp < 101 ? "hot" : "xhot");
    }

    public String getAdString() {
        return adString;
    }
}
