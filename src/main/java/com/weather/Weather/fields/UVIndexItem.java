package com.weather.Weather.fields;

/**
 * An immutable wrapper around a UV Index. Its ad string is "hi" for an index of 5 or more
 * and "nl" otherwise.
 */
public class UVIndexItem {

    private final String adString;

    public UVIndexItem(Integer value) {
        // A null value throws on unboxing.
        if (value >= 5) {
            this.adString = "hi";
        } else {
            this.adString = "nl";
        }
    }
    public String getAdString() {
        return adString;
    }
}
