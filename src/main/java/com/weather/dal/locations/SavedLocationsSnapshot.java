package com.weather.dal.locations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * The saved locations as they were at one moment. Index -2 is the follow-me location; the user's
 * locations are 0 and up, in the user's order.
 */
@Immutable
public final class SavedLocationsSnapshot implements Serializable {

    /**
     * Part of the saved-locations file. Changing it makes earlier files unreadable, and they then
     * start empty.
     */
    private static final long serialVersionUID = -1745307646599788740L;

    /** The index of the follow-me location. */
    public static final int FOLLOW_ME = -2;

    /** One saved location with what belongs to it. */
    @Immutable
    static final class Entry implements Serializable {
        /**
         * Written inside the saved-locations file, like the snapshot itself.
         */
        private static final long serialVersionUID = 8000717263355223566L;

        final TwcLocation location;
        final LocationItemOptions options;
        /** The widgets that show it; -1 stands for the app itself. */
        final List<Integer> widgetIds;
        final long lastUpdated;

        Entry(TwcLocation location, LocationItemOptions options, List<Integer> widgetIds, long lastUpdated) {
            this.location = location;
            this.options = options;
            // A private unmodifiable copy, so later changes to the caller's list do not show here.
            this.widgetIds = Collections.unmodifiableList(new ArrayList<Integer>(widgetIds));
            this.lastUpdated = lastUpdated;
        }
    }

    final List<Entry> entries;
    /**
     * -2 for follow-me, -1 for none, else an index into entries.
     */
    final int currentIndex;
    @CheckForNull final FollowMeStatus followMe;
    final List<Integer> followMeWidgetIds;
    final long followMeLastUpdated;
    @CheckForNull final String homeKey;
    @CheckForNull final String workKey;
    @CheckForNull final String schoolKey;

    SavedLocationsSnapshot(List<Entry> entries, int currentIndex, @CheckForNull FollowMeStatus followMe, List<Integer> followMeWidgetIds,
            long followMeLastUpdated, @CheckForNull String homeKey, @CheckForNull String workKey, @CheckForNull String schoolKey) {
        // Copies are taken because SavedLocations keeps changing its own lists after taking a
        // snapshot.
        this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
        this.currentIndex = currentIndex;
        this.followMe = followMe;
        this.followMeWidgetIds = Collections.unmodifiableList(new ArrayList<Integer>(followMeWidgetIds));
        this.followMeLastUpdated = followMeLastUpdated;
        this.homeKey = homeKey;
        this.workKey = workKey;
        this.schoolKey = schoolKey;
    }

    /** The number of the user's locations, follow-me not counted. */
    public int getCount() {
        return entries.size();
    }

    /** True when there is a current location to show. */
    public boolean hasLocations() {
        // Also false when follow-me is current but has no place yet.
        return getCurrentLocation() != null;
    }

    /** The index of the current location: -2 for follow-me, -1 when there is none. */
    public int getCurrentLocationIndex() {
        return currentIndex;
    }

    @CheckForNull
    public TwcLocation getCurrentLocation() {
        if (currentIndex == FOLLOW_ME) {
            // Follow-me without a place is left out of snapshots, so this is null while it
            // searches.
            return followMe == null ? null : followMe.getLocation();
        }
        return currentIndex >= 0 ? entries.get(currentIndex).location : null;
    }

    /** When the location's weather was last fetched, in epoch milliseconds. */
    public long getLastUpdatedTime(int index) {
        // For -2 this is 0 until follow-me first finds a place, and it is kept after follow-me is
        // turned off.
        return index == FOLLOW_ME ? followMeLastUpdated : entries.get(index).lastUpdated;
    }

    /** Null when follow-me is off. */
    @CheckForNull
    public FollowMeStatus getFollowMeStatus() {
        return followMe;
    }

    public TwcLocation getLocationFromList(int index) {
        return entries.get(index).location;
    }

    public LocationItemOptions getOptions(int index) {
        // -2 needs follow-me to be on, since its status is read directly.
        return index == FOLLOW_ME ? followMe.getOptions() : entries.get(index).options;
    }

    /** The widgets of the location at the index, [-1] when only the app shows it. */
    public List<Integer> getWidgetIds(int index) {
        // Follow-me widgets are returned even while follow-me is off, since turning it off keeps
        // them.
        return index == FOLLOW_ME ? followMeWidgetIds : entries.get(index).widgetIds;
    }

    /** The widgets that show the location, as a saved location or as the follow-me one. */
    public Set<Integer> getWidgetIds(TwcLocation location) {
        // A location that is both saved and followed gets both lists merged; the set drops
        // repeats.
        final Set<Integer> ids = new HashSet<Integer>();
        final int index = findUserIndex(location);
        if (index != -1) {
            ids.addAll(entries.get(index).widgetIds);
        }
        if (isFollowMeLocation(location)) {
            ids.addAll(followMeWidgetIds);
        }
        return ids;
    }

    @CheckForNull
    public TwcLocation getLocationByWidgetId(int widgetId) {
        // Saved locations are searched first, in list order, before follow-me.
        for (Entry entry : entries) {
            if (entry.widgetIds.contains(widgetId)) {
                return entry.location;
            }
        }
        // A follow-me widget gives null while follow-me is off or has no place.
        return followMe != null && followMeWidgetIds.contains(widgetId) ? followMe.getLocation() : null;
    }

    /** One index per notification turned on: a location with both kinds is listed twice. */
    public int[] getNotificationIndexes() {
        // Entry 0 with temperature only and entry 1 with both give [0, 1, 1]. Follow-me is not
        // included.
        final List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).options.hasTemperatureNotification()) {
                indexes.add(i);
            }
            if (entries.get(i).options.getSevereNotification() != null) {
                indexes.add(i);
            }
        }
        final int[] result = new int[indexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexes.get(i);
        }
        return result;
    }

    @CheckForNull
    public TwcLocation getHomeLocation() {
        return byKey(homeKey);
    }

    @CheckForNull
    public TwcLocation getWorkLocation() {
        return byKey(workKey);
    }

    @CheckForNull
    public TwcLocation getSchoolLocation() {
        return byKey(schoolKey);
    }

    /** The user's locations, follow-me not included. */
    public List<TwcLocation> getAllLocations() {
        final List<TwcLocation> locations = new ArrayList<TwcLocation>();
        for (Entry entry : entries) {
            locations.add(entry.location);
        }
        return locations;
    }

    public boolean exists(TwcLocation location) {
        return findUserIndex(location) != -1 || isFollowMeLocation(location);
    }

    public boolean isFollowMeLocation(TwcLocation location) {
        return followMe != null && location.equals(followMe.getLocation());
    }

    /** -2 for the follow-me location, else its index among the user's locations, -1 when neither. */
    public int findFirstIndex(TwcLocation location) {
        // Follow-me is checked first, so a location that is also saved gives -2.
        return isFollowMeLocation(location) ? FOLLOW_ME : findUserIndex(location);
    }

    /** The index among the user's locations, -1 when it is not one of them. */
    public int findUserIndex(TwcLocation location) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).location.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    @CheckForNull
    private TwcLocation byKey(@CheckForNull String key) {
        for (Entry entry : entries) {
            // An unset key matches nothing, since equals(null) is false. A key whose location was
            // removed also gives null.
            if (entry.location.getKey().equals(key)) {
                return entry.location;
            }
        }
        return null;
    }
}
