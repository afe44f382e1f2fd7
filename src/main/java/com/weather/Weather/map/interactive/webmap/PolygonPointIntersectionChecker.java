package com.weather.Weather.map.interactive.webmap;

import com.belronor.android.framework.ui.map.TwcGeoPoint;

import java.util.ArrayList;

public class PolygonPointIntersectionChecker {

	/**
	 * Ray-casting test: counts the edges crossed by a ray from the point;
	 * an odd count means the point is inside. A point lying on a
	 * horizontal edge counts as inside.
	 */
    public static boolean isPointInPolygon(int lat, int lng, ArrayList<TwcGeoPoint> polygon)
    {
        int intersections = 0;
        // The loop stops at size() - 1, so the edge from the last point back to the first is only
        // tested if the polygon repeats its first point at the end.
        for(int i = 0; i < polygon.size() - 1; i++)
        {
            TwcGeoPoint pointI = polygon.get(i);
            TwcGeoPoint pointIPlusOne = polygon.get(i + 1);
            
            // Equal latitudes make a horizontal edge. Its slope would divide by zero, so it is
            // only checked for the point lying on it.
            if(pointIPlusOne.getLatitudeE6() - pointI.getLatitudeE6() == 0)
            {
                if(((pointI.getLongitudeE6() <= lng && lng < pointIPlusOne.getLongitudeE6()) || (pointIPlusOne.getLongitudeE6() <= lng && lng < pointI.getLongitudeE6()))
                        && lat == pointI.getLatitudeE6())
                {
                    return true;
                }
            }
            else
            {
                // Longitude change per unit of latitude along the edge, used to find the edge's
                // longitude at the point's latitude.
                double slope = ((double)pointIPlusOne.getLongitudeE6() - (double)pointI.getLongitudeE6()) / ((double)pointIPlusOne.getLatitudeE6() - (double)pointI.getLatitudeE6());
                
                //Does the point lie between the edge's Y coordinates?
                boolean inLatRange = (pointI.getLatitudeE6() <= lat && lat < pointIPlusOne.getLatitudeE6())
                        || (pointIPlusOne.getLatitudeE6() <= lat && lat < pointI.getLatitudeE6());
                
                //If the longitude of the point, is to the left of the intersection
                boolean inLongRange = (lng < ((lat - pointI.getLatitudeE6()) * slope + pointI.getLongitudeE6()));
                
                if(inLatRange && inLongRange)
                {
                    intersections++;
                }
            }
        }
        
        // An odd number of crossings means inside, for example 1 or 3. An empty or single-point
        // list gives 0, so the result is outside.
        return intersections % 2 != 0;
    }
}
