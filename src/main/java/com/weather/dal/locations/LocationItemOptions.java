/*
 * Holds one saved location's user settings, fixed at construction: a nickname, a picture URL,
 * whether temperature notifications are on, and optional severe-alert settings. It is serializable
 * so that SavedLocations can write it to its file with the rest of the saved state.
 */
package com.weather.dal.locations;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * What the user set for one saved location: its nickname, picture, and notifications.
 */
@Immutable
public final class LocationItemOptions implements Serializable {

    /**
     * Changing this value makes files written before unreadable; SavedLocations.load then catches
     * the failure and starts with no saved locations.
     */
    private static final long serialVersionUID = -4542290377011180305L;

    private final String nickname;
    private final String pictureUrl;
    private final boolean temperatureNotification;
    /**
     * SavedLocations only checks whether this is null or not when it decides if a notification was
     * turned on or off.
     */
    @CheckForNull private final SevereNotification severeNotification;

    public LocationItemOptions(String nickname, String pictureUrl, boolean temperatureNotification, @CheckForNull SevereNotification severeNotification) {
        this.nickname = nickname;
        this.pictureUrl = pictureUrl;
        this.temperatureNotification = temperatureNotification;
        this.severeNotification = severeNotification;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean hasTemperatureNotification() {
        return temperatureNotification;
    }

    /** Null when severe alerts are not announced. */
    @CheckForNull
    public SevereNotification getSevereNotification() {
        return severeNotification;
    }
}
