package com.weather.Weather.map;

/**
 * Callbacks from the map back into the app. Coordinates and bounds arrive as ints, already parsed
 * from the map's strings.
 */
public interface MapListener {

    /**
     * Center and bounding values come from the map after the user pans or zooms; zoom is the map's
     * own zoom level.
     */
    void boundsChanged(int centerLat, int centerLon, int boundingLat, int boundingLon, int zoom);

    /**
     *
     * Get the tile URL.
     *
     * @param x
     *            tile x position
     * @param y
     *            tile y position
     * @param z
     *            tile z position
     * @param s
     *            tile frame
     * @return tile bitmap URL
     */
    String getTileUrl(int x, int y, int z, int s);

    /**
     * The map asked to hide traffic.
     */
    void hideTraffic();

    /**
     * An alert was tapped at the given position. Taps within a second of the previous callout tap
     * are filtered out before this is called.
     */
    void onAlertClick(int lat, int lng);

    /**
     *
     * Bubble tapped.
     *
     * @param handle
     *            map handle
     */
    void onBubbleClick(String handle);

    /**
     * The user started dragging the map.
     */
    void onDragStart();

    /**
     * pos is the point on the hurricane's track that was tapped.
     */
    void onHurricaneClick(String hurricaneId, int pos);

    /**
     * The map finished loading; commands sent from now on are accepted.
     */
    void onInit();

    void onMarkerClick(String tag);

    /**
     * Called with the storm handle; taps that come too fast are filtered out first.
     */
    void onStormClick(String id);

    /**
     * Called with the unique ID of a tile the map has dropped.
     */
    void onTileCleared(String tile);

    /**
     * The visible tile or frame changed while the viewport moved.
     */
    void onViewPortChange(int tile);

    /**
     * Reports which animation frame is on screen now.
     */
    void setCurrentTile(int tile);

    /**
     * Bounds are listed as east, north, west, south.
     */
    void setMapBounds(int east, int north, int west, int south, int zoomLevel);

    /**
     * Progress is passed through as a string, in whatever form the map sends it.
     */
    void setProgress(String value);

    /**
     * The map asked to show traffic.
     */
    void showTraffic();

    /**
     * The map asked for the zoom controls to be shown.
     */
    void showZoomControls();
}
