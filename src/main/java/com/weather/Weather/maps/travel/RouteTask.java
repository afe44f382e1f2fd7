/*
 * Runs a route lookup off the UI thread and applies the result to the travel map activity. The
 * constructor decides whether a fresh fetch is needed and, if so, asks for a one-shot GPS fix.
 * doInBackground then either fetches a route by origin and destination or wraps the route already
 * held in the UserRouteData. onPostExecute shows a toast on a null or empty result; otherwise it
 * hides the entry panel and hands the response to the activity. The activity and map view are
 * reached only through soft references, so either may be gone by the time the result arrives.
 */
package com.weather.Weather.maps.travel;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solveren.Weather.R;
import com.google.common.collect.ImmutableList;
import com.weather.Weather.lbs.LocationUtil;
import com.weather.Weather.maps.interactive.TravelMapActivity;
import com.weather.Weather.util.FlagshipApplication;
import com.belronor.android.framework.ui.map.WSIMapView;

import java.lang.ref.SoftReference;

/**
 * Fetches or rebuilds a route in the background and shows it on the travel map.
 */
public final class RouteTask extends AsyncTask<String, Integer, GoogleRouteResponse> {
	private static final String TAG = "RouteTask";
	/**
	 * Held softly so that a running task does not keep the activity and map view reachable.
	 */
	private final SoftReference<TravelMapActivity> refActivity;
	private final SoftReference<WSIMapView> refMapView;
	
	private final String origin;
	private final String destination;
	private final String name; // optional, if viewing a previously-CREATED route
	private final UserRouteData userroute;
	/**
	 * True when either endpoint is the literal current-location marker. It forces a fresh fetch in
	 * doInBackground even when a stored route exists, and it picks the location-unavailable
	 * message on failure.
	 */
	private final boolean usingMyLocation;
	
	public RouteTask(final TravelMapActivity activity, final WSIMapView mapView, 
			final String origin, final String destination, final String name, 
			final UserRouteData userroute) {
		this.refActivity = new SoftReference<TravelMapActivity>(activity);
		this.refMapView = new SoftReference<WSIMapView>(mapView);
		this.origin = origin;
		this.destination = destination;
		this.name = name;
		this.userroute = userroute;
		// A GPS fix is requested only when there is no stored route to reuse; this test runs
		// before usingMyLocation is set and does not consult it.
		if((userroute == null) || (userroute.route == null)) {
			// request a one-shot GPS fix
			LocationUtil.scheduleLbsOneShotRequest(FlagshipApplication.getRootContext(), 
					31, 31, LocationManager.GPS_PROVIDER);
		}
		this.usingMyLocation = UserRouteData.isMyCurrentLocation(origin)||UserRouteData.isMyCurrentLocation(destination);
	}
	
	/**
	 * The varargs params are ignored, because all inputs come from the constructor. Any exception
	 * from the fetch is logged and becomes a null result, which onPostExecute reports as a
	 * failure.
	 */
	@Override
	protected GoogleRouteResponse doInBackground(final String... params) {
		GoogleRouteResponse routecontainer = null;
		try {
			Log.i(TAG, "adam- doInBackground: origin="+origin+", destination="+destination);
			
			if((userroute == null) || (userroute.route == null) || usingMyLocation) {
				routecontainer = GoogleRouteConnection.fetch(origin, destination);
			} else {
				// Reuses the saved route without a network fetch. Wrapping it as a response lets
				// onPostExecute treat both paths alike.
				routecontainer = new GoogleRouteResponse(userroute.getRoute());
			}
			Log.i(TAG, "adam- doInBackground: routecontainer="+routecontainer);
		} catch (Exception ex) {
			Log.w(TAG, "adam- doInBackground: ex="+ex);
		}
		Log.i(TAG, "adam- doInBackground: end");
		return routecontainer;
	}

	@Override
	protected void onPostExecute(final GoogleRouteResponse routecontainer) {
		Log.i(TAG, "adam- onPostExecute: routecontainer="+routecontainer);
		// Both the activity and the map view may have been collected, so each is null-checked.
		final TravelMapActivity activity = refActivity.get();
		if(activity == null) {
			Log.w(TAG, "onPostExecute: activity null, skip");
			return;
		}
		final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.activity_indicator);
		final Context context = FlagshipApplication.getRootContext();
		// Null means the fetch threw or produced nothing. With a current-location endpoint the
		// user sees the location-unavailable text instead of the generic one.
		if(routecontainer == null) {
			Log.w(TAG, "adam- onPostExecute: route null, skip");
			final String msg = usingMyLocation ? activity.getString(R.string.travel_my_location_unavailable) : "Network timeout!!";
			final Toast t = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			progress.setVisibility(View.GONE);
		} else {
			final ImmutableList<GoogleRouteData> routes = routecontainer.getRoutes();
			if(routes.isEmpty()) {
				Log.w(TAG, "onPostExecute: routes empty, skip");
				final Toast t = Toast.makeText(context, context.getResources().getString(R.string.travel_no_valid_routes), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				progress.setVisibility(View.GONE);
			} else {
				final WSIMapView mapView = refMapView.get();
				// If the map view has been reclaimed, nothing on screen changes.
				if(mapView == null) {
					Log.w(TAG, "onPostExecute: mapView null, skip");
				} else {
					((RelativeLayout) activity.findViewById(R.id.origin_destination_location_entry)).setVisibility(View.GONE);
					// Only a route built from scratch, with no UserRouteData, shows the route_info
					// panel.
					if(userroute == null) {
						((LinearLayout) activity.findViewById(R.id.route_info)).setVisibility(View.VISIBLE);
					}
					// The new response is handed to the activity before loadRoute is called.
					activity.updateRouteContainer(routecontainer);
					activity.loadRoute();
					progress.setVisibility(View.GONE);
					Log.i(TAG, "adam- onPostExecute: end");
				}
			}
		}
	}
}
