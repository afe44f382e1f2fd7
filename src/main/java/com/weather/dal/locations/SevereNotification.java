package com.weather.dal.locations;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * How a location's severe weather alerts are announced: the level of alerts that are (0 most
 * severe only, 1 moderate and most severe, 2 all), vibration, and the tone's URI.
 */
@Immutable
public final class SevereNotification implements Serializable {

    /**
     * Kept in the saved-locations file; changing it makes earlier files unreadable.
     */
    private static final long serialVersionUID = 2818722419937361263L;

    private final int level;
    private final boolean vibrate;
    private final String audioAlert;

    /**
     * level is not checked against 0 to 2, and audioAlert is kept as given.
     */
    public SevereNotification(int level, boolean vibrate, String audioAlert) {
        this.level = level;
        this.vibrate = vibrate;
        this.audioAlert = audioAlert;
    }

    public int getLevel() {
        return level;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public String getAudioAlert() {
        return audioAlert;
    }
}
