/*
 * Geometry helpers for the travel map: decoding an encoded polyline into E6 GeoPoints, finding the
 * box that encloses a point list, giving a fixed box, and zooming and centering a map view on a
 * box. The output of decodePolyLine can be fed to getBoundingBox, and centerOnMapView zooms to the
 * resulting box.
 */
package com.weather.Weather.maps.travel;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.common.collect.ImmutableList;
import com.belronor.android.framework.ui.map.WSIMapView;

import java.util.ArrayList;

public final class RouteUtil {
	private static final String TAG = "RouteUtil";
	
	/** 
	 * Decodes a Google Maps encoded polyline into a list of GeoPoints.
	 */
	public static ImmutableList<GeoPoint> decodePolyLine(final String encoded) {
		final int len = encoded.length();
		final ArrayList<GeoPoint> decoded = new ArrayList<GeoPoint>();
		int index = 0;
		int lat = 0;
		int lng = 0;

		// Each point is two variable-length values, latitude then longitude. Each character minus
		// 63 gives a 5-bit chunk, least significant chunk first, and a chunk with bit 0x20 set
		// means more chunks follow. Input that ends mid-value makes charAt throw.
		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit carries the sign: result 5 gives ~2 = -3, and result 4 gives 2. Each
			// value is a delta added to the running total.
			final int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			final int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;
			// The totals are in 1e-5 degrees, and multiplying by 10 converts them to microdegrees,
			// so 3812345 becomes 38123450.
			decoded.add(new GeoPoint((int)(lat * 1e6/100000), (int)(lng * 1e6/100000)));
		} // while
		return ImmutableList.copyOf(decoded);
	} // decodePolyline()
	
	/**
	 * With an empty list, the returned box keeps minLat at MAX_VALUE and maxLat at MIN_VALUE.
	 */
	public static BoundingBox getBoundingBox(final ImmutableList<GeoPoint> geopoints) {
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		
		for(final GeoPoint gp : geopoints) {
			final int lat = gp.getLatitudeE6();
			final int lon = gp.getLongitudeE6();
			
			minLat = Math.min(lat, minLat);
			maxLat = Math.max(lat, maxLat);
			
			minLon = Math.min(lon, minLon);
			maxLon = Math.max(lon, maxLon);
		}
		return new BoundingBox(minLat, maxLat, minLon, maxLon);
	}
	
	public static BoundingBox getBoundingBoxHurricaneCentral() {
		// The arguments follow the minLat, maxLat, minLon, maxLon order that getBoundingBox uses.
		final BoundingBox box = new BoundingBox(4915833, 56170023, -148738403, -28152466);
		Log.i(TAG, "adam- getBoundingBoxHurricaneCentral box="+box);
		return box;
	}
	
	public static void centerOnMapView(final WSIMapView wsimapView, final BoundingBox box, final float padding) {
		Log.i(TAG, "adam- centerOnMapView: before zoom/animate, box="+box);
		
		// Padding scales each span: a 2,000,000 microdegree latitude span with padding 1.2 asks
		// for 2,400,000. The center is the integer midpoint of each pair.
		wsimapView.zoomToSpan((int)(padding*Math.abs(box.maxLat - box.minLat)), 
				(int)(padding*Math.abs(box.maxLon - box.minLon)) );
		
		wsimapView.animateTo(new GeoPoint((box.maxLat+box.minLat)/2, (box.maxLon+box.minLon)/2));
		
		Log.i(TAG, "adam- centerOnMapView: after zoom/animate");
	}
}
