/*
 * Bridges a JavaScript map page hosted in a WebView and the native app in both directions.
 * Outbound, each MapInterface method builds a javascript: URL and posts loadUrl to the view's
 * thread. Every command method except loadMap first checks the mMapsInited flag and silently drops
 * the command if the page has not yet reported readiness. Inbound, the page calls the inner class
 * through the object registered as "android", and those calls are forwarded to the MapListener. On
 * the way, string coordinates are parsed to int, and storm, hurricane and alert taps are debounced
 * through the shared lastClick timestamp.
 */
package com.weather.Weather.map.ajax;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weather.Weather.map.MapInterface;
import com.weather.Weather.map.MapListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Bridge between WebKit and the map in the browser.
 *
 *
 */
public class WebMapInterfaceImpl implements MapInterface {

    private class JavaScriptInterface {

        @JavascriptInterface
        public void setCurrentTile(int frame){
            // The frame index comes from the page and is passed straight through with no range
            // check.
            listener.setCurrentTile(frame);
        }

        @JavascriptInterface
        public void logEvent(String s){
            // Lets the page write diagnostics to logcat at debug level; setMapBounds also routes
            // its own trace through here.
            Log.d("jordan", s);
        }

        @JavascriptInterface
        public void onInit() {
            // Set before notifying the listener so that commands issued from inside onInit already
            // pass isReady. The flag is never cleared, so it stays true across later loadMap calls
            // on this object.
            mMapsInited = true;
            listener.onInit();
        }

        @JavascriptInterface
        public void onViewPortChange(int tile) {
            listener.onViewPortChange(tile);
        }

        @JavascriptInterface
        public void showZoomControls() {
            listener.showZoomControls();
        }

        @JavascriptInterface
        public void onMarkerClick(String tag) {
            listener.onMarkerClick(tag);
        }

        @JavascriptInterface
        public void onTileCleared(String uniqueId) {
            listener.onTileCleared(uniqueId);
        }

        /**
         *
         * Pass the bubble click handle to the listener.
         *
         * @param handle
         *            map handle
         */
        @JavascriptInterface
        public void onBubbleClick(String handle) {
            listener.onBubbleClick(handle);
        }

        /**
         * Get the tile URL from the listener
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
        @JavascriptInterface
        public String getTileUrl(int x, int y, int z, int s) {
            return listener.getTileUrl(x, y, z, s);
        }

        @JavascriptInterface
        public void onDragStart() {
            listener.onDragStart();
        }

        @JavascriptInterface
        public void setProgress(String progress) {
            listener.setProgress(progress);
        }

        /**
         * Pass the changed map bounds to the listener
         */
        @JavascriptInterface
        public void boundsChanged(String centerLat, String centerLon, String boundingLat, String boundingLon, int zoom) {
            // Coordinates arrive as strings and must be whole-number text. Integer.parseInt("40")
            // gives 40, while "40.5" or null throws NumberFormatException back into the bridge
            // call, and the listener is not called.
            listener.boundsChanged(Integer.parseInt(centerLat), Integer.parseInt(centerLon), Integer.parseInt(boundingLat), Integer.parseInt(boundingLon), zoom);
        }

        /**
         * Call listener to set map bounds
         */
        @JavascriptInterface
        public void setMapBounds(String east, String north, String west, String south, int zoomLevel) {
            // The trace lists the values as east, west, south, north, while the listener call
            // below takes east, north, west, south; only the log order differs.
            logEvent("java setMapBounds: " + east + ", " + west + ", " + south + ", " + north + ", " + zoomLevel);
            // Same whole-number rule as boundsChanged: any edge that fails to parse aborts the
            // call before the listener sees any value.
            listener.setMapBounds(Integer.parseInt(east), Integer.parseInt(north), Integer.parseInt(west), Integer.parseInt(south), zoomLevel);
        }

        /**
         *
         * @param id
         *            Storm ID
         */
        @JavascriptInterface
        public void onStormClick(String id) {

            // This debounce is shared with hurricane and alert taps. A storm tap within one second
            // of any tap of the three kinds is dropped, and the dropped tap still resets the
            // timer.
            if(!shouldShowCallout()){
                return;
            }

            listener.onStormClick(id);
        }

        /**
         *
         * @param id
         *            Hurricane ID
         * @param pos
         *            Hurricane Position on the track
         */
        @JavascriptInterface
        public void onHurricaneClick(String id, int pos) {

            if(!shouldShowCallout()){
                return;
            }

            listener.onHurricaneClick(id, pos);
        }

        /**
         *
         * @param lat
         *            Alert latitude
         * @param lng
         *            Alert longitude
         */
        @JavascriptInterface
        public void onAlertClick(String lat, String lng) {
            // Coordinates are parsed only after the debounce passes. By then the tap has already
            // updated lastClick, so a tap with unparsable text still suppresses taps for the next
            // second.
            if(!shouldShowCallout()){
                return;
            }
            listener.onAlertClick(Integer.parseInt(lat), Integer.parseInt(lng));
        }
	}

    /**
     * Template for placeMarker whose eight %s slots take the arguments in order. The two
     * coordinate slots are left unquoted so they reach the script as numeric literals.
     */
    private static final String PLACE_JS = "javascript:placeMarker(%s, %s, %s, %s, %s, %s, %s, %s)";
    /**
     * Base page for loadMap; the query parameters lat, lon and type are appended to it.
     */
    private static final String MAP_URL = "https://webmaps.example/mobile/android/maps4_1/webmaps.html";

    private final MapListener listener;
    /**
     * Readiness flag behind isReady, set only by the page's onInit callback.
     */
    private boolean mMapsInited = false;
    /**
     * Local zoom counter starting at 9, moved only by zoomIn and zoomOut. Zoom changes the page
     * reports through boundsChanged do not update it.
     */
    private int zoomLevel = 9;
    private final WebView webView;
    /**
     * Time of the last debounced tap in System.nanoTime units, read and rewritten by
     * shouldShowCallout.
     */
    private long lastClick;



    @SuppressLint("SetJavaScriptEnabled")
    public WebMapInterfaceImpl(final WebView v, final MapListener l) {
        webView = v;
        listener = l;
        // Seeding with construction time means a tap within the first second after construction is
        // also dropped.
        lastClick = System.nanoTime();

		// Script must be enabled before the page loads. Otherwise the javascript: URLs sent by the
		// other methods do nothing and the page cannot call back.
		webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the bridge to the page as the global object android, e.g. android.onInit().
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");
        // Page resources go to an application cache capped at 1048576 bytes (1 MiB) under the
        // app's cache directory.
        webView.getSettings().setAppCacheMaxSize(1048576);
        String cachePath = webView.getContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(cachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);

        // A plain WebViewClient keeps page navigation inside this WebView instead of handing URLs
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            // Script alert() messages are logged and then given the default handling.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d("WEBMAP", "java Alert:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

     /**
     * Start map animation.
     */
    public void startAnimation() {
        // Readiness is checked at call time, not when the posted task runs. If the page is not
        // ready, the command is discarded rather than queued, so callers must wait for onInit
        // before sending it.
        if (isReady()) {
            // loadUrl is posted so it runs on the view's thread, which lets these methods be
            // called from the bridge's background thread as well.
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:startAnimation()");
                }
            });
        }
    }

    /**
     * Stop map animation.
     */
    public void stopAnimation() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:stopAnimation()");
                }
            });
        }
    }

    @Override
    public void loadMap(float lat, float lon, String type) {
        // Floats print with Java's default formatting: lat 40.5f, lon -74.0f and type "x" give
        // ?lat=40.5&lon=-74.0&type=x. The type is appended without URL encoding.
        final String url = MAP_URL + "?lat=" + lat + "&lon=" + lon + "&type=" + type;
        Log.d("WebMapInterfaceImpl", "loadMap url: " + url);
        // Not gated by isReady, because the page this loads is what can later call onInit and set
        // the ready flag.
        webView.post(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void initGoogleLayer(final String name) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:initGoogleLayers(" + JSONObject.quote(name) + ")");
                }
            });
        }
    }

    @Override
    public void clearLayers() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:clearLayers()");
                }
            });
        }
    }

    @Override
    public void initTwcLayer(final int numFrames) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    // The frame count is concatenated as a plain integer, so no quoting is needed.
                    webView.loadUrl("javascript:initLayers(" + numFrames + ")");
                }
            });
        }
    }

     @Override
    public void initTwcLayerWithSelectedFrame(final int numFrames, final int frame) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:initLayersWithSelectedFrame(" + numFrames + ", " + frame + ")");
                }
            });
        }
    }

     @Override
    public void setMapType(final String name) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:setMapType(" + JSONObject.quote(name) + ")");
                }
            });
        }
    }

     @Override
    public void setCenter(final float lat, final float lon) {
        if (isReady()) {
            Log.d("WebMapInterfaceImpl", "setCenter: " + lat + ", " + lon);
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:centerAt(" + lat + "," + lon + ")");
                }
            });
        }
    }

     @Override
    public void zoomIn() {
         // The counter changes before the readiness check and has no upper or lower limit.
         // Starting from 9, two zoomIn calls before onInit leave getZoomLevel at 11 while the page
         // zoom is unchanged.
         zoomLevel++;
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:zoomIn()");
                }
            });
        }
    }

     @Override
    public void zoomOut() {
         // Mirrors zoomIn: the counter is decremented whether or not the page is ready.
         zoomLevel--;
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:zoomOut()");
                }
            });
        }
    }

    @Override
    public void remove(final String handle) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    // JSONObject.quote makes the handle a valid JS string literal.
                    webView.loadUrl("javascript:removeMarker(" + JSONObject.quote(handle) + ")");
                }
            });
        }
    }

    @Override
    public void removeAllMarkers() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:removeAllMarkers()");
                }
            });
        }
    }

    @Override
    public boolean isReady() {
        return mMapsInited;
    }

    @Override
    public void placeMarker(final String handle, final String quadKey, final String name, final String lat,
            final String lon, final String sev, final String temp, final String imageUrl) {
        if (isReady()) {
            // Text arguments go through JSONObject.quote so that quotes or backslashes in names
            // and URLs cannot break the call. lat and lon are inserted raw and must already be
            // numeric text; lat "40.5" becomes the literal 40.5 in the script.
            final String js = String.format(PLACE_JS, JSONObject.quote(handle), JSONObject.quote(quadKey),
                    JSONObject.quote(name), lat, lon, JSONObject.quote(sev), JSONObject.quote(temp),
                    JSONObject.quote(imageUrl));
            Log.d("WEBMAP", "java placeMarker: " + js);
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl(js);
                }
            });
        }
    }



    /**
     * Show a map bubble
     *
     * @param handle map handle to center on
     */
    @Override
    public void showBubble(final String handle) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:showBubble(" + JSONObject.quote(handle) + ")");
                }
            });
        }
    }

    @Override
    public void centerAndShowBubble(final String handle) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:centerAndShowBubble(" + JSONObject.quote(handle) + ")");
                }
            });
        }
    }

    @Override
    public void clearAlert(final String id) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:clearAlert(" + JSONObject.quote(id) + ")");
                }
            });
        }
    }

    @Override
    public void clearAlerts() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:clearAlerts()");
                }
            });
        }
    }

    @Override
    public void drawAlert(final JSONArray jsonA) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    // The array is serialised and then quoted, so addAlert receives one JSON
                    // string rather than an array object, and a null array arrives as the string
                    // "null". drawStorm and drawHurricane follow the same pattern.
                    webView.loadUrl("javascript:addAlert(" + JSONObject.quote(String.valueOf(jsonA)) + ")");
                }
            });
        }
    }

    @Override
    public void clearStorms() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:clearStorms()");
                }
            });
        }
    }

    @Override
    public void drawStorm(final JSONArray jsonA) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:addStorm(" + JSONObject.quote(String.valueOf(jsonA)) + ")");
                }
            });
        }
    }

     @Override
    public void clearStorm(final String stormId) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:clearStorm(" + JSONObject.quote(stormId) + ")");
                }
            });
        }
    }

    @Override
	public void clearHurricane(final String id) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:clearHurricane(" + JSONObject.quote(id) + ")");
                }
            });
        }
    }

    @Override
	public void clearHurricanes() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:clearHurricanes()");
                }
            });
        }
    }

    @Override
    public void drawHurricane(final JSONArray jsonA) {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:addHurricane(" + JSONObject.quote(String.valueOf(jsonA)) + ")");
                }
            });
        }
	}

    @Override
    public void showTraffic() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:showTraffic()");
                }
            });
        }
    }

    @Override
    public void hideTraffic() {
        if (isReady()) {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:hideTraffic()");
                }
            });
        }
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Debounce taps: true only if more than a second passed since the previous one.
     */
    private boolean shouldShowCallout(){
        long c = System.nanoTime();
        // Integer division truncates to whole milliseconds, so 1,000,999,999 ns becomes 1000 ms.
        long elapsedMillis = (c - lastClick) / 1000000;
        // The timestamp is updated on every tap, accepted or not. After a long pause, taps at 0,
        // 0.6 and 1.3 s accept only the first, because each later gap (600 and 700 ms) is measured
        // from the previous tap.
        lastClick = c;
        // The comparison is strictly greater, so a gap of exactly 1000 ms is still rejected.
        return elapsedMillis > 1000;


    }

}
