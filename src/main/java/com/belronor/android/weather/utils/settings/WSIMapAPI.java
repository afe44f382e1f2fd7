/*
 * Each requestGeoData call starts its own thread that walks the three kinds in a fixed order:
 * onPreGeoDataUpdate, then update, which fetches the kind's JSON array, turns each item into model
 * objects and ends with the matching listener call. A throw anywhere in that step becomes
 * onGeoDataUpdateFailed for that kind only, and the loop goes on. The only shared state is the
 * immutable URL prefix, so concurrent requests do not interfere through this class.
 */
package com.belronor.android.weather.utils.settings;

import android.graphics.Color;

import com.belronor.android.framework.ui.map.TwcGeoPoint;
import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneForecastCone;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneTrack;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBoxCollection;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.UnCachedConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map's data source: fetches the alerts, storm cells and hurricanes from the geo data URL
 * (followed by the kind: alerts, storms or hurricanes) and hands them to a listener. Points are
 * lists of latitude, longitude pairs in degrees. The storm cells are not thinned out per zoom
 * level: every zoom level gets all of them.
 */
public class WSIMapAPI {

    /**
     * Size of the outer storm-cell list, one slot for each zoom level from 0 to 22.
     */
    private static final int ZOOM_LEVELS = 23;

    /**
     * The kind is appended directly, so the prefix must already end with any separator the server
     * needs.
     */
    private final String geoDataUrl;

    public WSIMapAPI(String geoDataUrl) {
        this.geoDataUrl = geoDataUrl;
    }

    /** Fetches the three kinds one after the other on a new thread and tells the listener there. */
    public void requestGeoData(final GeoDataUpdateListener listener) {
        // Listener calls therefore come from this thread, not from the caller's.
        new Thread(new Runnable() {
            public void run() {
                for (GeoDataType type : new GeoDataType[] { GeoDataType.WEATHER_ALERT, GeoDataType.STORM_CELL, GeoDataType.HURRICANE }) {
                    listener.onPreGeoDataUpdate(type);
                    try {
                        update(type, listener);
                    } catch (Exception e) {
                        listener.onGeoDataUpdateFailed(type);
                    }
                }
            }
        }).start();
    }

    private void update(GeoDataType type, GeoDataUpdateListener listener) throws Exception {
        // The else branch takes HURRICANE and any other type, but only the three listed above are
        // passed.
        if (type == GeoDataType.WEATHER_ALERT) {
            final JSONArray items = fetch("alerts");
            final List<WatchWarningBox> boxes = new ArrayList<WatchWarningBox>();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                // getString and getJSONArray throw on a missing key, so one incomplete alert fails
                // the whole kind.
                boxes.add(new WatchWarningBox(item.getString("type"), item.getString("subType"), item.getString("desc"),
                        readPoints(item.getJSONArray("points"), new GeoPolygonArea())));
            }
            listener.onUpdateWatchWarningBoxes(new WatchWarningBoxCollection(boxes));
        } else if (type == GeoDataType.STORM_CELL) {
            final JSONArray items = fetch("storms");
            final List<StormCell> cells = new ArrayList<StormCell>();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                final StormCell cell = new StormCell();
                cell.setStormId(item.getString("id"));
                cell.setLatitude((float) item.getDouble("lat"));
                cell.setLongitude((float) item.getDouble("lng"));
                // validTime is read as milliseconds since the epoch, as Date(long) expects.
                cell.setValidTime(new Date(item.getLong("validTime")));
                cell.setSeverity(item.getInt("severity"));
                cell.setDirection(item.getInt("direction"));
                cell.setSpeed(item.getInt("speed"));
                cells.add(cell);
            }
            // nCopies repeats the same list object in every slot and the outer list cannot be
            // changed; slot 0 and slot 22 are the same list.
            listener.onUpdateStormCells(Collections.nCopies(ZOOM_LEVELS, cells));
        } else {
            final JSONArray items = fetch("hurricanes");
            final List<Hurricane> hurricanes = new ArrayList<Hurricane>();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                final Hurricane hurricane = new Hurricane();
                hurricane.setId(item.getString("id"));
                hurricane.setName(item.getString("name"));
                final HurricaneForecastCone cone = readPoints(item.getJSONArray("cone"), new HurricaneForecastCone());
                // parseColor accepts "#RRGGBB", "#AARRGGBB" and some colour names; anything else
                // throws and fails the hurricane kind.
                cone.setColor(Color.parseColor(item.getString("coneColor")));
                hurricane.setForecastCone(cone);
                hurricane.setTrack(readPoints(item.getJSONArray("track"), new HurricaneTrack()));
                final JSONArray positions = item.getJSONArray("positions");
                for (int p = 0; p < positions.length(); p++) {
                    final JSONObject at = positions.getJSONObject(p);
                    final HurricanePosition position = new HurricanePosition();
                    // Each position repeats its storm's id and name.
                    position.setId(hurricane.getId());
                    position.setName(hurricane.getName());
                    // setGeo takes x then y, that is longitude before latitude.
                    position.setGeo((float) at.getDouble("lng"), (float) at.getDouble("lat"));
                    position.setType(HurricanePosition.Type.getTypeFromString(at.getString("stormType")));
                    position.setCurrent(at.getBoolean("current"));
                    // optString gives an empty string when strength is absent, the one optional
                    // field here.
                    position.setStrength(at.optString("strength"));
                    position.setDirection(at.getString("direction"));
                    position.setSpeed(at.getInt("speed"));
                    position.setMaxWinds(at.getInt("maxWinds"));
                    position.setValidTime(at.getString("validTime"));
                    hurricane.addPosition(position);
                }
                hurricanes.add(hurricane);
            }
            listener.onUpdateHurricanes(hurricanes);
        }
    }

    private static <T extends GeoPolygonArea> T readPoints(JSONArray points, T area) throws Exception {
        // Reads values in pairs; a trailing unpaired value is skipped, so [40.5, -74.25, 41.0]
        // gives one point.
        for (int i = 0; i + 1 < points.length(); i += 2) {
            // Scales and truncates toward zero: 40.5 becomes 40500000 and -74.25 becomes
            // -74250000. The area's bounds are left unset.
            area.getGeoPoints().add(new TwcGeoPoint((int) (points.getDouble(i) * 1E6), (int) (points.getDouble(i + 1) * 1E6)));
        }
        return area;
    }

    private JSONArray fetch(String kind) throws Exception {
        // Expects a JSON object holding an array under the kind's own name, such as "storms".
        return new JSONObject(NetRequest.toString(new UnCachedConnection().fetch(geoDataUrl + kind))).getJSONArray(kind);
    }
}
