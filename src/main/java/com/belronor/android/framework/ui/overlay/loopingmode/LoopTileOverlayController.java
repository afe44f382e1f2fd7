/*
 * Runs animated tile imagery on top of the inherited static tile layout, requesting frames through
 * bindAnimationTiles instead of static binding. Every override that changes the layer, display
 * mode or tile set first pauses the looping handler's frame thread, then runs the base logic. The
 * handler must be a LoopTileUpdateMessageHandller, since getLoopingHandler casts it, so anything
 * passed to the inherited setHandler must be of that type.
 */
package com.belronor.android.framework.ui.overlay.loopingmode;

import android.util.Log;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.ui.overlay.staticmode.StaticTileOverlayController;
import com.belronor.android.framework.ui.settings.MapUISettings;
import com.belronor.android.framework.wxdata.exceptions.WrongRequestParameterException;
import com.belronor.android.framework.wxdata.tiles.TileDescriptor;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;
import com.belronor.android.weather.utils.settings.Tessera;

import java.util.ArrayList;
import java.util.Map;

public class LoopTileOverlayController extends StaticTileOverlayController {

    public LoopTileOverlayController(Map<TileDescriptor, TileOverlayItem> tiles,
            WSIMapView map, LoopTileUpdateMessageHandller handler, MapUISettings settings,
            Tessera.Version tesseraVersion) {
        super(tiles, map, handler, settings, tesseraVersion);
    }

    @Override
    public void requestImageryUpdate() {
        final Layer layer = getLayer();
        if (layer != null) {
            try {
                // The looping handler's generateRequestId also pauses the frame thread, so frames
                // stop advancing before the tiles are bound to a new request. The tile list passed
                // on is a copy of the map's values.
                getDataLayer().bindAnimationTiles(getHandler().generateRequestId(), layer,
                        getMap().getZoomLevel(), new ArrayList<TileOverlayItem>(getTiles().values()),
                        getHandler());
            } catch (WrongRequestParameterException e) {
                Log.e("WSITiledOverlay", ":: requestImageryUpdate", e);
            }
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // The base cleanUp does nothing. The stopped flag set here is never cleared, so this
        // handler cannot loop again after cleanup.
        getLoopingHandler().stopLooping();
    }

    public LoopTileUpdateMessageHandller getLoopingHandler() {
        return (LoopTileUpdateMessageHandller)getHandler();
    }

    public void setLoopingHandler(LoopTileUpdateMessageHandller handler) {
        setHandler(handler);
    }

    @Override
    public void setLayerDisplayMode(LayerDisplayMode newLayerDisplayMode) {
        getLoopingHandler().pauseForFrameDownload();
        super.setLayerDisplayMode(newLayerDisplayMode);
    }

    @Override
    public void setLayer(Layer layer) {
        getLoopingHandler().pauseForFrameDownload();
        super.setLayer(layer);
    }

    @Override
    protected void clearUnusedTiles(ArrayList<TileDescriptor> active) {
        getLoopingHandler().pauseForFrameDownload();
        super.clearUnusedTiles(active);
    }
}
