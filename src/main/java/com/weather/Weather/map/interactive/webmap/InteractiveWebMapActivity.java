package com.weather.Weather.map.interactive.webmap;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;
import com.belronor.android.weather.utils.settings.WSIMapAPI;
import com.solveren.Weather.R;
import com.weather.Weather.map.MapActivityInterface;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.view.TutorialViewHelper;
import com.weather.dal.TwcDataServer;

import java.util.Date;
import java.util.Locale;

/**
 * The web map: the page centred on the current place with the weather layer's tiles, the alerts,
 * storm cells and hurricanes from the data server, and a callout for the one tapped. The page
 * shows the layer's latest frame. WebMapView calls in here from the page's thread, so what
 * changes views runs on the UI thread.
 */
public class InteractiveWebMapActivity extends SherlockFragmentActivity implements MapActivityInterface {

    /** Layer, frame time (ms), zoom, tile x, tile y counted from the bottom. */
    private static final String TILE_URL = "http://tiles.weather.example/radar/%d/%d/%d/%d.png";
    /**
     * Frames are 15 × 60 × 1000 = 900000 ms apart.
     */
    private static final long FRAME_MILLIS = 15 * 60 * 1000L;

    private final MapSettingsAccessor settingsAccessor = new MapSettingsAccessor();
    private WSIMapAPI mapAPI;
    private WebMapView webMapView;
    private TextView timestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_map);
        webMapView = (WebMapView) findViewById(R.id.mapview);
        timestamp = (TextView) findViewById(R.id.map_timestamp);
        webMapView.initializeZoomControls((ZoomControls) findViewById(R.id.map_zoom));
        // The URL ends in "&type=", with the kind of geo data appended after it.
        mapAPI = new WSIMapAPI(TwcDataServer.getServerUrl() + "/wxdata/geodata/get.js?key=" + TwcDataServer.getDs2Key() + "&type=");
        mapAPI.requestGeoData(webMapView.getGeoDataManager());
        TutorialViewHelper.displayTutorialOnFirstUse(this, (RelativeLayout) findViewById(R.id.web_map_layout), TwcPrefs.Keys.TUTORIAL_INTERACTIVE_MAP);
    }

    @Override
    protected void onDestroy() {
        webMapView.setDestroying(true);
        super.onDestroy();
    }

    @Override
    public WSIMapAPI getMapAPI() {
        return mapAPI;
    }

    public MapSettingsAccessor getSettingsAccessor() {
        return settingsAccessor;
    }

    /** The time of the frame: the layer has one, the latest whole frame interval. */
    public Long getTileTime(int index) {
        // Integer division rounds down to the last frame boundary in epoch ms, then index frames
        // are added. At now = 2000000, index 0 gives 1800000 and index -1 gives 900000.
        return (System.currentTimeMillis() / FRAME_MILLIS + index) * FRAME_MILLIS;
    }

    public String getTileUrl(int x, int y, int z, int index) {
        // Locale.US keeps the digits ASCII whatever the default locale. The arguments fill
        // TILE_URL as time, zoom, x, y.
        return String.format(Locale.US, TILE_URL, getTileTime(index), z, x, y);
    }

    public void updateTimestamp(int index, final Long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timestamp.setText(DateFormat.getTimeFormat(InteractiveWebMapActivity.this).format(new Date(time)));
            }
        });
    }

    public void turnOffAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMapView.stopAnimation();
            }
        });
    }

    public void showGeoCallout(final GeoCalloutHolder holder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These keys must match the ones GeoCalloutDialogFragment reads from its
                // arguments.
                final Bundle args = new Bundle();
                args.putInt("title", holder.getTitle());
                args.putString("name", holder.getName());
                args.putInt("legend", holder.getLegendId());
                args.putInt("icon", holder.getIconId());
                args.putString("description", holder.getDescription());
                args.putStringArray("descriptions", holder.getDescriptionArray());
                args.putStringArray("descriptionTitles", holder.getDescriptionTitleArray());
                final GeoCalloutDialogFragment callout = new GeoCalloutDialogFragment();
                callout.setArguments(args);
                // Each tap shows a new dialog, even when one with this tag is already shown.
                callout.show(getSupportFragmentManager(), "geo_callout");
            }
        });
    }
}
