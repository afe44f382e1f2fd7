/*
 * Persists the user's travel routes in the "travel" SharedPreferences file and reads them back.
 * Each route is stored as four string entries that share a numeric id, written under the prefixes
 * n_, o_, d_ and r_, and the next free id is kept under "index". save writes a route under that id
 * and bumps the counter, while delete removes entries by name. Both then call getSavedRoutes,
 * which rebuilds the sorted cache that getSortedRoutesSize reads. getTravelAddresses and getDetail
 * read the stored entries directly.
 */
package com.weather.Weather.maps.travel;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.lbs.LocationUtil;
import com.weather.Weather.util.FlagshipApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * travelmap - can store MULTIPLE routes
 */
public final class UserRoutes {
	private static final String TAG = "UserRoutes";
	private static final String SHARED_PREFS_TRAVEL = "travel";
	
	private static final String TRAVEL_PREF_KEY_NAME = "n_";
	private static final String TRAVEL_PREF_KEY_ORIGIN = "o_";
	private static final String TRAVEL_PREF_KEY_DESTINATION = "d_";
	private static final String TRAVEL_PREF_KEY_ROUTE_JSON = "r_";
	private static final String TRAVEL_PREF_KEY_NEXT_ROUTE_INDEX = "index";
	
	/**
	 * Opened once, when the class loads, with MODE_MULTI_PROCESS from the application root
	 * context.
	 */
	private static SharedPreferences prefsTravel = FlagshipApplication.getRootContext().getSharedPreferences(SHARED_PREFS_TRAVEL, Context.MODE_MULTI_PROCESS);
	/**
	 * Cache of the last getSavedRoutes result; it stays null until that method first runs.
	 */
	private static ImmutableList<UserRouteData> sortedRoutes;
	
	@Nonnull public static ImmutableList<String> getTravelAddresses() {
		Log.i(TAG, "getTravelAddresses");
		final ArrayList<String> addresses = new ArrayList<String>();
		// Walks every origin and destination entry. contains() keeps each address once, so two
		// routes from the same city yield one entry.
		for(final String key : prefsTravel.getAll().keySet()) {
			if(key.startsWith(TRAVEL_PREF_KEY_ORIGIN) || key.startsWith(TRAVEL_PREF_KEY_DESTINATION)) {
				final String val = prefsTravel.getString(key, "");
				if(!addresses.contains(val)) {
					addresses.add(val);
				}
			}
		}
		// The current-location marker is dropped; after deduplication there is at most one copy to
		// remove.
		addresses.remove(UserRouteData.USER_CURRENT_LOCATION);
		// Sorted in natural String order, which is case-sensitive.
		Collections.sort(addresses);
		Log.i(TAG, "getTravelAddresses addresses="+addresses);
		return ImmutableList.copyOf(addresses);
	}
	
	public static int getSortedRoutesSize() {
		// Loads the cache on first use. Later calls return the cached size until save or delete
		// refreshes it.
		if(sortedRoutes == null) {
			getSavedRoutes();
		}
		return sortedRoutes.size();
	}
	
	@Nonnull public static ImmutableList<UserRouteData> getSavedRoutes() {
		Log.i(TAG, "getSavedRoutes");
		final ArrayList<UserRouteData> routes = new ArrayList<UserRouteData>();
		
		final Set<String> keys = prefsTravel.getAll().keySet();
		for(final String key : keys) {
			// Only name keys drive the scan. Their id suffix, such as 7 from n_7, locates the
			// matching o_7, d_7 and r_7 entries, each defaulting to an empty string.
			if(key.startsWith(TRAVEL_PREF_KEY_NAME)) {
				final int presetid = Integer.valueOf(key.substring(TRAVEL_PREF_KEY_NAME.length()));
				final String name = prefsTravel.getString(key, "");
				final String origin = prefsTravel.getString(TRAVEL_PREF_KEY_ORIGIN+presetid, "");
				final String destination = prefsTravel.getString(TRAVEL_PREF_KEY_DESTINATION+presetid, "");
				final String routeJson = prefsTravel.getString(TRAVEL_PREF_KEY_ROUTE_JSON+presetid, "");
				routes.add(new UserRouteData(presetid, name, origin, destination, GoogleRouteData.newInstance(routeJson)));
			}
		} // for
		
		// Sorted by UserRouteData.compareTo, which means by name, then origin, then destination.
		Collections.sort(routes);
		Log.i(TAG, "getSavedRoutes routes="+routes);
		sortedRoutes = ImmutableList.copyOf(routes);
		return sortedRoutes;
	} // getSavedRoutes()
	
	public static boolean save(UserRouteData data) {
		Log.i(TAG, "save: data="+ data);
		boolean save = false;
		// Data without a computed route is not stored, and the method returns false.
		if(data != null && data.route != null) {
			// Ids come from a counter that only grows. With index 3, the route is written under
			// n_3, o_3, d_3 and r_3, and index becomes 4, so deleted ids are not reused.
			final int presetid = prefsTravel.getInt(TRAVEL_PREF_KEY_NEXT_ROUTE_INDEX, 0);
			prefsTravel.edit()
				.putString(TRAVEL_PREF_KEY_NAME+presetid, data.name)
				.putString(TRAVEL_PREF_KEY_ORIGIN+presetid, data.origin)
				.putString(TRAVEL_PREF_KEY_DESTINATION+presetid, data.destination)
				.putString(TRAVEL_PREF_KEY_ROUTE_JSON+presetid, data.route.toJson())
				.putInt(TRAVEL_PREF_KEY_NEXT_ROUTE_INDEX, (presetid+1))
				.commit();
			// Runs after the synchronous commit, so the refreshed cache includes the new route.
			getSavedRoutes();
			TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "travel:add-route");
			save = true;
		}
		return save;
	} // save()
	
	public static void delete(final String name) {
		Log.i(TAG, "delete: name="+name);
		// A null or empty name does nothing, not even a cache refresh.
		if(!TextUtils.isEmpty(name)) {
			final Set<Map.Entry<String, ?>> allentries = prefsTravel.getAll().entrySet();
			for(final Map.Entry<String, ?> entry : allentries) {
				// Every entry with this name is removed, so routes with duplicate names all
				// disappear. The id counter is left unchanged.
				if(entry.getKey().startsWith(TRAVEL_PREF_KEY_NAME) && name.equals(entry.getValue())) {
					final String key = entry.getKey();
					final int encodedid = Integer.valueOf(key.substring(TRAVEL_PREF_KEY_NAME.length()));
					prefsTravel.edit().remove(TRAVEL_PREF_KEY_NAME+encodedid)
						.remove(TRAVEL_PREF_KEY_ORIGIN+encodedid)
						.remove(TRAVEL_PREF_KEY_DESTINATION+encodedid)
						.remove(TRAVEL_PREF_KEY_ROUTE_JSON+encodedid)
						.commit();
				}
			}
			getSavedRoutes();
			TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "travel:delete-route");
		}
	}
	
	/**
	 * An index with no stored route yields a UserRouteData whose strings are all empty.
	 */
	@Nonnull public static UserRouteData getDetail(final int index) {
		Log.i(TAG, "getDetail: index="+index);
		final String name = prefsTravel.getString(TRAVEL_PREF_KEY_NAME+index, "");
		final String origin = prefsTravel.getString(TRAVEL_PREF_KEY_ORIGIN+index, "");
		final String destination = prefsTravel.getString(TRAVEL_PREF_KEY_DESTINATION+index, "");
		
		final UserRouteData data;
		// routes starting at the current location are not restored from the saved JSON
		if(UserRouteData.isMyCurrentLocation(origin)) {
			// Built without a route, so RouteTask sees a null route and fetches a fresh one.
			data = new UserRouteData(index, name, origin, destination);
			// request a one-shot GPS fix
			final Context context = FlagshipApplication.getRootContext();
			final int minutes = 60;
			LocationUtil.scheduleLbsOneShotRequest(context, minutes, minutes, LocationManager.GPS_PROVIDER);
		} else {
			final String routeJson = prefsTravel.getString(TRAVEL_PREF_KEY_ROUTE_JSON+index, "");
			data = new UserRouteData(index, name, origin, destination, GoogleRouteData.newInstance(routeJson));
		}
		return data;
	} // getDetail()
}
