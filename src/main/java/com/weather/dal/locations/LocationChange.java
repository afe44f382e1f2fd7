package com.weather.dal.locations;

import java.io.Serializable;
import java.util.EnumSet;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * One change to the saved locations: what changed, the index and location it concerns (when one
 * does), and the saved locations after it.
 */
@Immutable
public final class LocationChange implements Serializable {

    private static final long serialVersionUID = -3904208066017087683L;

    /** What a change is about. */
    public enum Flags {
        /** The current location changed. */
        CURRENT,
        /** The first change a new listener gets: the state as it is. */
        INITIAL,
        /** A location's weather was fetched again; the index says which. */
        UPDATED,
        FOLLOW_ME_ACTIVATED,
        FOLLOW_ME_ACTIVATION_FAILURE,
        /** The device moved to another place. */
        FOLLOW_ME_CHANGE,
        FOLLOW_ME_DEACTIVATED_BY_APP,
        /** A location's notification options changed. */
        NOTIFICATION_CHANGE,
        /** A location that had notifications was removed; the location says which. */
        NOTIFICATION_ITEM_REMOVED
    }

    private final EnumSet<Flags> flags;
    /**
     * Which location UPDATED refers to. For INITIAL it is the current location index.
     */
    private final int index;
    @CheckForNull private final TwcLocation location;
    private final SavedLocationsSnapshot snapshot;

    /**
     * Sent as an extra of the LOCATION_CHANGE broadcast, so every field here must be Serializable.
     */
    LocationChange(EnumSet<Flags> flags, int index, @CheckForNull TwcLocation location, SavedLocationsSnapshot snapshot) {
        // EnumSet is mutable. Copying on the way in and out keeps this change fixed after it is
        // built.
        this.flags = flags.clone();
        this.index = index;
        this.location = location;
        this.snapshot = snapshot;
    }

    public EnumSet<Flags> getFlags() {
        return flags.clone();
    }

    public int getIndex() {
        return index;
    }

    @CheckForNull
    public TwcLocation getLocation() {
        return location;
    }

    public SavedLocationsSnapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public String toString() {
        // The snapshot is left out to keep the log line short.
        return "LocationChange:{flags=" + flags + ", index=" + index + ", location=" + location + "}";
    }
}
