/*
 * Keeps map markers and shaded warning areas in step with geo data pushed in through the update
 * callbacks, and draws those in view on each frame. Each update compares the new list by
 * reference, rebuilds that type's overlay items and asks for a redraw only when something was or
 * will be visible. Storm cells and earthquakes arrive as one list per decluttering zoom level, and
 * draw picks the list for the current zoom. draw refills onScreenItems on every frame, and onTap
 * searches only that list. A tap therefore sees only what the last frame drew, and it opens a
 * callout through the navigator.
 */
package com.belronor.android.framework.ui.overlay.geodata;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.settings.helpers.WarningStyle;
import com.belronor.android.framework.settings.helpers.WarningTypeSelector;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.overlay.ZoomReaction;
import com.belronor.android.framework.ui.overlay.item.EarthquakeItem;
import com.belronor.android.framework.ui.overlay.item.EarthquakeItemCollection;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.GeoOverlayItemCollection;
import com.belronor.android.framework.ui.overlay.item.StormCellItem;
import com.belronor.android.framework.ui.overlay.item.StormCellItemCollection;
import com.belronor.android.framework.ui.overlay.item.TrafficIncidentItem;
import com.belronor.android.framework.ui.overlay.item.TrafficIncidentItemCollection;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricaneItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricanePositionItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricanePositionItemCollection;
import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningArea;
import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningCollection;
import com.belronor.android.framework.ui.settings.MapUISettings;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.ui.utils.Navigator;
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
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * GeoDataOverlay is responsible for drawing all types of geo data items (see
 * {@link GeoObject}) on the map as well as processes user interaction with them
 * via tap. All drawable items are encapsulated in the subclasses of
 * {@link GeoObjectOverlayItem}. Notifications about data change are passed via
 * appropriate callbacks.
 */
public class GeoDataOverlay extends ManagableOverlay implements GeoDataUpdateListener {

    /**
     * The tag to identify logs from this class
     */
    private static final String TAG = GeoDataOverlay.class.getSimpleName();

    /**
     * Delay passed to invalidate after any data update that may change what is shown.
     */
    private static final int INVALIDATE_DELAY_MILLIS = 200;

    // approximate number of on-screen items
    private static final int SUPPOSED_ARRAY_SIZE = 30;

    // correction factor for lines width
    private static final float BB_STROKE_LINE_FACTOR = 0.75f;
    /**
     * Stroke width bounds for the dashed bounding box paint. getLineStrockWidth clamps zoom times
     * BB_STROKE_LINE_FACTOR into this range.
     */
    private static final float BB_STROKE_LINE_MAX_THICK = 5;
    private static final float BB_STROKE_LINE_MIN_THICK = 2;

    // correction factors for dashes
    private static final float BB_DASH_LINE_FACTOR_A = 0.47f;
    /**
     * Dash length is (zoom * A + B) * zoom, and the gap is the same value times
     * BB_DASH_LINE_GAP_COEF. At zoom 10 that gives a dash of 42.6 and a gap of 21.3 pixels.
     */
    private static final float BB_DASH_LINE_FACTOR_B = -0.44f;
    private static final float BB_DASH_LINE_GAP_COEF = 0.5f;

    /**
     * Static, so all instances share these. They are read only by the debug timing log at the end
     * of draw.
     */
    private static long timing;
    private static long renderCount = 0;

    /**
     * Last data references received. Each update compares against them with == and skips the
     * rebuild when the same list object arrives again.
     */
    private List<List<StormCell>> stormCells;
    private List<Hurricane> hurricanes;
    private List<List<Earthquake>> earthquakes;
    private List<TrafficIncident> trafficIncidents;
    private WatchWarningBoxCollection watchWarnings;

    /**
     * Drawable items built from the data above. The two nested lists are indexed by decluttering
     * zoom level, and one item object may sit in several levels. A null list means that type is
     * off and draw skips it.
     */
    private ArrayList<ArrayList<StormCellItem>> stormCellItems;
    private ArrayList<HurricaneItem> hurricaneItems;
    private ArrayList<HurricanePositionItem> hurricanePostionItems;
    private ArrayList<ArrayList<EarthquakeItem>> earthquakeItems;
    private ArrayList<TrafficIncidentItem> trafficIncidentItems;
    private ArrayList<WatchWarningArea> watchWarningAreas;

    private Resources res;
    private MapUISettings uiSettings;

    /**
     * Stays -1 until updateConeSizes first runs, either on a zoom change or after a storm cell
     * update.
     */
    private float pixelsPerKm = -1;
    /**
     * Scratch values reused for every item in drawItems, so projecting a point allocates nothing
     * per item.
     */
    private Point startPoint = new Point();
    private float[] mappedPoints = new float[2];
    /**
     * Items drawn in the last frame. draw clears the list, drawItems and drawWatchWarningBoxes
     * fill it, and onTap reads it.
     */
    private ArrayList<GeoObjectOverlayItem<? extends GeoObject>> onScreenItems = new ArrayList<GeoObjectOverlayItem<? extends GeoObject>>(
            SUPPOSED_ARRAY_SIZE);
    /**
     * Scratch point used by drawBoundingBox for both projected corners.
     */
    private Point tmpPoint = new Point();
    /**
     * Dashed stroke paint for the debug bounding boxes. Its width and dashes follow the zoom
     * level, and each drawBoundingBox call sets its color.
     */
    private Paint wwBoundingPaint = new Paint();
    /**
     * Union of the bounds of every drawable warning polygon. It is null when no warning is
     * drawable, and then drawWatchWarningBoxes draws nothing.
     */
    private MapRect actualBoundingBox;
    /**
     * Reused screen rectangle, rebuilt from the visible corners on each warning pass unless the
     * map covers the whole world horizontally.
     */
    private MapRect screenBounds = new MapRect();
    /**
     * Kept only so the debug warning pass can outline the last tap in red.
     */
    private MapRect lastTouchRegion;

    private Navigator navigator;

    /**
     * GeoDataOverlay default constructor. Does some initialization and
     * preparatory work.
     *
     * @param mapView - map view to draw geo items on
     * @param r - android Resources object to access bitmap resources from
     * @param uiSettings - map UI settings holder
     * @param navigator - Navigator that is required to display a callout
     */
    public GeoDataOverlay(final WSIMapView mapView, final Resources r, final MapSettingsAccessor uiSettings,
            final Navigator navigator) {
        // init runs after the fields are set because it reads the inherited map field's zoom level
        // to size the bounding paint.
        super(mapView);
        this.res = r;
        this.uiSettings = uiSettings;
        this.navigator = navigator;
        init();
    }

    /**
     * Method sets incoming resource (tableImage) drawable bounds.
     *
     * @param tableImage - resource to set bounds
     * @return drawable with regular bounds
     */
    public static Drawable applyDefaultBounds(Drawable tableImage) {
        // Centers the drawable on the origin, so drawing it at a pixel position centers the icon
        // there. A 32x20 image gets bounds (-16, -10, 16, 10). Integer division makes a 33-pixel
        // width span -16..16.
        tableImage.setBounds(-tableImage.getIntrinsicWidth() / 2, -tableImage.getIntrinsicHeight() / 2,
                tableImage.getIntrinsicWidth() / 2, tableImage.getIntrinsicHeight() / 2);
        return tableImage;
    }

    /**
     * Only the stroke style is fixed here. Width and dashes depend on zoom and are refreshed on
     * zoom and size changes.
     */
    private void init() {
        wwBoundingPaint.setStyle(Paint.Style.STROKE);
        updateWWboundingPaint(map.getZoomLevel());
    }

    /**
     * Drawing order sets stacking: warning areas at the bottom, then earthquakes, storm cells,
     * hurricanes and traffic incidents, with hurricane positions on top. onScreenItems is cleared
     * first, so taps match only this frame.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, Matrix matrix, GeoPoint topLeftPoint, GeoPoint bottomRightPoint) {
        super.draw(canvas, mapView, matrix, topLeftPoint, bottomRightPoint);
        onScreenItems.clear();
        int count = 0;

        timing = System.currentTimeMillis();

        if (null != watchWarningAreas) {
            int loccount = drawWatchWarningBoxes(canvas, mapView, matrix, topLeftPoint, bottomRightPoint,
                    watchWarningAreas);
            count += loccount;
            if (ConfigInfo.DEBUG) {
                Log.i(TAG, "drawItems: type = " + WatchWarningArea.class.getSimpleName() + "; count = " + loccount
                        + " of " + watchWarningAreas.size());
            }
        }
        // Both earthquakes and storm cells are read at this index. Their per-level lists must hold
        // at least that many levels, or get throws IndexOutOfBoundsException.
        int declutteringZoomLevel = getZoomLevelForDecluttering(mapView.getZoomLevel());
        if (null != earthquakeItems) {
            int loccount = drawItems(canvas, mapView, matrix, topLeftPoint, bottomRightPoint,
                    earthquakeItems.get(declutteringZoomLevel));
            count += loccount;
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "drawItems: type = " + Earthquake.class.getSimpleName() + "; count = " + loccount + " of "
                        + earthquakeItems.size());
            }
        }
        if (null != stormCellItems) {
            int loccount = drawItems(canvas, mapView, matrix, topLeftPoint, bottomRightPoint,
                    stormCellItems.get(declutteringZoomLevel));
            count += loccount;
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "drawItems: type = " + StormCell.class.getSimpleName() + "; count = " + loccount + " of "
                        + stormCellItems.size());
            }
        }
        if (null != hurricaneItems) {
            int loccount = drawItems(canvas, mapView, matrix, topLeftPoint, bottomRightPoint, hurricaneItems);
            count += loccount;
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "drawItems: type = " + Hurricane.class.getSimpleName() + "; count = " + loccount + " of "
                        + hurricaneItems.size());
            }
        }
        if (null != trafficIncidentItems) {
            int loccount = drawItems(canvas, mapView, matrix, topLeftPoint, bottomRightPoint, trafficIncidentItems);
            count += loccount;
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "drawItems: type = " + TrafficIncident.class.getSimpleName() + "; count = " + loccount
                        + " of " + trafficIncidentItems.size());
            }
        }
        if (null != hurricanePostionItems) {
            int loccount = drawItems(canvas, mapView, matrix, topLeftPoint, bottomRightPoint, hurricanePostionItems);
            count += loccount;
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "drawItems: type = " + HurricanePosition.class.getSimpleName() + "; count = " + loccount
                        + " of " + hurricanePostionItems.size());
            }
        }

        renderCount++;
        if (ConfigInfo.DEBUG) {
            Log.i(TAG,
                    "draw items = " + count + "; time = " + (System.currentTimeMillis() - timing)
                            + ". Total number of draws is " + renderCount);
        }
    }

    /**
     * Caps zoom at 16, then shifts to a zero-based list index. Zoom 5 maps to 4, and zooms 16
     * through 21 all map to 15. Valid only for zoom levels of 1 and above.
     */
    private int getZoomLevelForDecluttering(int initialZoomLevel) {
        return Math.min(initialZoomLevel, 16) - 1;
    }

    @Override
    public ZoomReaction getActionOnZoom() {
        return ZoomReaction.SCALE;
    }

    @Override
    public void onZoomLevelChanged(MapView mapView) {
        // On a real zoom change, storm cell cones are rescaled to the new kilometre scale and the
        // debug paint is resized.
        int zoomLevel = mapView.getZoomLevel();
        updateConeSizes(zoomLevel);
        updateWWboundingPaint(zoomLevel);
    }

    private void updateWWboundingPaint(int zoomLevel) {
        wwBoundingPaint.setStrokeWidth(getLineStrockWidth(zoomLevel));
        wwBoundingPaint.setPathEffect(new DashPathEffect(new float[] {
                getDashInterval(zoomLevel, 1.0f), getDashInterval(zoomLevel, BB_DASH_LINE_GAP_COEF) }, 0));
    }

    /**
     * Stores the scale for the new zoom, then resizes only the storm cell items in that zoom's
     * decluttering list. Items found only in other levels keep their old size until a later call
     * makes their level current.
     */
    private void updateConeSizes(int zoomLevel) {
        pixelsPerKm = ServiceUtils.getPixelsPerKm(zoomLevel);
        if (null == stormCellItems) {
            return;
        }
        for (StormCellItem item : stormCellItems.get(getZoomLevelForDecluttering(zoomLevel))) {
            item.updateConeSize(pixelsPerKm);
        }
    }

    /**
     * Point taps are never consumed. Hit testing happens in the region overload below, which can
     * use the tap's size.
     */
    @Override
    public boolean onTap(final GeoPoint tapPoint, final MapView mapView) {
        return false;
    }

    @Override
    public boolean onTap(final MapRect tapRegion, final MapView mapView) {
        // Stored before any hit test so the debug pass can outline it even when nothing is hit.
        lastTouchRegion = tapRegion;
        boolean tapped = false;

        final LinkedList<GeoObjectOverlayItem<? extends GeoObject>> touchedItems =
                new LinkedList<GeoObjectOverlayItem<? extends GeoObject>>();
        // The search radius starts at half the tap region's latitude span, squared to match
        // squaredDistanceTo. Each closer item lowers the bar and goes to the front. Other touched
        // items go to the back. With a bar of 9, distances 4 then 2 give the list [B, A].
        double minDistance = Math.pow((tapRegion.getLatitudeSpan() / 2), 2);
        GeoPoint touchCenter = tapRegion.getCenter();
        for (GeoObjectOverlayItem<? extends GeoObject> item : onScreenItems) {
            if (item.supportsCallout()) {
                double d = item.squaredDistanceTo(touchCenter);
                // An infinite distance never becomes the nearest item, even when the bar itself is
                // infinite.
                if (d < minDistance && d != Double.POSITIVE_INFINITY) {
                    minDistance = d;
                    touchedItems.add(0, item);
                } else if (item.isTouched(tapRegion)) {
                    touchedItems.add(item);
                }
            }
        }

        if (!touchedItems.isEmpty()) {
            GeoObjectOverlayItem<? extends GeoObject> touchedItem = touchedItems.getFirst();
            // A hurricane position callout shows just the nearest position. For other types, the
            // list is cut down to items of the first item's class, subclasses included, so the
            // callout collection stays one type.
            if (touchedItem instanceof HurricanePositionItem) {
                touchedItems.clear();
                touchedItems.add(touchedItem);
            } else {
                Iterator<GeoObjectOverlayItem<? extends GeoObject>> iter = touchedItems.iterator();
                while (iter.hasNext()) {
                    GeoObjectOverlayItem<? extends GeoObject> item = iter.next();
                    if (!touchedItem.getClass().isInstance(item)) {
                        iter.remove();
                    }
                }
            }

            if (!touchedItems.isEmpty()) {
                // The map is repositioned around the tap before the callout is shown.
                touchedItem.positionMap(map, touchCenter);
                GeoOverlayItemCollection<? extends GeoObjectOverlayItem<?>> reducedGeoItemList =
                        getGeoCalloutType(touchedItems);
                // The one-type collection is sent as a Parcelable in the bundle that the navigator
                // receives.
                final Bundle params = new Bundle(1);
                params.putParcelable("geo_callout_geo_object", reducedGeoItemList);
                navigator.navigateTo(1003, params);
                tapped = true;
            }
        }

        return tapped;
    }

    /**
     * Chooses the callout collection class from the first item. The unchecked casts rely on the
     * list holding one type only, which onTap's filtering guarantees. Any other class, such as
     * HurricaneItem, throws. The list must not be empty.
     */
    private GeoOverlayItemCollection<? extends GeoObjectOverlayItem<?>> getGeoCalloutType(
            List<? extends GeoObjectOverlayItem<?>> items) {
        GeoOverlayItemCollection<? extends GeoObjectOverlayItem<?>> collection;
        GeoObjectOverlayItem<?> item = items.get(0);
        if (item instanceof WatchWarningArea) {
            collection = new WatchWarningCollection((List<WatchWarningArea>) items);
        } else if (item instanceof EarthquakeItem) {
            collection = new EarthquakeItemCollection((List<EarthquakeItem>) items);
        } else if (item instanceof HurricanePositionItem) {
            collection = new HurricanePositionItemCollection((List<HurricanePositionItem>) items);
        } else if (item instanceof StormCellItem) {
            collection = new StormCellItemCollection((List<StormCellItem>) items);
        } else if (item instanceof TrafficIncidentItem) {
            collection = new TrafficIncidentItemCollection((List<TrafficIncidentItem>) items);
        } else {
            throw new UnsupportedOperationException(item.getClass().getName()
                    + " doesn't support the geo callout feature");
        }
        return collection;
    }

    @Override
    public void onUpdateHurricanes(final List<Hurricane> hurricanes) {
        // Reference check only. A new list with equal contents is still rebuilt.
        if (this.hurricanes == hurricanes) {
            if (ConfigInfo.DEBUG) {
                Log.w(TAG, "onUpdateHurricanes: ignoring update as new data is the same as old");
            }
        } else {
            this.hurricanes = hurricanes;
            // Computed before the items are replaced, because it compares the old item list with
            // the new data.
            boolean requriesInvalidate = checkNeedsInvalidate(hurricaneItems, hurricanes);

            if (null == hurricanes) {
                hurricaneItems = null;
                hurricanePostionItems = null;
            } else {
                // One track item per hurricane and one marker per position. Capacity assumes about
                // 10 positions per hurricane.
                ArrayList<HurricaneItem> hurricItems = new ArrayList<HurricaneItem>(hurricanes.size());
                ArrayList<HurricanePositionItem> hurricPosItems = new ArrayList<HurricanePositionItem>(
                        hurricanes.size() * 10);
                for (Hurricane hur : hurricanes) {
                    hurricItems.add(new HurricaneItem(hur, null, map));
                    for (HurricanePosition pos : hur.getPositions()) {
                        hurricPosItems.add(new HurricanePositionItem(pos, applyDefaultBounds(res
                                .getDrawable(HurricanePositionItem.getMarkerResId(pos)))));
                    }
                }

                hurricaneItems = hurricItems;
                hurricanePostionItems = hurricPosItems;

                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onUpdateHurricanes: #hurricanes = " + hurricaneItems.size());
                    Log.d(TAG, "onUpdateHurricanes: #hurricane possitions = " + hurricanePostionItems.size());
                }
            }
            if (requriesInvalidate) {
                invalidate(INVALIDATE_DELAY_MILLIS);
            }
        }
    }

    @Override
    public void onUpdateStormCells(final List<List<StormCell>> stormCells) {
        // Same reference check as for hurricanes. The outer list is indexed by decluttering zoom
        // level.
        if (this.stormCells == stormCells) {
            if (ConfigInfo.DEBUG) {
                Log.w(TAG, "onUpdateStormCells: ignoring update as new data is the same as old");
            }
        } else {
            this.stormCells = stormCells;
            boolean requriesInvalidate = checkNeedsInvalidate(stormCellItems, stormCells);

            if (null == stormCells) {
                stormCellItems = null;
            } else {
                // A cell listed at several zoom levels maps to one shared item, keyed by the
                // cell's equals and hashCode. That lets one updateConeSize call reach it from any
                // level.
                HashMap<StormCell, StormCellItem> uniqueCells = new HashMap<StormCell, StormCellItem>();
                ArrayList<ArrayList<StormCellItem>> newStormCellItems = new ArrayList<ArrayList<StormCellItem>>();

                for (int zl = 0; zl < stormCells.size(); ++zl) {
                    List<StormCell> zoomLevelCells = stormCells.get(zl);
                    ArrayList<StormCellItem> zoomLevelItems = new ArrayList<StormCellItem>();
                    // Since zl equals the current size, this inserts at the end, so the list index
                    // matches the zoom level.
                    newStormCellItems.add(zl, zoomLevelItems);
                    for (StormCell cell : zoomLevelCells) {
                        StormCellItem item = uniqueCells.get(cell);
                        if (null == item) {
                            item = new StormCellItem(cell, applyDefaultBounds(res.getDrawable(StormCellItem
                                    .getStormCellIconId(cell.getSeverity()))));
                            uniqueCells.put(cell, item);
                        }
                        zoomLevelItems.add(item);
                    }
                }

                stormCellItems = newStormCellItems;

                for (int i = 0; i < stormCellItems.size(); ++i) {
                    ArrayList<StormCellItem> zoomLevelItems = stormCellItems.get(i);
                    if (ConfigInfo.DEBUG) {
                        Log.i(TAG, "onUpdateStormCells: #storm cells on " + i + " zoom level = " + zoomLevelItems.size());
                    }
                }

                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onUpdateStormCells: #total storm cells = " + uniqueCells.size());
                }
            }

            if (requriesInvalidate) {
                invalidate(INVALIDATE_DELAY_MILLIS);
                // New items have not been sized yet, so the current zoom's cones are scaled right
                // after the redraw is scheduled.
                updateConeSizes(map.getZoomLevel());
            }
        }
    }

    @Override
    public void onUpdateEarthquakes(final List<List<Earthquake>> earthquakes) {
        if (this.earthquakes == earthquakes) {
            if (ConfigInfo.DEBUG) {
                Log.w(TAG, "onUpdateEarthquakes: ignoring update as new data is the same as old");
            }
        } else {
            this.earthquakes = earthquakes;
            boolean requriesInvalidate = checkNeedsInvalidate(earthquakeItems, earthquakes);

            if (null == earthquakes) {
                earthquakeItems = null;
            } else {
                // Dedupes earthquakes across levels the same way as storm cells. Icons are picked
                // by the earthquake's date index, and bounds are not applied here.
                HashMap<Earthquake, EarthquakeItem> uniqueEarthquakes = new HashMap<Earthquake, EarthquakeItem>();
                ArrayList<ArrayList<EarthquakeItem>> newEarthquakeItems = new ArrayList<ArrayList<EarthquakeItem>>();

                for (int zl = 0; zl < earthquakes.size(); ++zl) {
                    List<Earthquake> zoomLevelEarthquakes = earthquakes.get(zl);
                    ArrayList<EarthquakeItem> zoomLevelItems = new ArrayList<EarthquakeItem>();
                    newEarthquakeItems.add(zl, zoomLevelItems);
                    for (Earthquake earthquake : zoomLevelEarthquakes) {
                        EarthquakeItem item = uniqueEarthquakes.get(earthquake);
                        if (null == item) {
                            item = new EarthquakeItem(earthquake, res.getDrawable(EarthquakeItem.getEarthquakeIcon(earthquake.getDateIndex())));
                            uniqueEarthquakes.put(earthquake, item);
                        }
                        zoomLevelItems.add(item);
                    }
                }

                earthquakeItems = newEarthquakeItems;

                for (int i = 0; i < earthquakeItems.size(); ++i) {
                    ArrayList<EarthquakeItem> zoomLevelItems = earthquakeItems.get(i);
                    if (ConfigInfo.DEBUG) {
                        Log.d(TAG, "onUpdateEarthquakes: #earthquakes on " + i + " zoom level = " + zoomLevelItems.size());
                    }
                }

                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onUpdateEarthquakes: #earthquakes = " + uniqueEarthquakes.size());
                }
            }

            if (requriesInvalidate) {
                invalidate(INVALIDATE_DELAY_MILLIS);
            }
        }
    }

    @Override
    public void onUpdateTrafficIncidents(final List<TrafficIncident> trafficIncidents) {
        // Flat list with no per-level split. Each incident gets an icon chosen by its type.
        if (this.trafficIncidents == trafficIncidents) {
            if (ConfigInfo.DEBUG) {
                Log.w(TAG, "onUpdateTrafficIncidents: ignoring update as new data is the same as old");
            }
        } else {
            this.trafficIncidents = trafficIncidents;
            boolean requriesInvalidate = checkNeedsInvalidate(trafficIncidentItems, trafficIncidents);

            if (null == trafficIncidents) {
                trafficIncidentItems = null;
            } else {
                ArrayList<TrafficIncidentItem> trafficItems = new ArrayList<TrafficIncidentItem>(
                        trafficIncidents.size());
                for (TrafficIncident inc : trafficIncidents) {
                    trafficItems
                            .add(new TrafficIncidentItem(inc, res.getDrawable(TrafficIncidentItem.getIncidentIcon(inc.getType()))));
                }

                trafficIncidentItems = trafficItems;

                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onUpdateTrafficIncidents: #trafficIncidents = " + trafficIncidents.size());
                }
            }

            if (requriesInvalidate) {
                invalidate(INVALIDATE_DELAY_MILLIS);
            }
        }
    }

    @Override
    public void onUpdateWatchWarningBoxes(WatchWarningBoxCollection collection) {
        // Warnings come as a collection, and its data list feeds the warning-specific redraw
        // check.
        if (this.watchWarnings == collection) {
            if (ConfigInfo.DEBUG) {
                Log.w(TAG, "onUpdateWatchWarningBoxes: ignoring update as new data is the same as old");
            }
        } else {
            this.watchWarnings = collection;
            boolean requriesInvalidate = checkNeedsWWInvalidate(watchWarningAreas, (collection == null) ? null
                    : collection.getData());
            if (null == collection) {
                watchWarningAreas = null;
                actualBoundingBox = null;
            } else {
                List<WatchWarningBox> boxes = collection.getData();
                ArrayList<WatchWarningArea> areas = new ArrayList<WatchWarningArea>(boxes.size());
                MapRect rect;
                // In warning debug mode, the configured styles are replaced by rainbow colors.
                if (ConfigInfo.DEBUG_WW) {
                    rect = processBoxesForDebug(boxes, areas);
                } else {
                    rect = processBoxes(boxes, areas);
                }
                // rect is null when no box had a drawable style, so the area list may be empty and
                // drawing skips every box.
                if (null != rect) {
                    rect.checkForDateChangeMeridianCross();
                }
                actualBoundingBox = rect;
                watchWarningAreas = areas;
                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onUpdateWarning: the number of warnings is " + watchWarningAreas.size());
                }
            }
            if (requriesInvalidate) {
                invalidate(INVALIDATE_DELAY_MILLIS);
            }
        }
    }

    /**
     * Checks whether new data requires a redraw
     *
     * @param currentData - current data set
     * @param newData - new data set
     * @return true if an invalidate is likely required, false if not
     */
    protected boolean checkNeedsInvalidate(final List<?> currentData, final List<?> newData) {
        // False only when both the old and new data are null or empty. Old null with new empty
        // gives false. Old with one item and new null gives true.
        boolean requriesInvalidate = (null != newData && !newData.isEmpty()) || !(null == currentData || currentData.isEmpty());
        return requriesInvalidate;
    }

    /**
     * Checks whether new data for watch warning boxes requires a redraw
     *
     * @param currentData - current data set
     * @param newData - new data set
     * @return true if an invalidate is likely required, false if not
     */
    protected boolean checkNeedsWWInvalidate(final List<?> currentData, final List<?> newData) {
        // New null redraws only if old had items. New empty redraws if old was null or non-empty,
        // so old null with new empty gives true, unlike checkNeedsInvalidate. Any non-empty new
        // list always redraws.
        if (newData == null) {
            return (currentData == null || currentData.isEmpty()) ? false : true;
        } else if (newData.isEmpty()) {
            return currentData == null || !currentData.isEmpty();
        } else {
            return true;
        }
    }

    /**
     * Each box's style comes from the settings, looked up by type and subtype. Only drawable
     * styles add an area and widen the union bounds. The result is null for an empty list or when
     * nothing is drawable.
     */
    private MapRect processBoxes(final List<WatchWarningBox> sourceBoxes, final List<WatchWarningArea> resultAreas) {
        MapRect actualBoundingBox = null;
        for (WatchWarningBox box : sourceBoxes) {
            WarningStyle style = uiSettings.getWarningStyle(new WarningTypeSelector(box.getType(), box.getSubType()));
            if (style.isDrawable()) {
                resultAreas.add(new WatchWarningArea(box, style, null, map));
                if (null == actualBoundingBox) {
                    actualBoundingBox = new MapRect();
                }
                actualBoundingBox.correctBounds(box.getPolygon().getBounds());
            }
        }
        return actualBoundingBox;
    }

    private MapRect processBoxesForDebug(final List<WatchWarningBox> sourceBoxes, final List<WatchWarningArea> resultAreas) {
        MapRect actualBoundingBox = null;
        // Spreads hues evenly around the color wheel, so 4 boxes get 0, 90, 180 and 270. An empty
        // list makes the float step infinite, but the loop body never runs.
        float hueStep = 360f / sourceBoxes.size();
        int i = 0;
        for (WatchWarningBox box : sourceBoxes) {
            WarningStyle style = getDebugStyle(i * hueStep);
            if (style.isDrawable()) {
                resultAreas.add(new WatchWarningArea(box, style, null, map));
                if (null == actualBoundingBox) {
                    actualBoundingBox = new MapRect();
                }
                actualBoundingBox.correctBounds(box.getPolygon().getBounds());
            }
            ++i;
        }
        return actualBoundingBox;
    }

    /**
     * Outline is the hue at full saturation and value. Fill is the same color with alpha 105.
     */
    private WarningStyle getDebugStyle(final float hue) {
        float[] hsv = new float[] { hue, 1, 1 };
        int outlineColor = Color.HSVToColor(hsv);
        int fillColor = ResourceUtils.applyAlpha(outlineColor, 105);
        return new WarningStyle(true, true, fillColor, outlineColor, 1);
    }

    /**
     * Items with no point are drawn at 0,0 and counted, but they are not added to onScreenItems,
     * so they cannot be tapped. With a null corner, every item counts as on screen. The matrix
     * maps projected pixels into the current canvas transform, and the result is truncated to int.
     */
    private int drawItems(Canvas canvas, MapView mapView, Matrix matrix, GeoPoint first, GeoPoint last,
            ArrayList<? extends GeoObjectOverlayItem<? extends GeoObject>> items) {
        int count = 0;
        for (GeoObjectOverlayItem<? extends GeoObject> item : items) {
            GeoPoint geo = item.getPoint();
            if (geo == null) {
                item.draw(canvas, mapView.getZoomLevel(), 0, 0);
                ++count;
            } else {
                if (null == first || null == last || isOnScreen(first, last, geo)) {
                    mapView.getProjection().toPixels(geo, startPoint);
                    if (null != matrix) {
                        mappedPoints[0] = startPoint.x;
                        mappedPoints[1] = startPoint.y;
                        matrix.mapPoints(mappedPoints);
                        startPoint.x = (int) mappedPoints[0];
                        startPoint.y = (int) mappedPoints[1];
                    }
                    item.draw(canvas, mapView.getZoomLevel(), startPoint.x, startPoint.y);
                    ++count;
                    onScreenItems.add(item);
                }
            }
        }
        return count;
    }

    /**
     * Works in three tiers. A null union skips everything. A world-wide view draws every area with
     * no tests. Otherwise, a union outside the screen skips the loop, and each polygon's own
     * bounds are then tested against the screen.
     */
    private int drawWatchWarningBoxes(Canvas canvas, MapView mapView, Matrix matrix, GeoPoint first, GeoPoint last,
            ArrayList<WatchWarningArea> items) {
        if (actualBoundingBox == null) {
            return 0;
        }
        int count = 0;

        boolean allOnScreen = false;
        boolean allOffScreen = false;

        if (map.isCoverWorldHorizontally()) {
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "drawWatchWarningBoxes: covering all map");
            }
            allOnScreen = true;
            allOffScreen = false;
        }
        if (!allOnScreen) {
            // Corners are in E6 units, given as longitude then latitude, from the top-left and
            // bottom-right points.
            screenBounds.set(first.getLongitudeE6(), first.getLatitudeE6(), last.getLongitudeE6(), last.getLatitudeE6());
            if (!screenBounds.intersects(actualBoundingBox)) {
                allOffScreen = true;
            } else {
                allOffScreen = false;
            }
        }

        if (allOffScreen) {
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "drawWatchWarningBoxes :: all boxes are offscreen");
            }
        } else {
            for (WatchWarningArea area : items) {
                WatchWarningBox box = area.getGeoObject();
                GeoPolygonArea polygon = box.getPolygon();
                if (null != polygon) {
                    MapRect bounds = polygon.getBounds();
                    if (allOnScreen || screenBounds.intersects(bounds)) {
                        // Added before drawing so warning areas take part in tap hit testing. Null
                        // polygons are neither drawn nor tappable.
                        onScreenItems.add(area);
                        area.draw(canvas, mapView.getZoomLevel(), 0, 0);
                        if (ConfigInfo.DEBUG_WW) {
                            debugDrawBoundingBox(canvas, bounds, area.getStyle().outlineColor);
                        }
                        ++count;
                    }

                }
            }
            if (ConfigInfo.DEBUG_WW) {
                debugDrawBoundingBox(canvas, actualBoundingBox, 0xFFFFFFFF); // white
            }
            if (ConfigInfo.DEBUG_WW && null != lastTouchRegion) {
                debugDrawBoundingBox(canvas, lastTouchRegion, 0xFFFF0000); // red
            }
        }

        return count;
    }

    /**
     * MapRect sides are E6 latitudes and longitudes. GeoPoint takes latitude first.
     */
    private void debugDrawBoundingBox(Canvas canvas, MapRect bounds, int color) {
        GeoPoint topLeft = new GeoPoint(bounds.top, bounds.left);
        GeoPoint bottomRight = new GeoPoint(bounds.bottom, bounds.right);
        drawBoundingBox(canvas, topLeft, bottomRight, color);
    }

    /**
     * Projects both corners through the shared tmpPoint, reading each before the next call
     * overwrites it. The shared paint's color is changed for every box.
     */
    private void drawBoundingBox(Canvas canvas, GeoPoint topLeft, GeoPoint bottomRight, int color) {
        Projection projection = map.getProjection();
        projection.toPixels(topLeft, tmpPoint);
        float left = tmpPoint.x;
        float top = tmpPoint.y;
        projection.toPixels(bottomRight, tmpPoint);
        float right = tmpPoint.x;
        float bottom = tmpPoint.y;
        wwBoundingPaint.setColor(color);
        canvas.drawRect(left, top, right, bottom, wwBoundingPaint);

    }

    /**
     * Zoom 4 gives 3.0. Zoom 10 gives 7.5, clamped to 5. Zoom 2 gives 1.5, raised to 2.
     */
    private float getLineStrockWidth(int zoom) {
        return Math.max(Math.min(zoom * BB_STROKE_LINE_FACTOR, BB_STROKE_LINE_MAX_THICK), BB_STROKE_LINE_MIN_THICK);
    }

    /**
     * gapCoef 1.0 yields the dash length and BB_DASH_LINE_GAP_COEF yields the gap. Zoom 1 gives
     * only 0.03 pixels.
     */
    private float getDashInterval(int zoom, float gapCoef) {
        return (zoom * BB_DASH_LINE_FACTOR_A + BB_DASH_LINE_FACTOR_B) * zoom * gapCoef;
    }

    @Override
    public void onPreGeoDataUpdate(GeoDataType geoDataType) {
        // do nothing beforehand
    }

    /**
     * A failed load is treated like a disabled type, so stale items for that type are removed.
     */
    @Override
    public void onGeoDataUpdateFailed(GeoDataType geoDataType) {
        // need to clear list
        onGeoDataTypeDisabled(geoDataType);
    }

    @Override
    public void onGeoDataTypeDisabled(GeoDataType geoDataType) {
        // Passing null to the matching update clears that type's items and redraws if any were
        // present. Other enum values are ignored.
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
        }
    }

    /**
     * first is the top-left corner, so latitude must lie between its latitude and last's. When the
     * map spans the world horizontally, every longitude passes.
     */
    private boolean isOnScreen(GeoPoint first, GeoPoint last, GeoPoint geo) {
        boolean result;
        boolean latitudeOk =
                (geo.getLatitudeE6() <= first.getLatitudeE6()) && (geo.getLatitudeE6() >= last.getLatitudeE6());
        result =
                (latitudeOk && (map.isCoverWorldHorizontally() ? true
                        : isInsideLongitudeRange(first.getLongitudeE6(), last.getLongitudeE6(), geo.getLongitudeE6())));
        return result;
    }

    // longitudes are in E6 units; 3.6E8 is a full 360 degree turn
    private boolean isInsideLongitudeRange(int start, int end, int val) {
        // Unwraps end past start, pulls both ends into a -180..540 degree window and raises val
        // above -180, then tries val and val plus one full turn. For start 170, end -170 and val
        // -175 degrees, end becomes 190 and val becomes 185, so the result is true. Compound
        // assignment narrows each double step back to int.
        boolean inLongitudeRange = true;
        while (end < start) {
            end += 3.6E8;
        }
        while (start > 5.4E8 || end > 5.4E8) {
            start -= 3.6E8;
            end -= 3.6E8;
        }
        while (start < -1.8E8 || end < -1.8E8) {
            start += 3.6E8;
            end += 3.6E8;
        }

        while (val < -1.8E8) {
            val += 3.6E8;
        }
        if (start > val || val > end) {
            val += 3.6E8;
            if (start > val || val > end) {
                inLongitudeRange = false;
            }
        }
        return inLongitudeRange;
    }

    @Override
    public void onSizeChanged() {
        // Refreshes the debug paint for the current zoom whenever the overlay size changes.
        updateWWboundingPaint(map.getZoomLevel());
    }

    @Override
    public void onMapScale() {
    }

    @Override
    public void onDestroy() {
        // Drops the navigator and settings after the base cleanup. A later tap or warning rebuild
        // would dereference these nulls, so neither may run after destroy.
        super.onDestroy();
        navigator = null;
        uiSettings = null;
    }
}
