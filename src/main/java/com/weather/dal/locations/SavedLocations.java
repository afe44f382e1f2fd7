/*
 * Keeps one in-memory, changeable copy of the user's saved locations, the follow-me status and
 * their widget ids for the running app. Every public method is synchronized on the instance. Each
 * change edits the fields and then calls commit, which takes an immutable SavedLocationsSnapshot,
 * serializes it to a private app file and announces a LocationChange with flags, the affected
 * index and location. Indexes follow the snapshot: 0 and up for saved entries, -2 for follow-me,
 * -1 for no current location. The follow-me lookup runs on its own thread and takes the lock only
 * to apply its result.
 */
package com.weather.dal.locations;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.weather.Weather.lbs.LocationUtil;
import com.weather.dal.DataAccessLayer;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.LocationChange.Flags;
import com.weather.dal.locations.SavedLocationsSnapshot.Entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * The user's saved locations, the current one, home, work and school, each location's options and
 * widgets, and the follow-me location. Every change is kept in the app's files and announced
 * through the LocationChangeBroadcaster.
 */
public final class SavedLocations {

    private static final String TAG = "SavedLocations";
    private static final String FILE_NAME = "saved_locations";
    /**
     * The same -2 as the snapshot, so indexes passed in here and those in announced changes mean
     * the same thing.
     */
    private static final int FOLLOW_ME = SavedLocationsSnapshot.FOLLOW_ME;

    /**
     * Replaced by get() whenever the app context differs from the one it was built with, which
     * reloads from that context's file.
     */
    private static SavedLocations instance;

    private final Context context;
    private final List<Entry> entries;
    /**
     * -1 for none, -2 for follow-me, else a position in entries; every removal or move in entries
     * must adjust it.
     */
    private int currentIndex;
    @CheckForNull private FollowMeStatus followMe;
    private final List<Integer> followMeWidgetIds;
    private long followMeLastUpdated;
    /**
     * These are location keys rather than indexes, so reordering entries needs no update here;
     * removeLocation clears any key whose location goes.
     */
    @CheckForNull private String homeKey;
    @CheckForNull private String workKey;
    @CheckForNull private String schoolKey;

    /**
     * Copies the snapshot's unmodifiable lists into changeable ones, because the methods below
     * edit them in place.
     */
    private SavedLocations(Context context, SavedLocationsSnapshot saved) {
        this.context = context;
        entries = new ArrayList<Entry>(saved.entries);
        currentIndex = saved.currentIndex;
        followMe = saved.followMe;
        followMeWidgetIds = new ArrayList<Integer>(saved.followMeWidgetIds);
        followMeLastUpdated = saved.followMeLastUpdated;
        homeKey = saved.homeKey;
        workKey = saved.workKey;
        schoolKey = saved.schoolKey;
    }

    /** The saved locations of the running application, read from its files on first use. */
    public static synchronized SavedLocations get() {
        final Context context = DataAccessLayer.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new SavedLocations(context, load(context.getFileStreamPath(FILE_NAME)));
        }
        return instance;
    }

    /**
     * Gives back the stored snapshot. A missing file, or any read or cast failure, gives an empty
     * one with no current location, follow-me off and no keys.
     */
    private static SavedLocationsSnapshot load(File file) {
        if (file.exists()) {
            try {
                final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    return (SavedLocationsSnapshot) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "saved locations unreadable, starting empty", e);
            }
        }
        return new SavedLocationsSnapshot(Collections.<Entry>emptyList(), -1, null, Collections.<Integer>emptyList(), 0, null, null, null);
    }

    /**
     * commit writes the result of this method, so a follow-me still searching is never saved and
     * is gone after a reload.
     */
    public synchronized SavedLocationsSnapshot createSnapshot() {
        // Follow-me shows as a row only once it has a place.
        return new SavedLocationsSnapshot(entries, currentIndex, followMe != null && followMe.getLocation() != null ? followMe : null, followMeWidgetIds, followMeLastUpdated, homeKey, workKey, schoolKey);
    }

    /** Saves a location found by a search under the nickname and makes it the current one. */
    public synchronized void addLocation(TwcLocation location, String nickname, int widgetId) {
        add(location, nickname, widgetId, true);
    }

    /** Saves the location of a widget; it becomes the current one only when there is none. */
    public synchronized AddResult addLocation(TwcLocation location, int widgetId) {
        return add(location, location.getName(), widgetId, currentIndex == -1);
    }

    /**
     * An unknown location is appended with a nickname, no picture, notifications off, this single
     * widget id and the time now. A known one keeps its options and time, and gains the widget id
     * only if it lacks it. commit runs in both cases, even when nothing changed.
     */
    private AddResult add(TwcLocation location, String nickname, int widgetId, boolean makeCurrent) {
        int index = indexOf(location);
        final AddResult result;
        if (index == -1) {
            entries.add(new Entry(location, new LocationItemOptions(nickname, null, false, null), Collections.singletonList(widgetId),
                    System.currentTimeMillis()));
            index = entries.size() - 1;
            result = AddResult.ADDED;
        } else {
            final Entry entry = entries.get(index);
            if (!entry.widgetIds.contains(widgetId)) {
                // The stored location is swapped for the one passed in; they are equal only
                // because their keys match.
                entries.set(index, new Entry(location, entry.options, plus(entry.widgetIds, widgetId), entry.lastUpdated));
            }
            result = AddResult.ALREADY_SAVED;
        }
        // CURRENT is flagged only when the current index really changes; with makeCurrent false
        // the current index is left as it is.
        if (makeCurrent && currentIndex != index) {
            currentIndex = index;
            commit(EnumSet.of(Flags.CURRENT), index, location);
        } else {
            commit(EnumSet.noneOf(Flags.class), index, location);
        }
        return result;
    }

    /** Removes the location at the index; -2 turns follow-me off. */
    public synchronized void removeLocation(int index) {
        if (index == FOLLOW_ME) {
            removeFollowMe();
            return;
        }
        final Entry removed = entries.remove(index);
        final EnumSet<Flags> flags = EnumSet.noneOf(Flags.class);
        if (index <= currentIndex) {
            // Worked cases: current 3 and index 1 removed gives 2; current 3 and index 3 removed
            // gives 0, or -2 with follow-me on and no entries left, or -1. An index above the
            // current one, or a current of -1 or -2, leaves it unchanged.
            currentIndex = index < currentIndex ? currentIndex - 1 : entries.isEmpty() ? (followMe != null ? FOLLOW_ME : -1) : 0;
            flags.add(Flags.CURRENT);
        }
        // Set when the removed location had either kind of notification on.
        if (removed.options.hasTemperatureNotification() || removed.options.getSevereNotification() != null) {
            flags.add(Flags.NOTIFICATION_ITEM_REMOVED);
        }
        final String key = removed.location.getKey();
        // Without this, saving the same location again would quietly make it home, work or school
        // again.
        homeKey = key.equals(homeKey) ? null : homeKey;
        workKey = key.equals(workKey) ? null : workKey;
        schoolKey = key.equals(schoolKey) ? null : schoolKey;
        // The announced index is where the location was and is no longer valid in the new
        // snapshot.
        commit(flags, index, removed.location);
    }

    /** Moves the location at one index to another; the current location stays current. */
    public synchronized void moveWithinList(int from, int to) {
        // The current entry is remembered by location because the move shifts indexes. With A, B,
        // C and B current at 1, moving 0 to 2 gives B, C, A, so B is now at 0 and CURRENT is
        // announced with index 0.
        final TwcLocation current = currentIndex >= 0 ? entries.get(currentIndex).location : null;
        entries.add(to, entries.remove(from));
        if (current != null && indexOf(current) != currentIndex) {
            currentIndex = indexOf(current);
            commit(EnumSet.of(Flags.CURRENT), currentIndex, current);
        } else {
            commit(EnumSet.noneOf(Flags.class), to, entries.get(to).location);
        }
    }

    /** Forgets a widget; a location that only that widget showed is removed. */
    public synchronized void removeWidget(int appWidgetId) {
        // Follow-me loses the widget too, but stays on even when it has no widgets left.
        followMeWidgetIds.remove(Integer.valueOf(appWidgetId));
        // The loop walks from the end, so removing an entry does not shift the entries still to be
        // checked.
        for (int i = entries.size() - 1; i >= 0; i--) {
            final Entry entry = entries.get(i);
            if (entry.widgetIds.contains(appWidgetId)) {
                final List<Integer> ids = new ArrayList<Integer>(entry.widgetIds);
                ids.remove(Integer.valueOf(appWidgetId));
                if (ids.isEmpty()) {
                    // removeLocation commits by itself, so the method returns here without a
                    // second commit and checks no further entries.
                    removeLocation(i);
                    return;
                }
                entries.set(i, new Entry(entry.location, entry.options, ids, entry.lastUpdated));
            }
        }
        // Index -1 and no location are announced because any number of entries may have changed.
        commit(EnumSet.noneOf(Flags.class), -1, null);
    }

    /** Makes the location at the index current; -2 is the follow-me location. */
    public synchronized void setCurrentLocation(int index) {
        // Follow-me can be made current only while it is on. The announced location comes from a
        // fresh snapshot, so it is null while follow-me is still searching.
        if (index != FOLLOW_ME || followMe != null) {
            currentIndex = index;
            commit(EnumSet.of(Flags.CURRENT), index, createSnapshot().getCurrentLocation());
        }
    }

    public synchronized void setHomeLocation(int index) {
        // A wrong index throws from get before anything changes.
        homeKey = entries.get(index).location.getKey();
        commit(EnumSet.noneOf(Flags.class), index, entries.get(index).location);
    }

    public synchronized void setWorkLocation(int index) {
        workKey = entries.get(index).location.getKey();
        commit(EnumSet.noneOf(Flags.class), index, entries.get(index).location);
    }

    public synchronized void setSchoolLocation(int index) {
        schoolKey = entries.get(index).location.getKey();
        commit(EnumSet.noneOf(Flags.class), index, entries.get(index).location);
    }

    /** Sets the options of the location at the index; -2 is the follow-me location. */
    public synchronized void setOptions(int index, LocationItemOptions options) {
        final LocationItemOptions old;
        final TwcLocation location;
        if (index == FOLLOW_ME) {
            old = followMe.getOptions();
            location = followMe.getLocation();
            // The follow-me state and place stay; only the options are replaced.
            followMe = new FollowMeStatus(followMe.getState(), location, options);
        } else {
            final Entry entry = entries.get(index);
            old = entry.options;
            location = entry.location;
            entries.set(index, new Entry(location, options, entry.widgetIds, entry.lastUpdated));
        }
        // Only switching a kind on or off counts. For example, changing the level, vibration or
        // tone of severe alerts that are already on announces no NOTIFICATION_CHANGE.
        final boolean notificationChanged = old.hasTemperatureNotification() != options.hasTemperatureNotification()
                || (old.getSevereNotification() == null) != (options.getSevereNotification() == null);
        commit(notificationChanged ? EnumSet.of(Flags.NOTIFICATION_CHANGE) : EnumSet.noneOf(Flags.class), index, location);
    }

    /** Records that the location's weather was just fetched again. */
    public synchronized void setUpdated(TwcLocation location) {
        // One timestamp is used for both places that can record this location.
        final long now = System.currentTimeMillis();
        final int index = indexOf(location);
        if (index != -1) {
            final Entry entry = entries.get(index);
            entries.set(index, new Entry(location, entry.options, entry.widgetIds, now));
            commit(EnumSet.of(Flags.UPDATED), index, location);
        }
        // A location can be both a saved entry and the follow-me place, and then it gets two
        // commits and two announcements.
        if (followMe != null && location.equals(followMe.getLocation())) {
            followMeLastUpdated = now;
            commit(EnumSet.of(Flags.UPDATED), FOLLOW_ME, location);
        }
    }

    /**
     * Turns follow-me on, for the widget or (with -1) for the app, and finds the device's place on
     * a worker thread from its last known position.
     */
    public synchronized void activateLbs(int widgetId) {
        // Each widget id, or -1 for the app, is listed once.
        if (!followMeWidgetIds.contains(widgetId)) {
            followMeWidgetIds.add(widgetId);
        }
        // An existing status is kept. A new one starts SEARCHING with no place and an empty
        // nickname.
        if (followMe == null) {
            followMe = new FollowMeStatus(FollowMeStatus.State.SEARCHING, null, new LocationItemOptions("", null, false, null));
        }
        // Each call starts a new thread, so the position and the network lookup do not hold the
        // lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                findMe();
            }
        }, TAG).start();
    }

    private void findMe() {
        TwcLocation found = null;
        try {
            final Location position = LocationUtil.getLastLocation(context);
            if (position != null) {
                // Only the first place the server gives for the position is used.
                found = TwcDataServer.findLocations(position.getLatitude(), position.getLongitude()).getFirstLocation();
            }
        } catch (Exception e) {
            Log.w(TAG, "find me failed", e);
        }
        synchronized (this) {
            // If follow-me was turned off during the lookup, the result is dropped.
            if (followMe == null) {
                return;
            }
            if (found == null) {
                // Announced once; a retry that fails again changes nothing.
                if (followMe.getState() != FollowMeStatus.State.LOCATION_UNAVAILABLE) {
                    followMe = new FollowMeStatus(FollowMeStatus.State.LOCATION_UNAVAILABLE, followMe.getLocation(), followMe.getOptions());
                    commit(EnumSet.of(Flags.FOLLOW_ME_ACTIVATION_FAILURE), FOLLOW_ME, null);
                }
                return;
            }
            // A first place found is ACTIVATED; only a place that differs from a known one is a
            // CHANGE. For example, Atlanta then Atlanta gives ACTIVATED twice, while Atlanta then
            // Boston gives CHANGE.
            final boolean moved = followMe.getLocation() != null && !found.equals(followMe.getLocation());
            followMe = new FollowMeStatus(FollowMeStatus.State.LOCATION_DETERMINED, found, followMe.getOptions());
            followMeLastUpdated = System.currentTimeMillis();
            final EnumSet<Flags> flags = EnumSet.of(moved ? Flags.FOLLOW_ME_CHANGE : Flags.FOLLOW_ME_ACTIVATED);
            // Follow-me takes over as current only when there is no current location or it is
            // already current.
            if (currentIndex == -1 || currentIndex == FOLLOW_ME) {
                currentIndex = FOLLOW_ME;
                flags.add(Flags.CURRENT);
            }
            commit(flags, FOLLOW_ME, found);
        }
    }

    /** Turns follow-me off; its widgets stay, to show that it is off. */
    public synchronized void removeFollowMe() {
        if (followMe == null) {
            return;
        }
        // This is null when follow-me never found a place.
        final TwcLocation location = followMe.getLocation();
        followMe = null;
        final EnumSet<Flags> flags = EnumSet.of(Flags.FOLLOW_ME_DEACTIVATED_BY_APP);
        if (currentIndex == FOLLOW_ME) {
            // The current location falls back to the first saved one, or to none.
            currentIndex = entries.isEmpty() ? -1 : 0;
            flags.add(Flags.CURRENT);
        }
        commit(flags, FOLLOW_ME, location);
    }

    /**
     * Matches by key, through TwcLocation.equals.
     */
    private int indexOf(TwcLocation location) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).location.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    private static List<Integer> plus(List<Integer> ids, int id) {
        final List<Integer> result = new ArrayList<Integer>(ids);
        result.add(id);
        return result;
    }

    /** Keeps the new state and announces the change. */
    private void commit(EnumSet<Flags> flags, int index, @CheckForNull TwcLocation location) {
        // Callers hold the lock, so the snapshot written and announced is one consistent state.
        final SavedLocationsSnapshot snapshot = createSnapshot();
        try {
            final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(FILE_NAME)));
            try {
                out.writeObject(snapshot);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // A failed write is only logged; the in-memory state stays and the change is still
            // announced, so the file can lag behind.
            Log.e(TAG, "saved locations not written", e);
        }
        // The announcement carries the same snapshot that was written.
        LocationChangeBroadcaster.get().announce(new LocationChange(flags, index, location, snapshot));
    }
}
