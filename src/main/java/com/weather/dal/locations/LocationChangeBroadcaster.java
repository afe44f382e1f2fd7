package com.weather.dal.locations;

import android.content.Context;
import android.content.Intent;

import com.weather.dal.DataAccessLayer;
import com.weather.dal.util.ChangeBroadcaster;

import java.util.EnumSet;

/**
 * Tells the app's listeners of each change to the saved locations, and sends it to the widgets as
 * the LOCATION_CHANGE broadcast. A new listener is told the state at once, as an INITIAL change.
 */
public final class LocationChangeBroadcaster extends ChangeBroadcaster<LocationChange> {

    public static final String LOCATION_CHANGE = "com.weather.Weather.LOCATION_CHANGE";
    public static final String LOCATION_CHANGE_EXTRA = "com.weather.Weather.LOCATION_CHANGE_EXTRA";

    private static LocationChangeBroadcaster instance;

    private final Context context;

    private LocationChangeBroadcaster(Context context) {
        this.context = context;
    }

    /** The broadcaster of the running application. */
    public static synchronized LocationChangeBroadcaster get() {
        final Context context = DataAccessLayer.getAppContext();
        // Compared by identity: once init stores a different context, a new broadcaster replaces
        // the old one.
        if (instance == null || instance.context != context) {
            instance = new LocationChangeBroadcaster(context);
        }
        return instance;
    }

    @Override
    public void addListener(ChangeListener<LocationChange> listener) {
        // Registered first, then sent the current state on the calling thread. Only this listener
        // receives the INITIAL change.
        super.addListener(listener);
        final SavedLocationsSnapshot snapshot = SavedLocations.get().createSnapshot();
        listener.onChange(new LocationChange(EnumSet.of(LocationChange.Flags.INITIAL), snapshot.getCurrentLocationIndex(),
                snapshot.getCurrentLocation(), snapshot));
    }

    void announce(LocationChange change) {
        broadcast(change);
        // App listeners hear of the change before the broadcast to the widgets is sent.
        context.sendBroadcast(new Intent(LOCATION_CHANGE).putExtra(LOCATION_CHANGE_EXTRA, change));
    }
}
