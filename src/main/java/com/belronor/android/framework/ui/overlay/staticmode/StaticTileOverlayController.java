/*
 * Lays out a grid of 256-pixel weather tiles over the map view and keeps it in step with map
 * movement, layer, display mode and transparency. recalculateTiles finds the top-left map point
 * below 80 degrees latitude and derives the first tile from it. It places the rest of the grid
 * relative to that tile, then moves or drops tiles outside the grid. When a tile was added, it
 * asks the tile provider for imagery through the handler. Insertions into and removals from the
 * tiles map are made while holding the map as a lock.
 */
package com.belronor.android.framework.ui.overlay.staticmode;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.OverlayDimension;
import com.belronor.android.framework.ui.overlay.TileOverlayController;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.ui.settings.MapUISettings;
import com.belronor.android.framework.ui.utils.MercatorConverter;
import com.belronor.android.framework.ui.utils.MutablePair;
import com.belronor.android.framework.wxdata.controller.WeatherTileProvider;
import com.belronor.android.framework.wxdata.exceptions.WrongRequestParameterException;
import com.belronor.android.framework.wxdata.tiles.TileDescriptor;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;
import com.belronor.android.weather.utils.settings.Tessera;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class StaticTileOverlayController implements TileOverlayController {

    /**
     * Extra column and row added to the count of tiles that the view's size needs.
     */
    public static final int INVISIBLE_TILES_NUMBER = 1;
    /**
     * Tile edge in pixels, used both for the grid counts and for every tile's bounds.
     */
    public static final int EDGE_SIZE = 256;
    private static final String TAG = StaticTileOverlayController.class.getSimpleName();

    /**
     * Top-left map point below 80 degrees from the last check. A new value, or an empty tiles map,
     * leads to a new first tile.
     */
    private GeoPoint firstTileGeoPoint;
    /**
     * Descriptor at grid cell (0, 0) of the last layout. Null forces a full relayout.
     */
    private TileDescriptor firstTileDescriptor;
    /**
     * Scratch list of the tiles in the grid, filled and then cleared within one recalculateTiles
     * call.
     */
    private ArrayList<TileDescriptor> activeTileDescriptors;

    private Map<TileDescriptor, TileOverlayItem> tiles;
    private WSIMapView map;
    private WeatherTileProvider dataLayer;
    private StaticTileUpdateMessageHandler handler;
    private MapUISettings settings;


    private Layer layer;
    private LayerDisplayMode layerDisplayMode;
    private OverlayDimension dim;
    protected Tessera.Version tesseraVersion;

    public StaticTileOverlayController(Map<TileDescriptor, TileOverlayItem> tiles,
            WSIMapView map,
            StaticTileUpdateMessageHandler handler,
            MapUISettings settings,
            Tessera.Version tesseraVersion) {
        this.tiles = tiles;
        this.map = map;
        this.handler = handler;
        this.settings = settings;
        this.tesseraVersion = tesseraVersion;
    }

    @Override
    public void recalculateTiles() {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "recalculateTiles");
        }
        // Nothing is laid out without a layer, and createOrReuseTile reads its transparency.
        if (layer == null) {
            return;
        }
        recalculateTileGridDimensionsIfNecessary();

        TileOverlayItem firstTileItem = calculateFirstTile();
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "recalculateTiles: firstTileItem = " + firstTileItem);
        }
        // Null when the top-left point is unchanged, or when no sampled point on the view's left
        // edge lies below 80 degrees.
        if (firstTileItem == null) {
            return;
        }

        // The grid is rebuilt only when the first tile is a different tile from last time.
        if (!firstTileItem.getTileDescriptor().equals(firstTileDescriptor)) {
            boolean tileAdded = false;
            final GeoPoint fistTileGeoPoint = firstTileItem.getPoint();
            firstTileDescriptor = firstTileItem.getTileDescriptor();
            // Added first so the grid loop skips it and clearUnusedTiles keeps it.
            activeTileDescriptors.add(firstTileDescriptor);

            int firstX = firstTileDescriptor.getX();
            for (int i = 0; i < dim.getX(); i++) {
                int x = boundTileX(firstX + i);
                // Cell (0, 0) is skipped because calculateFirstTile already placed the first tile
                // there.
                for (int j = i > 0 ? 0 : 1; j < dim.getY(); j++) {
                    // Tile y falls by one for each row down the screen, and negative rows are left
                    // out. Example: a first tile with y 2 and 5 rows yields only y 2, 1 and 0.
                    int yIndex = firstTileDescriptor.getY() - j;
                    if (yIndex >= 0) {
                        TileDescriptor tileDescriptor =
                                new TileDescriptor(x, yIndex,
                                        firstTileDescriptor.getZoomLevel());
                        if (!activeTileDescriptors.contains(tileDescriptor)) {
                            activeTileDescriptors.add(tileDescriptor);
                            // Column i and row j sit at pixel offset (i * 256, j * 256) from the
                            // first tile's geo point.
                            final boolean isNewTileCreated = createOrReuseTile(tileDescriptor,
                                    i * EDGE_SIZE,
                                    j * EDGE_SIZE,
                                    fistTileGeoPoint);
                            if (!tileAdded && isNewTileCreated) {
                                tileAdded = isNewTileCreated;
                            }
                        }

                    }
                }
            }
            // Moves same-zoom tiles outside the grid relative to the new first tile. They remain
            // in the map only when no tile was added.
            recalculateCachedTiles(
                    activeTileDescriptors,
                    fistTileGeoPoint,
                    firstTileDescriptor.getZoomLevel());

            // Imagery is requested only when the grid gained a tile. A shift onto existing tiles
            // keeps their imagery.
            if (tileAdded) {
                clearUnusedTiles(activeTileDescriptors);
                requestImageryUpdate();
            }
            activeTileDescriptors.clear();
        }
    }

    private TileOverlayItem calculateFirstTile() {
        TileOverlayItem firstTileItem = null;
        // Also stores the new top-left point as a side effect; an unchanged point yields null.
        if (!isFirstTileGeoPointUnchanged()) {
            final MutablePair<TileDescriptor, GeoPoint> firstTilePair = MercatorConverter
                    .calculateCoordinates(firstTileGeoPoint,
                            EDGE_SIZE,
                            map.getZoomLevel(),
                            map.getProjection());
            // The first tile goes at pixel offset (0, 0), with the geo point the converter returns
            // alongside its descriptor.
            createOrReuseTile(firstTilePair.first, 0, 0, firstTilePair.second);
            firstTileItem = tiles.get(firstTilePair.first);
        }
        return firstTileItem;
    }

    /**
     * @return true if a new tile was created, false if an existing one was reused
     */
    private boolean createOrReuseTile(final TileDescriptor tileDescriptor, int left, int top,
            final GeoPoint geoPoint) {
        boolean tileAdded = true;
        Map<TileDescriptor, TileOverlayItem> tiles = getTiles();
        TileOverlayItem tileItem = tiles.get(tileDescriptor);
        if (tileItem == null) {
            tileItem = new TileOverlayItem(geoPoint, tileDescriptor, layer.getTransparency());
            synchronized (tiles) {
                tiles.put(tileDescriptor, tileItem);
            }
        } else {
            tileAdded = false;
            tileItem.setGeoPoint(geoPoint);
        }
        // Bounds are reset for reused tiles too, because their grid cell may have changed.
        tileItem.setBounds(
                left, top,
                left + EDGE_SIZE,
                top + EDGE_SIZE);
        return tileAdded;
    }

    private void recalculateTileGridDimensionsIfNecessary() {
        // re-calculate number of tiles
        if (dim == null) {
            final int x = (int)Math.ceil(map.getWidth() / (double)EDGE_SIZE) + INVISIBLE_TILES_NUMBER;
            final int y = (int)Math.ceil(map.getHeight() / (double)EDGE_SIZE) + INVISIBLE_TILES_NUMBER;
            dim = new OverlayDimension(x, y);
            activeTileDescriptors = new ArrayList<TileDescriptor>(dim.getCapacity());
            // Clearing both makes the next recalculateTiles build a new first tile and grid.
            firstTileDescriptor = null;
            firstTileGeoPoint = null;
        }
    }

    private void recalculateCachedTiles(final ArrayList<TileDescriptor> activeTileDescriptors,
            GeoPoint fistGeoPoint, int zoomLevel) {
        if (activeTileDescriptors != null) {
            Map<TileDescriptor, TileOverlayItem> tiles = getTiles();
            for (TileDescriptor key : tiles.keySet()) {
                if (!activeTileDescriptors.contains(key)
                    && key.getZoomLevel() == zoomLevel) {
                    TileOverlayItem tile = tiles.get(key);
                    tile.setGeoPoint(fistGeoPoint);
                    // Offsets are measured from the first tile. Example: with first tile (10, 20)
                    // and key (12, 18), left is 512 and top is 512.
                    final int left = (key.getX() - firstTileDescriptor.getX()) * EDGE_SIZE;
                    final int top = (firstTileDescriptor.getY() - key.getY()) * EDGE_SIZE;
                    tile.setBounds(
                            left,
                            top,
                            left + EDGE_SIZE,
                            top + EDGE_SIZE);
                }
            }

        }

    }

    protected void clearUnusedTiles(ArrayList<TileDescriptor> active) {
        final Map<TileDescriptor, TileOverlayItem> tiles = getTiles();
        synchronized (tiles) {
            HashSet<TileDescriptor> unusedTiles;
            // A null or empty list removes every tile. It also clears firstTileDescriptor, so the
            // next recalculateTiles rebuilds the grid even at the same place.
            if ((active == null) || active.isEmpty()) {
                unusedTiles = new HashSet<TileDescriptor>(tiles.keySet());
                firstTileDescriptor = null;
            } else {
                // Keys are collected into a separate set and removed in a second loop, so the key
                // set is not changed while it is being iterated.
                unusedTiles = new HashSet<TileDescriptor>(dim.getY());
                for (TileDescriptor p : tiles.keySet()) {
                    if (!active.contains(p)) {
                        unusedTiles.add(p);
                    }
                }
            }
            for (TileDescriptor p : unusedTiles) {
                TileOverlayItem tile = tiles.get(p);
                if (tile != null) {
                    tile.clearImagery(true);
                }
                tiles.remove(p);
            }
        }
    }

    @Override
    public void requestImageryUpdate() {
        final Layer layer = getLayer();
        if (layer != null) {
            try {
                // Sends a copy of the current tiles with a fresh request id. A
                // WrongRequestParameterException is logged and the update is dropped.
                getDataLayer().bindStaticTiles(getHandler().generateRequestId(), layer,
                        getMap().getZoomLevel(), new ArrayList<TileOverlayItem>(tiles.values()),
                        getHandler());
            } catch (WrongRequestParameterException e) {
                Log.e("StaticTileOverlayController", ":: requestImageryUpdate", e);
            }
        }
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Finds the top-left map point below the latitude limit and stores it as the
     * first tile point if it differs from the previous one or no tiles exist.
     */
    protected boolean isFirstTileGeoPointUnchanged() {
        int i = 0;
        boolean isFirstTileGeoPointUnchanged = true;
        do {
            // Scans down the view's left edge in 10-pixel steps until a point lies below 80
            // degrees, which is 80000000 in GeoPoint's microdegree units. Example: if 80 degrees
            // falls at y 37, the scan checks y 0, 10, 20 and 30, then stores the point at y 40.
            GeoPoint origin = map.getProjection().fromPixels(0, i);
            if (origin.getLatitudeE6() < 80000000) {
                if (firstTileGeoPoint == null
                    || !(firstTileGeoPoint.equals(origin))
                    || tiles.isEmpty()) {
                    firstTileGeoPoint = origin;
                    isFirstTileGeoPointUnchanged = false;
                }
                break;
            }
            i += 10;
        } while (i <= map.getHeight());
        // Returns true, and leaves the stored point alone, when no sampled point within the view's
        // height is below 80 degrees.
        return isFirstTileGeoPointUnchanged;
    }

    protected void clearTilesImagery() {
        final Map<TileDescriptor, TileOverlayItem> tiles = getTiles();
        synchronized (tiles) {
            for (TileOverlayItem tile : getTiles().values()) {
                tile.clearImagery(false);
            }
        }
    }

    /**
     * @return new tile x
     */
    private int boundTileX(int tilesX) {
        // 2 to the power of the zoom level is the number of tiles across the world in x. Example:
        // at zoom 3 there are 8 tiles, so x 9 becomes 1 and x -1 becomes 7.
        int maxTiles = (int)Math.pow(2, getMap().getZoomLevel());
        return tilesX < 0 ? maxTiles - 1 : tilesX >= maxTiles ? tilesX % maxTiles
                : tilesX;
    }

    /**
     * Sets new transparency for all tiles using it's current layer.
     */
    private void updateTransparencyOnTiles() {
        final Map<TileDescriptor, TileOverlayItem> tiles = getTiles();
        synchronized (tiles) {
            for (TileOverlayItem tile : tiles.values()) {
                // Reads the current layer for every tile, so a layer must be set whenever tiles
                // exist.
                tile.setTransparency(getLayer().getTransparency());
            }
        }
    }

    /**
     * @return the handler
     */
    @Override
    public StaticTileUpdateMessageHandler getHandler() {
        return handler;
    }

    /**
     * @param handler the handler to set
     */
    @Override
    public void setHandler(StaticTileUpdateMessageHandler handler) {
        this.handler = handler;
    }

    /**
     * @return the tiles
     */
    @Override
    public Map<TileDescriptor, TileOverlayItem> getTiles() {
        return tiles;
    }

    /**
     * @param tiles the tiles to set
     */
    @Override
    public void setTiles(Map<TileDescriptor, TileOverlayItem> tiles) {
        this.tiles = tiles;
    }

    /**
     * @return the map
     */
    @Override
    public WSIMapView getMap() {
        return map;
    }

    /**
     * @param map the map to set
     */
    @Override
    public void setMap(WSIMapView map) {
        this.map = map;
    }

    /**
     * @return the dataLayer
     */
    @Override
    public WeatherTileProvider getDataLayer() {
        return dataLayer;
    }

    /**
     * @param dataLayer the dataLayer to set
     */
    @Override
    public void setDataLayer(WeatherTileProvider dataLayer) {
        this.dataLayer = dataLayer;
    }

    /**
     * @return the layer
     */
    @Override
    public Layer getLayer() {
        return layer;
    }

    @Override
    public void setLayer(Layer newLayer) {
        if (newLayer != null) {
            // An equal layer changes nothing. A new one clears and re-requests imagery for
            // existing tiles, and the view is invalidated in either case.
            if (!newLayer.equals(layer)) {
                layer = newLayer;
                if (!getTiles().isEmpty()) {
                    clearTilesImagery();
                    updateTransparencyOnTiles();
                    requestImageryUpdate();
                }
                sendInvalidate();
            }
        } else if (layer != null || !getTiles().isEmpty()) {
            layer = null;
            dataLayer.stop(false, false);
            clearAllTiles();
            sendInvalidate();
        }
    }

    @Override
    public void setLayerDisplayMode(LayerDisplayMode newLayerDisplayMode) {
        // A null or unchanged mode is ignored. The mode reaches the tile provider even with no
        // layer set, but imagery is refreshed only when a layer exists.
        if (newLayerDisplayMode != null && newLayerDisplayMode != layerDisplayMode) {
            layerDisplayMode = newLayerDisplayMode;
            dataLayer.setLayerDisplayMode(layerDisplayMode);
            if (layer != null) {
                if (!getTiles().isEmpty()) {
                    clearTilesImagery();
                    updateTransparencyOnTiles();
                    requestImageryUpdate();
                }
                sendInvalidate();
            }
        }
    }

    @Override
    public LayerDisplayMode getLayerDisplayMode() {
        return layerDisplayMode;
    }

    @Override
    public void updateLayerFromSettings() {
        setLayer(getSettings().getCurrentLayer());
    }

    @Override
    public void updateLayerDisplayModeFromSettings() {
        setLayerDisplayMode(getSettings().getCurrentLayerDisplayMode());
    }

    @Override
    public void resetDimensions() {
        // The next recalculateTiles then recomputes the grid size from the view and rebuilds the
        // grid.
        dim = null;
    }

    @Override
    public void clearAllTiles() {
        clearUnusedTiles(null);
        sendInvalidate();
    }

    @Override
    public void onDestroy() {
        handler.onDestroy();
        // After this, methods that use the map or the tile provider must not be called.
        map = null;
        dataLayer = null;
    }

    private void sendInvalidate() {
        // The handler receives this empty message with code 5 after layer, mode, transparency and
        // tile-set changes.
        handler.sendEmptyMessage(5);
    }

    public MapUISettings getSettings() {
        return settings;
    }

    public void setSettings(MapUISettings settings) {
        this.settings = settings;
    }

    @Override
    public void onLayerTransparencyChanged() {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "onLayerTransparencyChanged: will change tiles transparency");
        }
        // Same refresh as a layer change: imagery is cleared and requested again with the new
        // transparency, then the view is invalidated.
        if (!getTiles().isEmpty()) {
            clearTilesImagery();
            updateTransparencyOnTiles();
            requestImageryUpdate();
        }
        sendInvalidate();
    }


}
