/*
 * Turns weather geo-data updates into draw and clear calls on a web-backed map, and answers tap
 * queries for callouts. Update callbacks store the new data, work out a bounding rectangle and an
 * id for each watch/warning polygon and hurricane cone, and hand the list to a per-layer Runnable
 * on a new thread. Map movement calls boundsChanged, which starts the same Runnables without a
 * list so they reuse the last one. Each Runnable keeps its layer's full data and its drawn set in
 * static fields and compares the two against the visible rectangle. It then issues only the draw
 * and clear calls needed, and callout lookups read those same static fields.
 */
package com.weather.Weather.map.interactive.webmap;

import android.content.Context;
import android.util.Log;

import com.solveren.Weather.R;
import com.weather.Weather.map.MapInterface;
import com.weather.Weather.util.GeoDataUtil;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.settings.helpers.WarningStyle;
import com.belronor.android.framework.settings.helpers.WarningTypeSelector;
import com.belronor.android.framework.ui.map.TwcGeoPoint;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.ui.utils.ResourceUtils;
import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.Earthquake;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncident;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBoxCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives geo-data callbacks; its own fields hold the latest data and viewport, while what is on
 * screen is tracked by the nested manipulators.
 */
public class GeoDataManager implements GeoDataUpdateListener {

    private static String TAG = "GeoDataManager";
    
    /**
     * Used for string resources and the JSON builders; drawAlert casts it to
     * InteractiveWebMapActivity, so it must be that activity for that path.
     */
    private Context context;
    /**
     * Target of every draw and clear call, from this class and from the background manipulator
     * threads.
     */
    private MapInterface map;
    private WebMapView webMapView;

    /**
     * Visible area in micro-degrees (degrees times one million), the unit the storm pass converts
     * to before testing it. Null until boundsChanged first runs, and the manipulators draw nothing
     * while it is null.
     */
    private MapRect mapBounds;
    
    /**
     * Latest storm-cell lists as received, one inner list per zoom level, as
     * StormCellSetManipulator indexes them.
     */
    private List<List<StormCell>> storms;    
    /**
     * Zoom level from the last boundsChanged; it selects which storm-cell list is shown.
     */
    private int zoomLevel;
    
    /**
     * Last collection received, compared by reference so a repeated delivery of the same object is
     * ignored.
     */
    private WatchWarningBoxCollection watchWarnings;
    /**
     * Alerts with precomputed bounds and ids, built from watchWarnings; null when alerts are off
     * or none were received.
     */
    private List<BoundableGeoData> alerts;
    private List<Hurricane> hurricanes;
    /**
     * Hurricanes that have a forecast cone, paired with their cone bounds; hurricanes without a
     * cone are left out.
     */
    private List<BoundableGeoData> boundableHurricanes;
    private HashMap watchWarningMap;

    /**
     * While true, updates and bounds changes are stored but not drawn.
     */
    private boolean animating = false; 

    /**
     * Builds the manager for one map page; the manipulator threads are started later by the update
     * callbacks and boundsChanged.
     */
    public GeoDataManager(Context context, WebMapView webMapView, MapInterface map) {
        this.context = context;
        this.webMapView = webMapView;
        this.map = map;

        watchWarningMap = new HashMap();
        // A new page has nothing drawn yet, whatever an earlier map drew.
        AlertSetManipulator.alertsCurrentlyDrawn = new HashMap<String, BoundableGeoData>();
        StormCellSetManipulator.stormCellsCurrentlyDrawn = new HashMap<String, StormCell>();
    }

    // -----------------------------------------------------------------------------
    // Map Data Change Listeners
    // -----------------------------------------------------------------------------

    // Alerts
    @Override
    public void onUpdateWatchWarningBoxes(WatchWarningBoxCollection watchWarningBoxCollection) {
        // Reference check: the same collection object delivered again is skipped, with no
        // recomputation or redraw. A null collection leaves alerts null, which the started
        // AlertSetManipulator treats as "clear every alert".
        if (watchWarnings != watchWarningBoxCollection) {
            List<BoundableGeoData> alerts = null;
            if (watchWarningBoxCollection != null) {
                alerts = new ArrayList<BoundableGeoData>();
                List<WatchWarningBox> data = watchWarningBoxCollection.getData();
                int i = 0;
                // For each box the polygon points are scanned for a bounding rectangle in
                // micro-degrees, which is also stored on the polygon via setBounds.
                for (WatchWarningBox warningBox : data) {
                    MapRect bounds = new MapRect();
                    GeoPolygonArea polygon = warningBox.getPolygon();
                    ArrayList<TwcGeoPoint> geoPoints = polygon.getGeoPoints();
                    Log.d(TAG, "Polygon: " + i);
                    for (TwcGeoPoint geo : geoPoints) {
                        final int lon = geo.getLongitudeE6();
                        final int lat = geo.getLatitudeE6();
                        Log.d(TAG, "Polygon: " + i + " point: (" + lat + ", " + lon + ")");
                        // Longitude moves the left (west) and right (east) edges, and latitude the
                        // bottom (south) and top (north) edges. This matches the edge layout that
                        // mapBounds.intersects is tested against.
                        if (lon < bounds.left) {
                            bounds.left = lon;
                        }
                        if (lon > bounds.right) {
                            bounds.right = lon;
                        }
                        if (lat < bounds.bottom) {
                            bounds.bottom = lat;
                        }
                        if (lat > bounds.top) { 
                            bounds.top = lat;
                        }
                    }
                    Log.d(TAG, "Polygon: " + i + " bounds: (" + bounds.top + ", " + bounds.left + ") " +
                               "(" + bounds.bottom + ", " + bounds.right + ")");
                    polygon.setBounds(bounds);
                    
                    // The id joins the four edges and the description, so a changed shape or text
                    // gives a new id. E.g. top 40500000, left -75200000, bottom 39800000, right
                    // -74100000 and desc "D" give "40500000-7520000039800000-74100000D".
                    // drawAndClearAlerts matches drawn alerts by this id.
                    final String id = Integer.toString(bounds.top) + Integer.toString(bounds.left) +
                                Integer.toString(bounds.bottom) + Integer.toString(bounds.right) + warningBox.getDesc();
                    BoundableGeoData alert = new BoundableGeoData(id, bounds, warningBox);
                    alerts.add(alert);
                }
            }
            
            // The manipulator receives this same list as a constructor argument; the field keeps
            // the latest converted list on the manager.
            this.alerts = alerts;
            if (!animating) {
                drawAlerts(alerts);
            }
            // Recorded after drawing is started, so the next callback can spot a repeat of this
            // collection.
            watchWarnings = watchWarningBoxCollection;
            Log.d("jon", "onUpdateWatchWarningBoxes");
        }
    }

    // Traffic
    @Override
    public void onUpdateTrafficIncidents(List<TrafficIncident> trafficIncidentList) {
        // Traffic incidents are only logged; nothing is drawn for them.
        Log.d("jon", "onUpdateTrafficIncidents");        
    }

    // Storms
    @Override
    public void onUpdateStormCells(List<List<StormCell>> stormCellLists) {
        // Unlike alerts and hurricanes, storm updates are not checked by reference, so each call
        // starts a new draw pass; null clears every storm.
        storms = stormCellLists;
        Log.d("jon", "onUpdateStormCells");
        if (!animating) {
            drawStorms(stormCellLists);
        }
    }

    // Hurricanes
    @Override
    public void onUpdateHurricanes(List<Hurricane> hurricaneList) {
        // Same reference check as the alert handler; a null list clears every hurricane through
        // HurricaneSetManipulator.
        if (hurricanes != hurricaneList) {
            List<BoundableGeoData> boundableHurricanes = null;
            
            if (hurricaneList != null) {
                boundableHurricanes = new ArrayList<BoundableGeoData>();
                int i = 0;
                // Each hurricane's forecast-cone points give its bounding rectangle, in the same
                // edge layout as the alert boxes.
                for (Hurricane hurricane : hurricaneList) {
                    MapRect bounds = new MapRect();
                    GeoPolygonArea polygon = hurricane.getForecastCone();
                    // Skips a hurricane without a forecast cone; it is left out of the list.
                    if (polygon == null) {
                        continue;
                    }
                    ArrayList<TwcGeoPoint> geoPoints = polygon.getGeoPoints();
                    Log.d(TAG, "Polygon: " + i);
                    for (TwcGeoPoint geo : geoPoints) {
                        final int lon = geo.getLongitudeE6();
                        final int lat = geo.getLatitudeE6();
                        Log.d(TAG, "Polygon: " + i + " point: (" + lat + ", " + lon + ")");
                        if (lon < bounds.left) {
                            bounds.left = lon;
                        }
                        if (lon > bounds.right) {
                            bounds.right = lon;
                        }
                        if (lat < bounds.bottom) {
                            bounds.bottom = lat;
                        }
                        if (lat > bounds.top) {
                            bounds.top = lat;
                        }
                        i++;
                    }
                    Log.d(TAG, "Polygon: " + i + " bounds: (" + bounds.top + ", " + bounds.left + ") " +
                               "(" + bounds.bottom + ", " + bounds.right + ")");
                    polygon.setBounds(bounds);
                    // Hurricanes are keyed by their own id, which getHurricane later matches for
                    // callouts.
                    BoundableGeoData boundableHurricane = new BoundableGeoData(hurricane.getId(), bounds, hurricane);
                    boundableHurricanes.add(boundableHurricane);
                }
            }
            // As with alerts, the manipulator gets the list directly; the field keeps the latest
            // converted list.
            this.boundableHurricanes = boundableHurricanes;
            
            if (!animating) {
                drawHurricanes(boundableHurricanes);
            }
            // Recorded for the reference check on the next callback.
            this.hurricanes = hurricaneList;
            Log.d("jon", "onUpdateHurricanes");
        }
    }

    /**
     * Reruns the hurricane pass with the last list held in HurricaneSetManipulator's static field,
     * using the current mapBounds.
     */
    private void drawHurricanes() {
        HurricaneSetManipulator stormCellManipulator =
                new HurricaneSetManipulator(context, map, this.mapBounds);
        Thread t = new Thread(stormCellManipulator);
        t.start();
    }

    /**
     * The constructor replaces the stored hurricane list on this thread; the drawing happens on
     * the new thread.
     */
    private void drawHurricanes(List<BoundableGeoData> boundableHurricanes) {
        HurricaneSetManipulator stormCellManipulator =
                new HurricaneSetManipulator(context, boundableHurricanes, map, this.mapBounds);
        Thread t = new Thread(stormCellManipulator);
        t.start();
    }

    // Earthquakes
    @Override
    public void onUpdateEarthquakes(List<List<Earthquake>> earthquakeLists) {
        // Earthquakes are only logged, so disabling them has no visible effect here.
        Log.d("jon", "onUpdateEarthquakes");        
    }

    // Generic Data Updates / Failures / Disabled 
    @Override
    public void onPreGeoDataUpdate(GeoDataType geoDataType) {
        Log.d("jon", "onPreGeoDataUpdate");        
    }

    @Override
    public void onGeoDataUpdateFailed(GeoDataType geoDataType) {
        // A failed update only logs, so whatever was drawn from earlier data stays on the map.
        Log.d("jon", "onGeoDataUpdateFailed");        
    }

    @Override
    public void onGeoDataTypeDisabled(GeoDataType geoDataType) {
        Log.d("jon", "onGeoDataTypeDisabled");        
        // Disabling a type is handled as an update with null data. Storms, hurricanes and alerts
        // are cleared by their manipulators, while earthquakes and traffic only log.
        switch (geoDataType) {
        case EARTHQUAKE:
            onUpdateEarthquakes(null);
            break;
        case STORM_CELL:
            onUpdateStormCells(null);
            break;
        case HURRICANE:
            onUpdateHurricanes(null);
            break;
        case TRAFFIC_INCIDENT:
            onUpdateTrafficIncidents(null);
            break;
        case WEATHER_ALERT:
            onUpdateWatchWarningBoxes(null);
            break;
        default:
            break;
        }
    }

    /**
     * Stores the new viewport and zoom, then reruns all three layers against the data they already
     * hold, so panning needs no new data.
     */
    public void boundsChanged(int east, int north, int west, int south, int zoomLevel) {
        Log.d(TAG, "drawGeoData: " + east + ", " + north + ", " + west + ", " + south);

        // The parameters arrive as east, north, west, south but are passed to MapRect as west,
        // north, east, south.
        this.mapBounds = new MapRect(west, north, east, south);
        this.zoomLevel = zoomLevel;
        
        if (!animating) {
            drawAlerts();
            drawStorms();    
            drawHurricanes();
        }
    }

    // -----------------------------------------------------------------------------
    // Draw Alerts
    // -----------------------------------------------------------------------------

    private static final String WEATHER_ALERT_PREFIX = "wa";
    /**
     * Prefixes of string-resource keys used to build alert titles in getAlertCalloutHolder.
     */
    private static final String WW_SUBTYPE_PREFIX = "ww_subtype_";
    private static final String WW_TYPE_PREFIX = "ww_type_";

    /**
     * Draws all the alert boxes in the collection.
     * @param watchWarningBoxCollection
     */
    public void drawAlerts(WatchWarningBoxCollection watchWarningBoxCollection) {
        // Runs on the calling thread and redraws every box after clearing. Unlike the threaded
        // overloads, it does no bounds filtering or id tracking; a null collection just leaves the
        // map cleared.
        map.clearAlerts();
        if (watchWarningBoxCollection != null) {
            List<WatchWarningBox> data = watchWarningBoxCollection.getData();
            for (WatchWarningBox warningBox : data) {
                drawAlert(warningBox);
            }
        }
    }

    /**
     * Reruns the alert pass with the last list stored in AlertSetManipulator, against the current
     * mapBounds.
     */
    public void drawAlerts() {
        AlertSetManipulator stormCellManipulator =
                new AlertSetManipulator(context, map, this.mapBounds);
        Thread t = new Thread(stormCellManipulator);
        t.start();
    }

    /**
     * The constructor stores the list in the static field on this thread before the new thread
     * runs; null means clear all alerts.
     */
    public void drawAlerts(List<BoundableGeoData> alerts) {
        AlertSetManipulator stormCellManipulator =
                new AlertSetManipulator(context, alerts, map, this.mapBounds);
        Thread t = new Thread(stormCellManipulator);
        t.start();
    }

    /**
     * Draws the given alert.
     * @param warningBox
     */
    public void drawAlert(WatchWarningBox warningBox) {
        // Builds one JSON object with optional fill and outline styling plus the flattened
        // polygon, wrapped in a one-element array for map.drawAlert.
        JSONObject jobject = new JSONObject();

        WarningTypeSelector type = new WarningTypeSelector(warningBox.getType(), warningBox.getSubType());
        // The warning style comes from the activity's settings, so this cast throws
        // ClassCastException if context is any other Context.
        InteractiveWebMapActivity activity = (InteractiveWebMapActivity) context;
        WarningStyle style = activity.getSettingsAccessor().getWarningStyle(type);

        try {
            // Colors are ARGB ints: the hex string's first two digits are the alpha and the rest
            // are the RGB part. E.g. 0x80FF0000 gives "80ff0000", so fillColor is "#ff0000" and
            // fillOpacity is 128/255, about 0.502.
            if (style.drawFilled) {
                jobject.put("drawFilled", style.drawFilled);
                jobject.put("fillColor", "#" + Integer.toHexString(style.fillColor).substring(2));
                jobject.put("fillOpacity", (float)Integer.parseInt(Integer.toHexString(style.fillColor).substring(0,2),16) / 255f);
            }
            // Outline keys are added only when outlining is on, so the JSON may carry neither
            // group, one, or both.
            if (style.drawOutlined) {
                jobject.put("drawOutlined", style.drawOutlined);
                jobject.put("outlineColor", "#" + Integer.toHexString(style.outlineColor).substring(2));
                jobject.put("outlineOpacity", (float)Integer.parseInt(Integer.toHexString(style.outlineColor).substring(0,2),16) / 255f);
            }
            GeoPolygonArea polygon = warningBox.getPolygon();
            ArrayList<TwcGeoPoint> geoPoints = polygon.getGeoPoints();
            List<String> stringPoints = new ArrayList<String>();
            for (TwcGeoPoint geo : geoPoints) {
                final int lat = geo.getLatitudeE6();
                final int lon = geo.getLongitudeE6();
                // Points go out as a flat list alternating latitude and longitude in degrees; e.g.
                // a latitude of 40500000 becomes about 40.5.
                stringPoints.add(Float.toString((float)lat/1000000f));
                stringPoints.add(Float.toString((float)lon/1000000f));
            }
            jobject.put("points", stringPoints);
            JSONArray jsonA = new JSONArray();
            jsonA.put(jobject);

            // On a JSONException the trace is printed and this alert is not drawn, since the map
            // call sits inside the try.
            map.drawAlert(jsonA);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hit test for a tap at (lat, lng) in micro-degrees. It collects the drawn alerts whose
     * polygons contain the point and builds one callout listing them all, or returns null when
     * none do.
     */
    public GeoCalloutHolder getAlertCalloutHolder(int lat, int lng) {
        GeoCalloutHolder geoCalloutHolder = null;

        // Only alerts in alertsCurrentlyDrawn are checked, so an alert out of view or not yet
        // drawn is never found.
        ArrayList<WatchWarningBox> alerts = AlertSetManipulator.getAlerts(lat, lng);
        
        if (alerts.size() > 0) {
            String[] descriptionTitles = new String[alerts.size()];
            String[] descriptions = new String[alerts.size()];
            int alertNum = 0;
            for (WatchWarningBox warning : alerts) {
                // Alert Title
                String title;
                StringBuilder sb = new StringBuilder();
                // The title key is "wa_<type>_<subType>"; e.g. type "X" and subType "Y" give
                // "wa_X_Y".
                sb.append(WEATHER_ALERT_PREFIX).append("_").append(warning.getType()).append("_").append(warning.getSubType());
                title = ResourceUtils.getString(sb.toString(), this.context);
                // Fallback when that key has no string: the "ww_subtype_<subType>" text and the
                // "ww_type_<type>" text, joined with a space.
                if (title == null) {
                    if (ConfigInfo.DEBUG)
                        Log.d(TAG, "getRowTitle: no title found for key = " + sb.toString());
    
                    sb.setLength(0);
                    sb.append(ResourceUtils.getString(WW_SUBTYPE_PREFIX + warning.getSubType(), this.context)).append(' ');
                    sb.append(ResourceUtils.getString(WW_TYPE_PREFIX + warning.getType(), this.context));
                    title = sb.toString();
                }
                descriptionTitles[alertNum] = title;
                descriptions[alertNum] = warning.getDesc();
                alertNum++;
                Log.d(TAG, "Found alert! " + title + ": " + warning.getDesc());
            }
            // Titles and descriptions are parallel arrays, one entry per matching alert in the
            // order getAlerts returned them.
            geoCalloutHolder = new AlertCalloutHolder(R.string.ww_callout_title, descriptions, descriptionTitles, 0, 0);
        }
        
        return geoCalloutHolder;
    }
    
    /**
     * Background pass that keeps the map's alert layer in line with the stored alert list and
     * viewport. The list and drawn map are static, so all instances share them; each instance
     * carries only its own map, context and bounds.
     */
    static class AlertSetManipulator implements Runnable {
        /**
         * Last list given to the list-taking constructor; null means no alerts, and run then
         * clears the layer.
         */
        private static List<BoundableGeoData> allAlerts;
        /**
         * Alerts currently on the map, keyed by their bounds-plus-description id; getAlerts reads
         * it for tap hit tests.
         */
        private static HashMap<String, BoundableGeoData> alertsCurrentlyDrawn;
        private MapInterface map;
        private MapRect mapBounds;
        private Context context;
        
        AlertSetManipulator(Context context, List<BoundableGeoData> allAlerts, MapInterface map, MapRect mapBounds) {
            // Assigns under the class lock, the same lock that run and getAlerts take, so the
            // static list is not swapped while a pass or hit test holds that lock.
            synchronized (this.getClass()) {
                this.context = context;
                this.allAlerts = allAlerts;
                this.map = map;
                this.mapBounds = mapBounds;
            }
        }
        
        /**
         * Leaves the static list as it is, so a run redraws the previous data for the new bounds.
         */
        public AlertSetManipulator(Context context, MapInterface map, MapRect mapBounds) {
            synchronized (this.getClass()) {
                this.context = context;
                this.map = map;
                this.mapBounds = mapBounds;
            }
        }
        
        /**
         * Static and synchronized on the class, so it waits for any running pass to finish before
         * reading the drawn map.
         */
        public synchronized static ArrayList<WatchWarningBox> getAlerts(int lat, int lng) {
            ArrayList<WatchWarningBox> alerts = new ArrayList<WatchWarningBox>();
            
            // The cheap rectangle test filters first; the point-in-polygon check then rules out
            // taps inside the box but outside the shape.
            for (BoundableGeoData geoData : alertsCurrentlyDrawn.values()) {
                // First - check bounding box
                if (geoData.bounds.contains(lat, lng)) {
                    // Second - check actual polygon
                    WatchWarningBox warning = (WatchWarningBox) geoData.geoObject;
                    if (PolygonPointIntersectionChecker.isPointInPolygon(lat, lng, warning.getPolygon().getGeoPoints())) {
                        alerts.add(warning);
                    }
                }
            }
            
            return alerts;
        }
        
        @Override
        public void run() {
            // Locks on the class, as getAlerts and the constructors do, so only one run works on
            // the shared state at a time.
            synchronized (AlertSetManipulator.class) {
                // A null list clears the layer and resets the drawn map, even if no bounds are
                // known yet.
                if (allAlerts == null) {
                    map.clearAlerts();
                    alertsCurrentlyDrawn = new HashMap<String, BoundableGeoData>();
                } else {
                    if (alertsCurrentlyDrawn == null) {
                        alertsCurrentlyDrawn = new HashMap<String, BoundableGeoData>();
                    }
                    drawAndClearAlerts();
                }
            }
        }
        
        /**
         * Diffs the drawn map against allAlerts within mapBounds. It drops ids no longer listed,
         * redraws changed alerts, draws newly visible ones and clears ones that left the view; it
         * does nothing while mapBounds is null.
         */
        synchronized void drawAndClearAlerts() {
            if (mapBounds != null) {
                // first make sure that alerts that are no longer in the set, get removed.
                Set<String> keys = new HashSet<String>(alertsCurrentlyDrawn.keySet());
                // Loops over a copy of the keys because entries are removed inside the loop;
                // removing while iterating the live key set would throw
                // ConcurrentModificationException.
                for (String key : keys) {
                    BoundableGeoData s = alertsCurrentlyDrawn.get(key);
                    boolean inCurrentSet = false;
                    for (BoundableGeoData stormCell : allAlerts) {
                        if (s.id.equals(stormCell.id)) {
                            inCurrentSet = true;
                            break;
                        }
                    }
                    if (!inCurrentSet) {
                        Log.d(TAG, "alert removing " + s.id + " because it isn't in the set anymore!!!");
                        map.clearAlert(s.id);
                        alertsCurrentlyDrawn.remove(s.id);
                    }
                }
                
                // Now, for each alert in the set, if it's inBounds, but wasn't before, add it...
                HashSet<String> alertsDrawnThisPass = new HashSet<String>();
                // Matching is by id, so an alert whose bounds or description changed has a new id
                // and is handled as one removal plus one addition.
                for (BoundableGeoData alert : allAlerts) {
                    BoundableGeoData drawnAlert = alertsCurrentlyDrawn.get(alert.id);
                    boolean drawnBefore = (drawnAlert!= null); 
                    boolean prevInBounds = false;
                    if (drawnBefore) {
                        prevInBounds = mapBounds.intersects((drawnAlert.getBounds()));
                    }
                    // Visibility uses rectangle overlap, so an alert only partly on screen counts
                    // as in bounds.
                    boolean inBounds = mapBounds.intersects((alert.getBounds()));
                    
                    if (inBounds) {
                        if (drawnBefore) {
                            WatchWarningBox drawn = (WatchWarningBox) drawnAlert.geoObject;
                            WatchWarningBox toDraw = (WatchWarningBox) alert.geoObject;
                            // it's an updated alert.
                            if (!drawn.getDesc().equals(toDraw.getDesc())
                             || !drawn.getType().equals(toDraw.getType())
                             || !drawn.getSubType().equals(toDraw.getSubType())
                             || !drawn.getPolygon().getGeoPoints().equals(toDraw.getPolygon().getGeoPoints())) {
                                // Reached when an alert with the same id differs in description,
                                // type, subtype or point list; it is cleared here and redrawn by
                                // the next block.
                                Log.d(TAG, "alert updated " + alert.id + " trying to clear");
                                map.clearAlert(alert.id);
                                drawnBefore = false;
                                alertsCurrentlyDrawn.remove(alert.id);
                            }
                        }
                        // Draws alerts that are visible but not on the map, tagging the JSON with
                        // the alert id so clearAlert can later remove it by that id.
                        if (!drawnBefore) {
                            Log.d(TAG, "Adding alert: " + alert.id);
                            map.drawAlert(GeoDataUtil.Alert2JSON(context, alert.id, (WatchWarningBox) alert.geoObject));
                            alertsCurrentlyDrawn.put(alert.id, alert);
                        }
                    }
                    // drawnBefore is still true here only for drawn, unchanged alerts, so this
                    // clears the ones that moved out of view.
                    if (!inBounds && drawnBefore) {
                        Log.d(TAG, "Removing alert: " + alert.id);
                        map.clearAlert(alert.id);
                        alertsCurrentlyDrawn.remove(alert.id);
                    }
                }
            }
        }
    }

    
    
    // -----------------------------------------------------------------------------
    // Draw HURRICANES
    // -----------------------------------------------------------------------------

    /**
     * Draws the given hurricane
     * @param hurricane
     */
    public void drawHurricane(Hurricane hurricane) {
        // Builds one JSON object with the cone color and points, the track points and the position
        // icons, and sends it as a one-element array.
        JSONObject jobject = new JSONObject();
        
        try {
            jobject.put("id", hurricane.getId());
            
            // Hurricane Cone
            jobject.put("coneColor", "#" + Integer.toHexString(hurricane.getForecastCone().getColor()).substring(2));
            // Cone and track points are flat lists alternating latitude and longitude in degrees,
            // as in drawAlert.
            List<String> cone = new ArrayList<String>();
            ArrayList<TwcGeoPoint> geoPoints = hurricane.getForecastCone().getGeoPoints();
            for (TwcGeoPoint geo : geoPoints) {
                final int lat = geo.getLatitudeE6();
                final int lon = geo.getLongitudeE6();
                cone.add(Float.toString((float)lat/1000000f));
                cone.add(Float.toString((float)lon/1000000f));
            }
            jobject.put("conePoints", cone);
            
            // Hurricane Track
            List<String> track = new ArrayList<String>();
            geoPoints = hurricane.getTrack().getGeoPoints();
            for (TwcGeoPoint geo : geoPoints) {
                final int lat = geo.getLatitudeE6();
                final int lon = geo.getLongitudeE6();
                track.add(Float.toString((float)lat/1000000f));
                track.add(Float.toString((float)lon/1000000f));
            }
            jobject.put("trackPoints", track);
            
            // Hurricane Icons
            List<String> icons = new ArrayList<String>();
            // Icons are flat triples: marker index, then geoY, then geoX for each position.
            ArrayList<HurricanePosition> positions = hurricane.getPositions();
            for (HurricanePosition position : positions) {
                icons.add(Integer.toString(GeoDataUtil.getMarkerIndex(position)));
                icons.add(Float.toString(position.getGeoY()));
                icons.add(Float.toString( position.getGeoX()));
            }
            jobject.put("icons", icons);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent outside the try, so on a JSONException any keys added before it still go to
        // map.drawHurricane.
        JSONArray jsonA = new JSONArray();
        jsonA.put(jobject);
        map.drawHurricane(jsonA);
    }
    
    // -----------------------------------------------------------------------------
    // Callouts and Draw STORMS
    // -----------------------------------------------------------------------------

    public GeoCalloutHolder getHurricaneCalloutHolder(String id, int position) {
        GeoCalloutHolder geoCalloutHolder = null;

        // Looks the hurricane up in the stored list, not just the drawn set; an unknown id returns
        // null.
        Hurricane h = HurricaneSetManipulator.getHurricane(id);
        if (h == null) {
            return null;
        }
        // position indexes getPositions(), the same order drawHurricane uses for its icons; an
        // index outside the list throws IndexOutOfBoundsException.
        HurricanePosition hp = h.getPositions().get(position);
        String descrip = GeoDataUtil.getHurricanePositionDescription(context, hp);
        geoCalloutHolder = new HurricaneCalloutHolder(R.string.geo_callout_hurricane_tropical_strom_title,
                                               h.getName(), descrip, GeoDataUtil.getMarkerResId(hp), R.layout.geo_callout_hurricane_legend);
        return geoCalloutHolder;
    }
    
    public GeoCalloutHolder getStormCellCalloutHolder(String stormId) {
        GeoCalloutHolder geoCalloutHolder = null;
        // Only storms currently drawn can be found, keyed by storm id; any other id gives null.
        StormCell s = StormCellSetManipulator.getStormCell(stormId);
        if (s == null) {
            return null;
        }
        String descrip = GeoDataUtil.getStormCellDescription(context, s);
        geoCalloutHolder = new StormCellCalloutHolder(R.string.geo_callout_stormcell_title, descrip,
                                                      GeoDataUtil.getStormCellIconResourceId(s.getSeverity()),
                                                      R.layout.geo_callout_strormcell_legend);
        return geoCalloutHolder;
    }
    
    /**
     * Reruns the storm pass on the stored lists with the current zoom and bounds.
     */
    public void drawStorms() {
        StormCellSetManipulator stormCellManipulator =
                new StormCellSetManipulator(map, this.zoomLevel, this.mapBounds);
        Thread t = new Thread(stormCellManipulator);
        t.start();
    }
    
    /**
     * Replaces the stored lists; null clears every storm when the thread runs.
     */
    public void drawStorms(List<List<StormCell>> allStormCells) {
        StormCellSetManipulator stormCellManipulator =
                new StormCellSetManipulator(allStormCells, this.zoomLevel, map, this.mapBounds);
        Thread t = new Thread(stormCellManipulator);
        t.start();
    }

    /**
     * Pairs a geo object with its bounding rectangle and the id used to match it across updates.
     * The nested manipulators read its private fields directly.
     */
    class BoundableGeoData {
        /**
         * For alerts this is built from the bounds and description; for hurricanes it is the
         * hurricane id.
         */
        private String id;
        private MapRect bounds;
        private GeoObject geoObject;

        public BoundableGeoData(String id, MapRect bounds, GeoObject geoObject) {
            this.id = id;
            this.bounds = bounds;
            this.geoObject = geoObject;
        }

        public MapRect getBounds() {
            return bounds;
        }
        
        public GeoObject getGeoObject() {
            return geoObject;
        }
    }
    
    // -----------------------------------------------------------------------------
    // StormCellSetManipulator
    // -----------------------------------------------------------------------------
    static class StormCellSetManipulator implements Runnable {
        /**
         * Shared by all instances: the last lists received, indexed by zoom level in run.
         */
        private static List<List<StormCell>> allStormCells;
        /**
         * Storms on the map by storm id, read by getStormCell for callouts; the GeoDataManager
         * constructor creates it and each full clear replaces it.
         */
        private static HashMap<String, StormCell> stormCellsCurrentlyDrawn;
        /**
         * Zoom level of what is drawn; as a static int it starts at 0.
         */
        private static int currentZoomLevel;
        /**
         * Zoom level this pass should show; if it differs from currentZoomLevel, the whole layer
         * is cleared first.
         */
        private int newZoomLevel;
        private MapInterface map;
        private MapRect mapBounds;
        
        /**
         * Takes the class lock, like run and getStormCell, before replacing the static lists.
         */
        StormCellSetManipulator(List<List<StormCell>> allStormCells, int zoomLevel, MapInterface map, MapRect mapBounds) {
            Log.d(TAG, "storm Got new data");
            synchronized (this.getClass()) {
                this.allStormCells = allStormCells;
                this.newZoomLevel = zoomLevel;
                this.map = map;
                this.mapBounds = mapBounds;
            }
        }
        
        /**
         * Static and synchronized on the class, so it waits for a running pass before reading the
         * drawn map.
         */
        public synchronized static StormCell getStormCell(String stormId) {
            return stormCellsCurrentlyDrawn.get(stormId);
        }
        
        /**
         * Keeps the stored lists, so a pass after panning or zooming reuses the last data.
         */
        public StormCellSetManipulator(MapInterface map, int zoomLevel, MapRect mapBounds) {
            Log.d(TAG, "storm Bounds changed");
            synchronized (this.getClass()) {
                this.newZoomLevel = zoomLevel;
                this.map = map;
                this.mapBounds = mapBounds;
            }
        }


        @Override
        public void run() {
            // Locks on the class, as getStormCell and the constructors do, so only one run works on
            // the shared state at a time.
            synchronized (StormCellSetManipulator.class) {
                // Null lists clear the layer and reset the drawn map.
                if (allStormCells == null) {
                    Log.d(TAG, "storm allStormCells == null Removing all storms");
                    map.clearStorms();
                    stormCellsCurrentlyDrawn = new HashMap<String, StormCell>();
                } else {
                    // A zoom change clears everything, because the cells come from a different
                    // per-zoom list and the diff below compares only by storm id.
                    if (newZoomLevel != currentZoomLevel) {
                        Log.d(TAG, "storm zoom changed Removing all storms: " + newZoomLevel + " " + currentZoomLevel);
                        currentZoomLevel = newZoomLevel;
                        map.clearStorms();
                        stormCellsCurrentlyDrawn = new HashMap<String, StormCell>();
                    }
                    // Need to filter out only the cells we want at the current zoom level... so it's easier to operate on them.
                    HashMap<String, StormCell> allCellsAtCurrentZoom = new HashMap<String, StormCell>();
                    // The list at index currentZoomLevel must exist, or get throws
                    // IndexOutOfBoundsException, so the outer list needs an entry for every zoom
                    // the map can reach.
                    for (StormCell stormCell : allStormCells.get(currentZoomLevel)) {
                        // Several cells can share a storm id, and only the one with the latest
                        // valid time is kept. E.g. two entries for id "A" with times t1 before t2
                        // keep the t2 cell in either order; equal times keep the first.
                        StormCell existing = allCellsAtCurrentZoom.get(stormCell.getStormId());
                        // if somethings already there and it's not newer, skip it.
                        if (existing == null || stormCell.getValidTime().after(existing.getValidTime())
                        ) {
                            allCellsAtCurrentZoom.put(stormCell.getStormId(), stormCell);
                        }
                    }

                    // The map with one cell per storm id is what the diff compares against.
                    drawAndClearStorms(allCellsAtCurrentZoom);
                }
            }
        }
        
        /**
         * Same diff as the alert pass, except that visibility is a point test on the cell's
         * latitude and longitude and changes are found with compareTo.
         */
        synchronized void drawAndClearStorms(HashMap<String, StormCell> allCellsAtCurrentZoom) {
            if (mapBounds != null) {
                Log.d(TAG, "storm evaluating all storms mapBounds: " + mapBounds.toString());

                // first make sure that cells that are no longer in the set, get removed.
                Set<String> keys = new HashSet<String>(stormCellsCurrentlyDrawn.keySet());
                // Loops over a copy of the keys because entries are removed inside the loop.
                for (String key : keys) {
                    StormCell s = stormCellsCurrentlyDrawn.get(key);
                    boolean inCurrentSet = false;
                    for (StormCell stormCell : allCellsAtCurrentZoom.values()) {
                        if (s.getStormId().equals(stormCell.getStormId())) {
                            inCurrentSet = true;
                            break;
                        }
                    }
                    if (!inCurrentSet) {
                        Log.d(TAG, "storm removing " + s.getStormId() + " because it isn't in the set anymore!!!");
                        map.clearStorm(s.getStormId());
                        stormCellsCurrentlyDrawn.remove(s.getStormId());
                    }
                }
                
                // Now, for each cell in the set, if it's inBounds, but wasn't before, add it...
                for (StormCell stormCell : allCellsAtCurrentZoom.values()) {
                    StormCell drawnCell = stormCellsCurrentlyDrawn.get(stormCell.getStormId());
                    boolean drawnBefore = (drawnCell != null); 
                    boolean prevInBounds = false;
                    if (drawnBefore) {
                        prevInBounds = mapBounds.contains((int)(drawnCell.getLatitude() * 1E6), (int)(drawnCell.getLongitude() * 1E6));
                    }
                    // Degrees are scaled to micro-degrees to match mapBounds; e.g. latitude 35.5
                    // becomes 35500000, and the cast truncates toward zero.
                    boolean inBounds = mapBounds.contains((int)(stormCell.getLatitude() * 1E6), (int)(stormCell.getLongitude() * 1E6));
                    
                    if (inBounds) {
                        if (drawnBefore) {
                            // A nonzero compareTo against the drawn cell counts as an update: the
                            // old marker is cleared and the new one drawn just below.
                            if (drawnCell.compareTo(stormCell) != 0) {
                                // it's an updated storm.
                                Log.d(TAG, "storm updated " + stormCell.getStormId() + " trying to clear");
                                map.clearStorm(stormCell.getStormId());
                                drawnBefore = false;
                                stormCellsCurrentlyDrawn.remove(stormCell.getStormId());
                            }
                        }
                        if (!drawnBefore) {
                            Log.d(TAG, "Adding storm: " + stormCell.getStormId() + (int)(stormCell.getLatitude() * 1E6) + ", " + (int)(stormCell.getLongitude() * 1E6) + " inBounds=" + inBounds + " currentlyDrawn=" + drawnBefore);
                            map.drawStorm(GeoDataUtil.StormCell2JSON(stormCell));
                            stormCellsCurrentlyDrawn.put(stormCell.getStormId(), stormCell);
                        }
                    }
                    // Only drawn, unchanged cells reach here with drawnBefore true, so this clears
                    // the ones that moved out of view.
                    if (!inBounds && drawnBefore) {
                        Log.d(TAG, "Removing storm: " + stormCell.getStormId() + (int)(stormCell.getLatitude() * 1E6) + ", " + (int)(stormCell.getLongitude() * 1E6) + " inBounds=" + inBounds + " currentlyDrawn=" + drawnBefore);
                        map.clearStorm(stormCell.getStormId());
                        stormCellsCurrentlyDrawn.remove(stormCell.getStormId());
                    }
                }

                Log.d(TAG, "storm end evaluating all storms");
            }
       }
    }

    // -----------------------------------------------------------------------------
    // HurricaneSetManipulator
    // -----------------------------------------------------------------------------
    static class HurricaneSetManipulator implements Runnable {
        /**
         * Last hurricane list, shared by all instances; getHurricane searches it for callouts.
         */
        private static List<BoundableGeoData> allHurricanes;
        /**
         * Hurricanes drawn by the last pass. BoundableGeoData does not override equals, so entries
         * are told apart as distinct objects.
         */
        private static Set<BoundableGeoData> hurricanesCurrentlyDrawn;
        private MapInterface map;
        private MapRect mapBounds;
        private Context context;
        
        /**
         * Holds the class lock, which getHurricane also takes, while replacing the static list.
         */
        HurricaneSetManipulator(Context context, List<BoundableGeoData> allHurricanes, MapInterface map, MapRect mapBounds) {
            synchronized (this.getClass()) {
                this.context = context;
                this.allHurricanes = allHurricanes;
                this.map = map;
                this.mapBounds = mapBounds;
            }
        }
        
        /**
         * Linear search by id over the stored list; returns null when the list is null or no id
         * matches.
         */
        public synchronized static Hurricane getHurricane(String id) {
            Hurricane h = null;
            if (allHurricanes == null) {
                return null;
            }
            for (BoundableGeoData geoData : allHurricanes) {
                if (geoData.id.equals(id)) {
                    h = (Hurricane) geoData.geoObject;
                    break;                    
                }
            }
            return h;
        }
        
        /**
         * Keeps the stored list, so a bounds change redraws the previous data.
         */
        public HurricaneSetManipulator(Context context, MapInterface map, MapRect mapBounds) {
            synchronized (this.getClass()) {
                this.context = context;
                this.map = map;
                this.mapBounds = mapBounds;
            }
        }
        
        /**
         * Unlike the alert and storm passes, the drawing below locks on the current list object,
         * while getHurricane and the constructors lock the class.
         */
        @Override
        public void run() {
            // A null list clears all hurricanes and starts an empty drawn set.
            if (allHurricanes == null) {
                map.clearHurricanes();
                hurricanesCurrentlyDrawn = new HashSet<BoundableGeoData>();
            } else {
                synchronized (allHurricanes) {
                    if (hurricanesCurrentlyDrawn == null) {
                        hurricanesCurrentlyDrawn = new HashSet<BoundableGeoData>();
                    }
                    drawAndClearHurricanes();
                }
            }
        }
        
        /**
         * Needs only a non-null mapBounds. Hurricanes are not filtered by the view, so every
         * stored hurricane is cleared and drawn again on each pass, including after every pan.
         */
        synchronized void drawAndClearHurricanes() {
            if (mapBounds != null) {
                // Every drawn hurricane is cleared, including those the new list dropped, and the
                // list is redrawn so that changed paths and descriptions show up.
                for (BoundableGeoData drawn : hurricanesCurrentlyDrawn) {
                    Log.d(TAG, "Removing hurricane: " + drawn.id);
                    map.clearHurricane(drawn.id);
                }
                hurricanesCurrentlyDrawn.clear();
                for (BoundableGeoData hurricane : allHurricanes) {
                    Log.d(TAG, "Adding hurricane: " + hurricane.id);
                    map.drawHurricane(GeoDataUtil.Hurricane2JSON(context, hurricane.id, (Hurricane) hurricane.geoObject));
                    hurricanesCurrentlyDrawn.add(hurricane);
                }
            }
        }
    }
}
