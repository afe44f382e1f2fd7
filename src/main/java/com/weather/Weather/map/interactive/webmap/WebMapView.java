/*
 * A WebView that hosts a JavaScript map, listens to it and reports its viewport to the rest of the
 * app. Construction creates the map bridge with this view as listener and a GeoDataManager sharing
 * that bridge, then loads a road map at the current saved location. Later map callbacks (ready,
 * bounds, tiles, clicks) come here and go on to the hosting InteractiveWebMapActivity or the
 * GeoDataManager. Frame and tile indexes are derived from numFrames and activeTileMapSize, which
 * initTwcLayer sets. A synchronized destroying flag makes most entry points return early once
 * teardown starts.
 */
package com.weather.Weather.map.interactive.webmap;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ZoomControls;

import com.solveren.Weather.R;
import com.weather.Weather.map.MapInterface;
import com.weather.Weather.map.MapListener;
import com.weather.Weather.map.ajax.WebMapInterfaceImpl;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;
import com.belronor.android.framework.ui.map.GeoPointInterface;
import com.belronor.android.framework.ui.map.MapViewInterface;
import com.belronor.android.framework.ui.map.TwcGeoPoint;

import java.util.HashMap;

public class WebMapView extends WebView implements MapListener, MapViewInterface {

    private GeoDataManager geoDataManager;

    private Zoom zoom;

    private MapInterface map;

    /**
     * Cache from tile id to tile URL. While it is null, every tile request goes straight to the
     * activity.
     */
    private HashMap<String, String> animationMap;

    /**
     * Cache from tile index to tile time. While it is null, every lookup goes straight to the
     * activity.
     */
    private HashMap<Integer, Long> timestampMap;

    /**
     * Spans are set only in boundsChanged, in the same integer units as the bounds it receives.
     */
    private int latitudeSpan;
    private int longitudeSpan;
    private TwcGeoPoint mapCenterGeneric;

    private int numFrames;
    private int activeTileMapSize;

    private long lastStormClick = 0;

    private boolean animating = false;

    private int zoomLevel;

    private boolean destroying = false;

    public WebMapView(Context context) {
        super(context);
        initializeWebMap(context);
    }

    public WebMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeWebMap(context);
    }

    public WebMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeWebMap(context);
    }

    private void initializeWebMap(Context context) {
        // The bridge must exist before GeoDataManager is built, because the manager receives it.
        map = new WebMapInterfaceImpl((WebView) findViewById(R.id.mapview), this);
        geoDataManager = new GeoDataManager(context, this, map);
        TwcLocation loc = SavedLocations.get().createSnapshot().getCurrentLocation();
        map.loadMap((float) loc.getLat(), (float) loc.getLng(), "roadmap");
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Once teardown has started, touches are not consumed and never reach the WebView.
        if(isDestroying()) {
            return false;
        }
        if(ev.getActionIndex() == MotionEvent.ACTION_MOVE ||
                animating)
        {
            // The host context must be an InteractiveWebMapActivity or this cast fails; the same
            // holds for every such cast below.
            InteractiveWebMapActivity context = (InteractiveWebMapActivity) getContext();
            context.turnOffAnimation();
        }
        return super.onTouchEvent(ev);
    }

    public GeoDataManager getGeoDataManager() {
        return geoDataManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weather.Weather.map.MapListener#setCurrentTile(int)
     */
    @Override
    public void setCurrentTile(int frame) {
        if(isDestroying()) {
            return;
        }

        Log.d("jdoe", "setCurrentTile: " + this.numFrames + ", " + this.activeTileMapSize + ", " + frame);

        InteractiveWebMapActivity context = (InteractiveWebMapActivity) getContext();

        Long timestamp = null;
        // Frames address the newest numFrames slots: with activeTileMapSize 10 and numFrames 4,
        // frame 0 maps to index 6 and frame 3 to index 9.
        int index = activeTileMapSize - numFrames + frame;

        if(timestampMap == null) {
            timestamp = context.getTileTime(index);
        } else {
            // A cached time is used when present. A miss asks the activity and stores the answer,
            // so the next call for the same index skips the activity.
            timestamp = timestampMap.get(index);
            if(timestamp == null) {
                Log.d("jdoe", "timestamp is null for " + index + " found " + timestamp);
                timestamp = context.getTileTime(index);
                timestampMap.put(index, timestamp);
            }
        }

        context.updateTimestamp(index, timestamp);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weather.Weather.map.MapListener#onInit()
     */
    @Override
    public void onInit() {
        if(!isDestroying()) {
            final WebView wvMap = (WebView) findViewById(R.id.mapview);
            final String call =
            "javascript:setFontSizeImageScale('" + getContext().getResources().getDimension(R.dimen.ajax_maps_font_size) + "', '" + getContext().getResources().getInteger(R.integer.ajax_maps_image_scale) + "')";

            // Posting runs the JavaScript call on the view's message queue rather than inside this
            // callback.
            wvMap.post(new Runnable() {
                @Override
                public void run() {
                    wvMap.loadUrl(call);
                }
            });

            TwcLocation loc = SavedLocations.get().createSnapshot().getCurrentLocation();
            // When the map reports it is ready, it is recentered on the current saved location and
            // a single-frame layer is started.
            map.setCenter((float) loc.getLat(), (float) loc.getLng());

            onDisplayOptionChange();
        }
    }

    private void onDisplayOptionChange() {
        if(!isDestroying()) {
            map.initTwcLayer(1);
        }
    }

    @Override
    public void onViewPortChange(int i) {}
    
    @Override
    public void showZoomControls()
    {
        // zoom is created only by initializeZoomControls, which must run before this.
        zoom.show();
    }

    @Override
    public void onMarkerClick(String tag) {

    }


    @Override
    public void onTileCleared(String tileId) {
    }

    @Override
    public void onBubbleClick(String id) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weather.Weather.map.MapListener#getTileUrl(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer)
     */
    @Override
    public String getTileUrl(int x, int y, int z, int t) {
        String location = null;

        if(isDestroying()) {
            return null;
        }

        InteractiveWebMapActivity context = (InteractiveWebMapActivity) getContext();

        // Bitwise magic going on here.
        x = x ^ (x >> z << z);
        // Mirrors the row at this zoom: at z = 2, row 0 becomes 3 and row 3 becomes 0.
        int reversedY = (1 << z) - y - 1;

        // The id joins column, row, zoom and tile index, so each tile of each frame gets its own
        // cache entry.
        String tileId = x + "_" + reversedY + "_" + z + "_" + (activeTileMapSize - numFrames + t);
        if(animationMap == null) {
            location = context.getTileUrl(x, reversedY, z, (activeTileMapSize - numFrames + t));
        } else {
            String url = animationMap.get(tileId);
            if(url == null) {
                url = context.getTileUrl(x, reversedY, z, (activeTileMapSize - numFrames + t));
                animationMap.put(tileId, url);
            }
            location = url;

            int index = activeTileMapSize - numFrames + t;
            // This also primes the timestamp cache for the frame, so timestampMap must be non-null
            // whenever animationMap is.
            Long timestamp = timestampMap.get(index);
            if(timestamp == null) {
                Log.d("jdoe", "getTileUrl timestamp is null for " + index + " found " + timestamp);
                timestamp = context.getTileTime(index);
                timestampMap.put(index, timestamp);
            }
        }
        Log.d("WebMapView", "getTileUrl: " + x + ", " + y + ", " + z + ", " + t + ", " + location);
        return location;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weather.Weather.map.MapListener#setProgress(java.lang.String)
     */
    @Override
    public void setProgress(String tileId) {}

    @Override
    public void boundsChanged(int east, int north, int west, int south, int zoomLevel) {
        if(isDestroying()) {
            return;
        }
        
        // latitudeSpan is simply north minus south.
        latitudeSpan = north - south;
        int mapCenterGenericLongitude;
        
        // West greater than east means the view crosses the wrap point. The span then adds west's
        // distance up to 180000000 and east's distance up from -180000000: west 175000000 and east
        // -170000000 give 5000000 + 10000000 = 15000000.
        if(west > east) {
            int halfSpan = (180000000 - west) + (east + 180000000);
            longitudeSpan = halfSpan;
            // In that example 5000000 < 10000000, so the center is east - 7500000 = -177500000, on
            // the longer side of the wrap. A tie takes the west branch.
            if ((180000000 -  west) < (east + 180000000)) {
                mapCenterGenericLongitude = east - (halfSpan/2);
            } else {
                mapCenterGenericLongitude = west + (halfSpan/2);
            }
        } else {
            longitudeSpan = east - west;
            mapCenterGenericLongitude = west + longitudeSpan/2;
        }
        
        int latpospan = latitudeSpan/2;
        // The center latitude is south plus half the span, using integer division.
        mapCenterGeneric = new TwcGeoPoint(south+latpospan , mapCenterGenericLongitude);
        InteractiveWebMapActivity context = (InteractiveWebMapActivity) getContext();
        // Any pan or zoom stops the animation before the new bounds reach GeoDataManager.
        context.turnOffAnimation();
        this.zoomLevel = zoomLevel;
        
        geoDataManager.boundsChanged(east, north, west, south, zoomLevel);
    }
    
    @Override
    public void setMapBounds(int east, int north, int west, int south, int zoom) {
    }
    
    @Override
    public int getLatitudeSpan()
    {
        return latitudeSpan;
    }

    
    @Override
    public int getLongitudeSpan()
    {
        return longitudeSpan;
    }
    
    @Override
    public GeoPointInterface getMapCenterGeneric()
    {
        return mapCenterGeneric;
    }
    
    public void setMapType(String type) {
        if(!isDestroying()) {
            map.setMapType(type);
        }
    }

    public void setCenter(float lat, float lon) {
        if(!isDestroying()) {
            map.setCenter(lat, lon);
        }
    }

    public void clearLayers() {
        if(!isDestroying()) {
            map.clearLayers();
        }
    }

    public void initTwcLayer(int numFrames, int activeTileMapSize) {
        if(!isDestroying()) {
            this.numFrames = numFrames;
            // With one frame the size is forced to 1, so the index formula 1 - 1 + frame reduces
            // to the frame itself.
            if(numFrames == 1)
            {
                this.activeTileMapSize = 1;
            }
            else{
                this.activeTileMapSize = activeTileMapSize;
            }
            Log.d("WebMapView", "initTwcLayer: " + numFrames + ", " + activeTileMapSize);
            map.initTwcLayer(numFrames);
        }
    }

    public void initTwcLayerWithSelectedFrame(int numFrames, int activeTileMapSize, int selectedFrame) {
        if(!isDestroying()) {
            this.numFrames = numFrames;
            if(numFrames == 1)
            {
                this.activeTileMapSize = 1;
            }
            else{
                this.activeTileMapSize = activeTileMapSize;
            }
            Log.d("WebMapView", "initTwcLayer: " + numFrames + ", " + activeTileMapSize);
            // Keeps the same bookkeeping as initTwcLayer, but the map starts on selectedFrame.
            map.initTwcLayerWithSelectedFrame(numFrames, selectedFrame);
        }
    }

    /**
     * Synchronized, so a flag set on one thread is seen by callbacks reading it on another.
     */
    public synchronized void setDestroying(boolean destroying) {
        this.destroying = destroying;
    }

    public synchronized boolean isDestroying() {
        return destroying;
    }

    public void startAnimation() {
        map.startAnimation();
        animating = true;
    }

    public void stopAnimation() {
        // startAnimation sets animating without any check, while this only calls the map while
        // animating is true, so repeated stops reach the map once.
        if(animating) {
            animating = false;
            map.stopAnimation();
        }
    }

    public void initializeZoomControls(ZoomControls zoomControls) {
        zoom = new Zoom(map, zoomControls);
        zoom.show();
    }

    @Override
    public void onStormClick(String stormId) {
       GeoCalloutHolder holder = geoDataManager.getStormCellCalloutHolder(stormId);
       // A null holder, meaning no callout data for the click, shows nothing; the hurricane and
       // alert handlers follow the same rule.
       if(holder != null) {
           InteractiveWebMapActivity context = (InteractiveWebMapActivity)getContext();
           context.showGeoCallout(holder);
       }
    }

    @Override
    public void onHurricaneClick(String itemId, int index ) {
        GeoCalloutHolder holder = geoDataManager.getHurricaneCalloutHolder(itemId, index);
        if(holder != null) {
            InteractiveWebMapActivity context = (InteractiveWebMapActivity)getContext();
            context.showGeoCallout(holder);
        }
    }

    @Override
    public void onAlertClick(int lat, int lng)
    {
        GeoCalloutHolder holder = geoDataManager.getAlertCalloutHolder(lat, lng);
        if(holder != null) {
            InteractiveWebMapActivity context = (InteractiveWebMapActivity)getContext();
            context.showGeoCallout(holder);
        }
    }

    @Override
    public void showTraffic() {
        map.showTraffic();
    }

    @Override
    public void hideTraffic() {
        map.hideTraffic();
    }

    @Override
    public void onDragStart() {
        // Dragging turns off animation too, as touches and bounds changes do.
        InteractiveWebMapActivity context = (InteractiveWebMapActivity) getContext();
        context.turnOffAnimation();
    }
}
