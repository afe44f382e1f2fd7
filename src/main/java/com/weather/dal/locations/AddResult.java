package com.weather.dal.locations;

/**
 * What adding a location did.
 */
public enum AddResult {
    /** The location was new and is now saved. */
    ADDED,
    /** The location was saved already; only the widget was added to it. */
    ALREADY_SAVED
}
