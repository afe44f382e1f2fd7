/*
 * Immutable description of a travel route: its storage index, its name, its origin and destination
 * search text, and at most one GoogleRouteData. Ordering, equality and the cached hash use only
 * name, origin and destination. Two entries that differ only in index or route therefore compare
 * equal.
 */
package com.weather.Weather.maps.travel;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UserRouteData implements Comparable<UserRouteData> {
	private static final String TAG = "UserRouteData";
	
	static final String USER_CURRENT_LOCATION = "My Location";
	
	final int index;
	@Nonnull  final String name;
	// this is a "search word", e.g. "seattle WA"
	@Nonnull final String origin;
	@Nonnull final String destination;
	/**
	 * Null when the object is built without routes or with an empty list; otherwise it holds the
	 * first route in the list.
	 */
	@Nullable final GoogleRouteData route;
		
	/**
	 * Reflects the origin only, so a destination equal to the current-location marker leaves it
	 * false.
	 */
	final boolean isMyCurrentLocation;
	/**
	 * Computed once in the constructor, which works because every input field is final.
	 */
	final int hashCode;

	public UserRouteData(final int index, final String name,
			final String origin, final String destination) {
		this(index, name, origin, destination, null);
	}
	
	public UserRouteData(final int index, final String name,
			final String origin, final String destination, final ImmutableList<GoogleRouteData> routes) {
		final GoogleRouteData route = (routes == null || routes.isEmpty()) ? null : routes.get(0);
		this.index = index;
		this.name = name;
		this.origin = origin;
		this.destination = destination;
		this.route = route;
		this.isMyCurrentLocation = isMyCurrentLocation(origin);
		this.hashCode = buildHashCode();
	}
	
	public static boolean isMyCurrentLocation(final String val) {
		return USER_CURRENT_LOCATION.equals(val);
	}
	@Override public String toString() {
		return "UserRouteData: { isMyCurrentLocation=" + this.isMyCurrentLocation + ", index=" + index + ", name=" + this.name
				+ ", origin=" + this.origin + ", destination=" + this.destination + ", route=" + route + "}";
	}

	@Override public int compareTo(final UserRouteData anotherRoute) {
		// Orders by name, then origin, then destination, each by String.compareTo. It returns 0
		// only when all three match.
		return !this.name.equals(anotherRoute.name) ? this.name.compareTo(anotherRoute.name) : !this.origin.equals(anotherRoute.origin) ? this.origin
				.compareTo(anotherRoute.origin) : !this.destination.equals(anotherRoute.destination) ? this.destination.compareTo(anotherRoute.destination) : 0;
	}

	@Override public boolean equals(final Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if ((obj != null) && (getClass() == obj.getClass())) {
			final UserRouteData other = (UserRouteData) obj;
			// Different cached hashes rule out equality cheaply. Equal hashes still need the full
			// compareTo.
			if(this.hashCode == other.hashCode) {
				result = (this.compareTo(other) == 0);
			}
		}
		return result;
	}
	
	@Override public int hashCode() {
		return this.hashCode;
	}
	private int buildHashCode() {
		// Needs non-null name, origin and destination; otherwise the constructor throws
		// NullPointerException.
		int result = 31 + this.name.hashCode();
		result = 31 * result + this.origin.hashCode();
		result = 31 * result + this.destination.hashCode();
		return result;
	}
	
	public String getName() {
		return this.name;
	}
	
	public GoogleRouteData getRoute() {
		return this.route;
	}
 
	public String getOrigin() {
		return this.origin;
	}

	public String getDestination() {
		return this.destination;
	}
}
