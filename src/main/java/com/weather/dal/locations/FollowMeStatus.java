package com.weather.dal.locations;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * The "follow me" location: where the device is, once that is known, and its options.
 */
@Immutable
public final class FollowMeStatus implements Serializable {

    private static final long serialVersionUID = 5170616451962718015L;

    /** How far finding the device's place has come. */
    public enum State {
        SEARCHING,
        LOCATION_DETERMINED,
        LOCATION_UNAVAILABLE
    }

    private final State state;
    @CheckForNull private final TwcLocation location;
    /**
     * Held in every state, not only once the place is found.
     */
    private final LocationItemOptions options;

    /**
     * The constructor does not check that location is null before LOCATION_DETERMINED. Callers
     * must keep the rule getLocation documents.
     */
    FollowMeStatus(State state, @CheckForNull TwcLocation location, LocationItemOptions options) {
        this.state = state;
        this.location = location;
        this.options = options;
    }

    public State getState() {
        return state;
    }

    /** Null until the state is LOCATION_DETERMINED. */
    @CheckForNull
    public TwcLocation getLocation() {
        return location;
    }

    public LocationItemOptions getOptions() {
        return options;
    }
}
