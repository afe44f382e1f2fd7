package com.weather.Weather.map;

import org.json.JSONArray;

/**
 * Commands the app sends to a map. Commands given before isReady() is true may be dropped by an
 * implementation.
 */
public interface MapInterface {

    /**
     * Center and show a map bubble
     *
     * @param handle marker ID to show
     */
    public void centerAndShowBubble(String handle);

    /**
     * Clear a map alert
     *
     * @param id alert ID to clear
     */
    public void clearAlert(String id);

    /**
     * Clear all map alerts
     */
    public void clearAlerts();

    /**
     * Clear map hurricane
     *
     * @param id
     *            Id of the hurricane to clear
     */
    public void clearHurricane(String id);

    /**
     * Clear all map hurricane
     */
    public void clearHurricanes();


    /**
     * Clear a storm marker on the map
     *
     * @param stormId map handle for the storm marker
     */
    public void clearStorm(String stormId);

    /**
     * Clear storms from the map
     */
    public void clearStorms();

    /**
     * Draw alerts on the map
     *
     * @param jsonA JSONArray of alert info
     */
    public void drawAlert(JSONArray jsonA);

    /**
     * * Draw hurricane markers on a map
     *
     * @param jsonA JSONArray of hurricane info
     */
    public void drawHurricane(JSONArray jsonA);

    /**
     * Draw storm markers on a map
     *
     * @param jsonA JSONArray of storm info
     */
    public void drawStorm(JSONArray jsonA);

    /**
     * Get the current map zoom level
     */
    public int getZoomLevel();

    /**
     * Hide map traffic
     */
    public void hideTraffic();

    /**
     * Activate a Google map layer
     *
     * @param id the layer ID to initialize
     */
    public void initGoogleLayer(String id);

    /**
     * Activate the map layer.
     *
     * @param numLayers
     *            num frames
     */
    public void initTwcLayer(int numLayers);

    /**
     * Like initTwcLayer, but also names the frame to show first among numLayers frames.
     */
    public void initTwcLayerWithSelectedFrame(int numLayers, int selectedFrame);

    /**
     * Return true if the map is ready for further javascript commands.
     *
     * @return true if the map is ready, false otherwise
     */
    public boolean isReady();

    /**
     * Load the map URL.
     *
     *
     * @param lat
     *            latitude
     * @param lon
     *            longitude
     * @param type
     *            map type
     */
    public void loadMap(float lat, float lon, String type);

    /**
     * Place a map marker on the Android map.
     *
     * @param handle
     *            map marker handle
     * @param quadKey
     *            tile quad key of the marker
     * @param name
     *            marker name
     * @param lat
     *            marker latitude position
     * @param lon
     *            marker longitude position
     * @param sev
     *            marker severity
     * @param temp
     *            marker temperature
     * @param imageUrl
     *            marker image URL
     */
    public void placeMarker(final String handle, final String quadKey, final String name, final String lat, final String lon, final String sev, final String temp, final String imageUrl);

    /**
     * Removes the single marker placed with this handle.
     */
    public void remove(String handle);

    /**
     * Remove all map markers.
     */
    public void removeAllMarkers();

    /**
     * Set the map center position
     *
     * @param lat
     *            latitude
     * @param lon
     *            longitude
     */
    public void setCenter(float lat, float lon);

    /**
     * Set the map type.
     *
     * @param id
     *            map type
     */
    public void setMapType(String id);

    /**
     * Show a map bubble
     *
     * @param handle marker ID to show
     */
    public void showBubble(String handle);

    /**
     * Show the map traffic
     */
    public void showTraffic();

    /**
     * Start map animation.
     */
    public void startAnimation();

    /**
     * Stop map animation.
     */
    public void stopAnimation();

    /**
     * Removes the map layers set up by initTwcLayer, initTwcLayerWithSelectedFrame or
     * initGoogleLayer.
     */
    public void clearLayers();

    /**
     * Zoom the map in.
     */
    public void zoomIn();

    /**
     * Zoom the map out.
     */
    public void zoomOut();


}
