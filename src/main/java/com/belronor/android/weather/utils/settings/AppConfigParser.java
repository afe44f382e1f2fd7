/*
 * Reads the app's XML configuration with Android's SAX element tree and writes what it finds into
 * a shared AppSettings. The constructor builds the tree once. initParser attaches listeners to
 * each recognized element under the Configuration root, and parseConfigFile streams UTF-8 input
 * through them, so listeners fire in document order, not registration order. Nested objects such
 * as a Tessera, a Layer, an overlay, a category or a filter are created in an element's start
 * callback, filled by its children's end-text callbacks and handed to their parent or to
 * AppSettings in the end callback. TypedWrapper holders carry these in-progress objects between
 * the anonymous listeners.
 */
package com.belronor.android.weather.utils.settings;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.util.Xml;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.GeoOverlayFilter;
import com.belronor.android.framework.settings.GeoOverlays;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.LayerTransparency;
import com.belronor.android.framework.settings.LoopingRestrictions;
import com.belronor.android.framework.settings.OverlayCategory;
import com.belronor.android.framework.settings.Polling;
import com.belronor.android.framework.settings.SweepArmLength;
import com.belronor.android.framework.settings.SweepArmSpeed;
import com.belronor.android.framework.settings.helpers.MeasurementUnits;
import com.belronor.android.framework.settings.helpers.PollingUnit;
import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.SweepArmLengthUnit;
import com.belronor.android.framework.settings.helpers.SweepArmSpeedUnit;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.settings.helpers.TransparencyUnit;
import com.belronor.android.framework.ui.utils.ResourceUtils;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.utils.DataStatics;
import com.belronor.android.framework.wxdata.utils.ParserUtils;
import com.belronor.android.weather.utils.TypedWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Element and attribute names must match the XML tags exactly, case included. Several constants
 * share a text, such as MemberID and ID, and are told apart only by the parent element they are
 * registered under.
 */
public class AppConfigParser {

    protected static final String E_SWEEP_ARM_STYLE = "SweepArmStyle";

    protected static final String E_SWEEP_ARM_SPEED = "SweepArmSpeed";

    protected static final String E_SWEEP_ARM_LENGTH = "SweepArmLength";

    protected static final String E_SWEEP_ARM_POSITION = "SweepArmPosition";

    protected static final String E_LAYER_TILES_URL = "LayerTilesURL";

    protected static final String E_BUMP_MAPPING = "BumpMapping";

    protected static final String E_WARNING_TEXT = "WarningText";

    protected static final String E_LOGO_NAME = "LogoName";

    protected static final String E_TURNED_ON_BY_DEFAULT = "TurnOnByDefault";

    protected static final String E_UP_TO_DAY = "UpToDay";

    protected static final String E_SINCE_DAY = "SinceDay";

    protected static final String E_VALID_DATE = "ValidDate";

    protected static final String E_HEIGHT = "Height";

    protected static final String E_LESS_OR_EQUAL = "LessOrEqual";

    protected static final String E_EXCLUDE_OPTIONS = "ExcludeOptions";

    protected static final String E_DECLUTTERING = "Decluttering";

    protected static final String E_AONAME = "AOName";

    protected static final String E_FEATURE_ID = "FeatureID";

    protected static final String E_CATEGORY = "Category";

    protected static final String E_CATEGORIES = "Categories";

    protected static final String E_UNIT_DEPENDENT = "UnitDependent";

    protected static final String E_LEGEND_FILE_NAME = "LegendFileName";

    protected static final String E_SHOW_LEGEND = "ShowLegend";

    protected static final String E_SHOW_LOOP = "ShowLoop";

    protected static final String E_MEMBER_ID = "MemberID";

    protected static final String E_CONFIGURATION = "Configuration";

    protected static final String E_SHARED_KEY = "SharedKey";

    protected static final String E_TOKEN_SERVICE = "TokenService";

    protected static final String E_LOOPING_RESTRICTIONS = "LoopingRestrictions";

    protected static final String E_OVERLAY_ID = "OverlayID";

    protected static final String E_NAME = "Name";

    protected static final String E_POLLING = "Polling";

    protected static final String E_MEASUREMENT_UNITS = "MeasurementUnits";

    protected static final String E_WIND_UNIT = "WindUnit";

    protected static final String E_TEMPERATURE_UNIT = "TemperatureUnit";

    protected static final String E_URL = "Url";

    protected static final String E_LAYER = "Layer";

    protected static final String E_TESSERA_MAP_ID = "MapID";

    protected static final String E_TESSERA_MEMBER_ID = "MemberID";

    protected static final String E_TESSERA_CULTURE = "Culture";

    protected static final String E_TESSERA_RELEASE = "Release";

    protected static final String E_TESSERA_DOMAIN = "Domain";

    protected static final String E_TESSERA_VERSION = "Version";

    protected static final String E_CELL = "CELL";

    protected static final String E_WIFI = "WIFI";

    protected static final String E_TESSERA = "Tessera";

    protected static final String E_ADDITIONAL_OVERLAYS = "AdditionalOverlays";

    protected static final String E_ADD_OVERLAY = "AddOverlay";

    protected static final String E_RASTER_LAYERS = "RasterLayers";

    protected static final String E_OVERLAYS = "Overlays";

    protected static final String E_OVERLAY = "Overlay";

    protected static final String E_TRANSPARENCY = "Transparency";

    protected static final String A_OPAQUENESS = "opaqueness";

    protected static final String A_LATITUDE = "Lat";

    protected static final String A_LONGITUDE = "Long";

    protected static final String A_UNIT = "unit";

    protected static final String A_UNITS = "units";

    protected static final String A_LOCALE = "locale";

    protected static final String A_OVERLAY_CATEGORY_TESSERA_ID = "ID";

    protected static final String A_OVERLAY_TESSERA_ID = "ID";

    protected static final String A_LAYER_FUTURE_ID = "futureID";

    protected static final String A_LAYER_TESSERA_ID = "ID";

    /**
     * Reads the month/day text of SinceDay and UpToDay, such as 3/15. The pattern has no year, so
     * the parsed date falls in the epoch year until fixYear replaces it.
     */
    static final DateFormat CONSTRAINT_DATE_FORMAT = new SimpleDateFormat("M/d",
            DataStatics.SERVICE_LOCALE);

    /**
     * Target of every listener. Settings whose elements are absent from the XML keep their earlier
     * values, because only a present element's start callback clears a value.
     */
    protected AppSettings appSettings;

    /**
     * Built once by initParser and reused on each parseConfigFile call, so a second parse runs the
     * same listeners against the same AppSettings.
     */
    protected RootElement root;

    /**
     * initParser runs here, so root is ready before parseConfigFile can be called.
     */
    public AppConfigParser(AppSettings appSettings) {
        this.appSettings = appSettings;
        initParser();
    }

    /**
     * Exceptions from the stream or from malformed XML reach the caller, but values already
     * written by listeners that fired before the failure stay in appSettings.
     */
    public void parseConfigFile(InputStream inputStream) throws IOException, SAXException {
        Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
    }

    /**
     * Each init method attaches listeners under its own child of root. The order of these calls
     * does not decide when the listeners fire; the document does.
     */
    protected void initParser() {
        root = new RootElement(E_CONFIGURATION);
        initTokenService(root);
        initTessera(root);
        initUnits(root);
        initLayerTilesUrl(root);
        initLoopingRestrictions(root);
        initRaserLayers(root);
        initOverlays(root);
    }

    private void initTessera(Element parent) {
        Element tesseraElem = parent.getChild(E_TESSERA);

        final TypedWrapper<Tessera> wrapper = new TypedWrapper<Tessera>();

        tesseraElem.setElementListener(new ElementListener() {

            // A fresh Tessera is made for each Tessera element, so a second such element replaces
            // the first instead of merging into it.
            public void start(Attributes attributes) {
                wrapper.v = new Tessera();
            }

            public void end() {
                // The Tessera is handed over only at the closing tag, so appSettings never holds a
                // half-filled one from this parse.
                appSettings.setTessera(wrapper.v);
                wrapper.v = null;
            }
        });

        tesseraElem.getChild(E_TESSERA_VERSION).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        // When getVersionFromString yields null, the version falls back to
                        // TESSERA_2_0.
                        Tessera.Version v = Tessera.Version.getVersionFromString(body);
                        if (v == null) {
                            v = Tessera.Version.TESSERA_2_0;
                        }
                        // The child listeners fire only inside a Tessera element, after its start
                        // callback has set wrapper.v.
                        wrapper.v.setVersion(v);
                    }
                });

        tesseraElem.getChild(E_TESSERA_DOMAIN).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        wrapper.v.setDomain(body);
                    }
                });

        tesseraElem.getChild(E_TESSERA_RELEASE).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        wrapper.v.setRelease(body);
                    }
                });

        tesseraElem.getChild(E_TESSERA_CULTURE).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        wrapper.v.setCulture(body);
                    }
                });

        tesseraElem.getChild(E_TESSERA_MEMBER_ID).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        wrapper.v.setMemberId(body);
                    }
                });

        tesseraElem.getChild(E_TESSERA_MAP_ID).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        wrapper.v.setMapId(body);
                    }
                });
    }

    private void initUnits(Element parent) {
        parent.getChild(E_TEMPERATURE_UNIT).setTextElementListener(new TextElementListener() {

            public void start(Attributes attributes) {
                // Cleared at the opening tag. The end callback then stores whatever
                // getUnitFromStringByName returns for the body text.
                appSettings.setTemperatureUnit(null);
            }

            public void end(String body) {
                appSettings.setTemperatureUnit(TemperatureUnit.getUnitFromStringByName(body));
            }
        });
        parent.getChild(E_WIND_UNIT).setTextElementListener(new TextElementListener() {

            public void start(Attributes attributes) {
                appSettings.setWindUnit(null);
            }

            public void end(String body) {
                appSettings.setWindUnit(SpeedUnit.getUnitFromStringByName(body));

            }
        });

        // MeasurementUnits sets both the temperature and wind units as well. Whichever of
        // TemperatureUnit, WindUnit and MeasurementUnits closes last decides each unit.
        parent.getChild(E_MEASUREMENT_UNITS).setTextElementListener(new TextElementListener() {

            public void start(Attributes attributes) {
                appSettings.setTemperatureUnit(null);
                appSettings.setWindUnit(null);
                appSettings.setMeasurementUnits(null);
            }

            public void end(String body) {
                MeasurementUnits measurementUnits = MeasurementUnits
                        .getMeasurementUnitsFromString(body);
                // Only ENGLISH selects F and MPH. Every other result, including whatever
                // getMeasurementUnitsFromString returns for unmatched text, gives C and KPH.
                if (MeasurementUnits.ENGLISH == measurementUnits) {
                    appSettings.setTemperatureUnit(TemperatureUnit.F);
                    appSettings.setWindUnit(SpeedUnit.MPH);
                } else {
                    appSettings.setTemperatureUnit(TemperatureUnit.C);
                    appSettings.setWindUnit(SpeedUnit.KPH);
                }
                appSettings.setMeasurementUnits(measurementUnits);
            }
        });
    }

    private void initLayerTilesUrl(Element parent) {
        parent.getChild(E_LAYER_TILES_URL).setTextElementListener(new TextElementListener() {

            public void start(Attributes attributes) {
                // Cleared at the opening tag so the end callback's value is the only one left from
                // this element.
                appSettings.setLayerTilesUrl(null);
            }

            public void end(String body) {
                // The suffix is appended as is, so a body X becomes X/en-us/, and a body already
                // ending in a slash gets a double slash.
                appSettings.setLayerTilesUrl(body + "/en-us/");
            }
        });
    }

    private void initRaserLayers(Element parent) {
        Element rasterLayersElem = parent.getChild(E_RASTER_LAYERS);

        final TypedWrapper<Set<Layer>> wrapper = new TypedWrapper<Set<Layer>>();
        rasterLayersElem.setElementListener(new ElementListener() {

            public void start(Attributes attributes) {
                // The layer set is cleared when the block opens and set only when it closes, so it
                // stays null while layers are being read.
                appSettings.setParsedLayers(null);
                // LinkedHashSet keeps layers in document order and drops a Layer equal to one
                // already added.
                wrapper.v = new LinkedHashSet<Layer>();
            }

            public void end() {
                appSettings.setParsedLayers(wrapper.v);
                wrapper.v = null;
            }
        });

        Element layerElem = rasterLayersElem.getChild(E_LAYER);

        final TypedWrapper<Layer> layer = new TypedWrapper<Layer>();
        layerElem.setElementListener(new ElementListener() {

            public void start(Attributes attributes) {
                // Both IDs come from attributes of the Layer tag; getValue gives null for a
                // missing attribute.
                layer.v = new Layer();
                String tesseraId = attributes.getValue("", A_LAYER_TESSERA_ID);
                layer.v.setTesseraID(tesseraId);
                String futureId = attributes.getValue("", A_LAYER_FUTURE_ID);
                layer.v.setFutureID(futureId);
            }

            public void end() {
                wrapper.v.add(layer.v);
                layer.v = null;
            }
        });

        layerElem.getChild(E_NAME).setTextElementListener(new TextElementListener() {
            private String locale;

            public void start(Attributes attributes) {
                // The locale attribute is captured at the opening tag because only the end
                // callback sees the text.
                locale = attributes.getValue("", A_LOCALE);
            }

            public void end(String body) {
                layer.v.putLocalizedName(locale, body);
                // Cleared so a locale never outlives its own Name element.
                locale = null;
            }
        });

        layerElem.getChild(E_URL).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                layer.v.setUrl(body);
            }
        });

        layerElem.getChild(E_POLLING).setTextElementListener(new TextElementListener() {
            private PollingUnit unit;

            public void start(Attributes attributes) {
                // The units attribute is converted at the opening tag and held until the count
                // arrives as body text.
                unit = PollingUnit.getUnitFromString(attributes.getValue("",
                        A_UNITS));
            }

            public void end(String body) {
                // 0 is the fallback handed to ParserUtils.intValue for the polling count.
                layer.v.setPolling(new Polling(unit, ParserUtils.intValue(body, 0)));
            }
        });

        layerElem.getChild(E_SHOW_LEGEND).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                layer.v.setShowLegend(ParserUtils.getBooleanValue(body));
            }
        });

        layerElem.getChild(E_SHOW_LOOP).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                layer.v.setShowLoop(ParserUtils.getBooleanValue(body));
            }
        });

        layerElem.getChild(E_LEGEND_FILE_NAME).setTextElementListener(new TextElementListener() {
            private String unit;

            public void start(Attributes attributes) {
                unit = attributes.getValue("", A_UNITS);
            }

            public void end(String body) {
                // Passes the units attribute together with the file name; the attribute is null
                // when absent.
                layer.v.setLegendImageName(unit, body);
                unit = null;
            }
        });

        layerElem.getChild(E_UNIT_DEPENDENT).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                layer.v.setUnitDependentImage(ParserUtils.getBooleanValue(body));
            }
        });

        layerElem.getChild(E_TRANSPARENCY).setTextElementListener(new TextElementListener() {
            private TransparencyUnit unit;

            public void start(Attributes attributes) {
                unit = TransparencyUnit.getUnitFromString(attributes.getValue("",
                        A_UNITS));
            }

            public void end(String body) {
                layer.v.setTransparency(new LayerTransparency(unit, ParserUtils.intValue(body, 0)));
                unit = null;
            }
        });

        layerElem.getChild(E_BUMP_MAPPING).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                layer.v.setBumpMapping(ParserUtils.getBooleanValue(body));
            }
        });

        layerElem.getChild(E_WARNING_TEXT).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                layer.v.setWarningText(body);
            }
        });

        layerElem.getChild(E_LOGO_NAME).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                // The text is reduced to a resource base name and looked up as a drawable id, with
                // -1 as the fallback handed to getDrawableId.
                layer.v
                        .setLogoNameResource(ResourceUtils.getDrawableId(ResourceUtils.getResourceBaseName(body),
                                -1));
            }
        });

        layerElem.getChild(E_SWEEP_ARM_POSITION).setTextElementListener(new TextElementListener() {
            private GeoPoint geoPoint;

            public void start(Attributes attributes) {
                // Degrees become integer micro-degrees by multiplying by 1E6 and truncating. For
                // example, Lat 47.5 and Long -122.25 give GeoPoint(47500000, -122250000).
                // Coordinates of 0 and 0, which absent or unreadable attributes also produce, mean
                // no position.
                float latitude = ParserUtils.floatValue(attributes.getValue("",
                        A_LATITUDE), 0.0f);
                float longitude = ParserUtils.floatValue(attributes.getValue("",
                        A_LONGITUDE), 0.0f);
                geoPoint = (0.0f == latitude && 0.0f == longitude) ? null : new GeoPoint(
                        (int) (latitude * 1E6), (int) (longitude * 1E6));
            }

            public void end(String body) {
                // The position comes only from attributes; the element's text is ignored.
                layer.v.setSweepArmPosition(geoPoint);
                geoPoint = null;
            }
        });

        layerElem.getChild(E_SWEEP_ARM_SPEED).setTextElementListener(new TextElementListener() {
            private SweepArmSpeedUnit unit;

            public void start(Attributes attributes) {
                unit = SweepArmSpeedUnit.getUnitFromString(attributes.getValue("",
                        A_UNIT));
            }

            public void end(String body) {
                // -1 is the fallback for an unreadable speed, and for the length below.
                layer.v.setSweepArmSpeed(new SweepArmSpeed(unit, ParserUtils.intValue(body, -1)));
            }
        });

        layerElem.getChild(E_SWEEP_ARM_LENGTH).setTextElementListener(new TextElementListener() {
            private SweepArmLengthUnit unit;

            public void start(Attributes attributes) {
                unit = SweepArmLengthUnit.getUnitFromString(attributes.getValue("",
                        A_UNIT));
            }

            public void end(String body) {
                layer.v.setSweepArmLength(new SweepArmLength(unit, ParserUtils.intValue(body, -1)));
            }
        });

        layerElem.getChild(E_SWEEP_ARM_STYLE).setTextElementListener(new TextElementListener() {
            private float opaqueness;

            public void start(Attributes attributes) {
                // Opaqueness comes from the attribute, with -1 as the fallback; the element's body
                // text is not used.
                opaqueness = ParserUtils.floatValue(attributes.getValue("",
                        A_OPAQUENESS), -1);
            }

            public void end(String body) {
                layer.v.setSweepArmOpaqueness(opaqueness);
            }
        });

        // AdditionalOverlays is registered under Layer, so its list is finished while that layer
        // is still held in the layer wrapper.
        initAdditionalOverlays(layerElem, layer);
    }

    /**
     * Lets initOverlaysList wire one set of listeners for two different lists, while each caller
     * decides what to clear when a list opens and where the finished list goes.
     */
    private static interface OverlaysListElementHandler {
        void start();

        void end(GeoOverlays geoOverlays);
    }

    /**
     * Builds a list of overlays from a container element and its repeated child elements. Each
     * child is read by initOverlay, and the finished list goes to the handler.
     */
    private void initOverlaysList(
            Element overlaysListElement,
            String elementIdentifier,
            final OverlaysListElementHandler handler) {
        final TypedWrapper<GeoOverlays> wrapper = new TypedWrapper<GeoOverlays>();
        // The overlay's ID attribute is kept beside the overlay, not on it, so that the OverlayID
        // listener can attach it to the data type when that listener fires later inside the same
        // element.
        final TypedWrapper<String> overlayTesseraId = new TypedWrapper<String>();

        overlaysListElement.setElementListener(new ElementListener() {
            public void start(Attributes attributes) {
                // handler.start runs before the new list exists, so callers can clear their old
                // value first.
                handler.start();
                wrapper.v = new GeoOverlays();
            }

            public void end() {
                handler.end(wrapper.v);
                wrapper.v = null;
            }
        });

        Element overlayElem = overlaysListElement.getChild(elementIdentifier);

        final TypedWrapper<GeoOverlay> overlay = new TypedWrapper<GeoOverlay>();
        overlayElem.setElementListener(new ElementListener() {
            public void start(Attributes attributes) {
                overlay.v = new GeoOverlay();
                overlayTesseraId.v = attributes.getValue("", A_OVERLAY_TESSERA_ID);
            }

            public void end() {
                // Each overlay joins the list only at its closing tag, after all its children have
                // been read.
                wrapper.v.add(overlay.v);
                overlay.v = null;
            }
        });

        initOverlay(overlayElem, overlay, overlayTesseraId);
    }

    private void initOverlays(Element parent) {
        Element overlaysElem = parent.getChild(E_OVERLAYS);
        // Top-level overlays use Overlay as the child element name and replace appSettings'
        // overlays when the block closes.
        initOverlaysList(overlaysElem, E_OVERLAY, new OverlaysListElementHandler() {
            public void start() {
                appSettings.setOverlays(null);
            }

            public void end(GeoOverlays geoOverlays) {
                appSettings.setOverlays(geoOverlays);
            }
        });
    }

    private void initAdditionalOverlays(Element parent, final TypedWrapper<Layer> layer) {
        Element overlaysElem = parent.getChild(E_ADDITIONAL_OVERLAYS);
        // Additional overlays use AddOverlay as the child element name.
        initOverlaysList(overlaysElem, E_ADD_OVERLAY, new OverlaysListElementHandler() {
            public void start() {
                appSettings.setAdditionalOverlays(null);
            }

            public void end(GeoOverlays geoOverlays) {
                // Each layer's block replaces the app-wide value, so after a parse appSettings
                // holds the list from the last layer that had one, while every layer keeps its
                // own.
                appSettings.setAdditionalOverlays(geoOverlays);
                layer.v.setAdditionalOverlays(geoOverlays);
            }
        });
    }

    private void initOverlay(Element overlayElem,
            final TypedWrapper<GeoOverlay> overlay,
            final TypedWrapper<String> overlayTesseraId) {
        overlayElem.getChild(E_OVERLAY_ID).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                // The body is read as a numeric id, with 0 as the fallback, and mapped to a
                // GeoDataType.
                GeoDataType type = GeoDataType.getGeoDataTypeForId(ParserUtils.intValue(body, 0));
                if (GeoDataType.UNKNOWN != type) {
                    // Only a known type gets the overlay's ID attribute, and an absent attribute
                    // becomes an empty string.
                    type.setTesseraId((overlayTesseraId.v == null) ? ""
                            : (String) overlayTesseraId.v);
                }
                // The type is set even when it is UNKNOWN.
                overlay.v.setType(type);
            }
        });

        overlayElem.getChild(E_NAME).setTextElementListener(new TextElementListener() {
            private String locale;

            public void start(Attributes attributes) {
                // Captured at the opening tag for use with the name text at the end.
                locale = attributes.getValue("", A_LOCALE);
            }

            public void end(String body) {
                overlay.v.putLocalizedName(locale, body);
                locale = null;
            }
        });

        // AOName is only used as a fallback when the overlay has no name yet
        overlayElem.getChild(E_AONAME).setEndTextElementListener(new TextElementListener() {
            private String locale;

            public void start(Attributes attributes) {
                locale = attributes.getValue("", A_LOCALE);
            }

            public void end(String body) {
                if ((overlay.v.getName() == null) || (overlay.v.getName().trim().length() == 0)) {
                    overlay.v.putLocalizedName(locale, body);
                    locale = null;
                }
            }
        });

        overlayElem.getChild(E_POLLING).setTextElementListener(new TextElementListener() {
            private PollingUnit unit;

            public void start(Attributes attributes) {
                unit = PollingUnit.getUnitFromString(attributes.getValue("",
                        A_UNITS));
            }

            public void end(String body) {
                // 0 is the fallback for the polling count; the unit comes from the units attribute
                // read at the opening tag.
                overlay.v.setPolling(new Polling(unit, ParserUtils.intValue(body, 0)));
                unit = null;
            }
        });

        overlayElem.getChild(E_DECLUTTERING).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                overlay.v.setUseDecluttering(ParserUtils.getBooleanValue(body));
            }
        });

        overlayElem.getChild(E_TURNED_ON_BY_DEFAULT).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        overlay.v.setOnByDefault(ParserUtils.getBooleanValue(body));
                    }
                });

        // Categories and the exclude filter are nested inside each overlay element and write into
        // the same overlay wrapper.
        initOverlayCategories(overlayElem, overlay);
        initOverlayFilter(overlayElem, overlay);
    }

    private void initOverlayCategories(Element overlayElem, final TypedWrapper<GeoOverlay> overlay) {
        Element categories = overlayElem.getChild(E_CATEGORIES);

        categories.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // Categories start over each time a Categories block opens, and the default none
                // category, built from the app context, is added before any Category from the XML.
                overlay.v.clearCategories();
                overlay.v.addDefaultNoneCategory(appSettings.getContext());
            }
        });
        final TypedWrapper<OverlayCategory> cat = new TypedWrapper<OverlayCategory>();
        Element categoryElem = categories.getChild(E_CATEGORY);

        categoryElem.setElementListener(new ElementListener() {
            public void end() {
                overlay.v.addCategory(cat.v);
                cat.v = null;
            }

            public void start(Attributes attributes) {
                cat.v = new OverlayCategory();
                // The ID attribute fills tesseraFeatureId, while the FeatureID child's text fills
                // the separate featureId field.
                cat.v.tesseraFeatureId = attributes.getValue("",
                        A_OVERLAY_CATEGORY_TESSERA_ID);
            }
        });

        categoryElem.getChild(E_NAME).setTextElementListener(new TextElementListener() {
            private String locale;

            public void start(Attributes attributes) {
                locale = attributes.getValue("", A_LOCALE);
            }

            public void end(String body) {
                // The locale comes from the Name tag's attribute, captured at its start.
                cat.v.putLocalizedName(locale, body);
                locale = null;
            }
        });

        categoryElem.getChild(E_FEATURE_ID).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        cat.v.featureId = body;
                    }
                });

        categoryElem.getChild(E_TURNED_ON_BY_DEFAULT).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        // The body text is read with ParserUtils.getBooleanValue.
                        cat.v.onByDefault = ParserUtils.getBooleanValue(body);
                    }
                });
    }

    private void initOverlayFilter(Element overlayElem, final TypedWrapper<GeoOverlay> overlay) {
        Element excludeOptionsElem = overlayElem.getChild(E_EXCLUDE_OPTIONS);
        final TypedWrapper<GeoOverlayFilter> filter = new TypedWrapper<GeoOverlayFilter>();
        excludeOptionsElem.setElementListener(new ElementListener() {
            public void end() {
                // The filter is attached at the closing tag, once its dates and height have been
                // read.
                overlay.v.setFilter(filter.v);
                filter.v = null;
            }

            public void start(Attributes attributes) {
                filter.v = new GeoOverlayFilter();
            }
        });

        Element validDateElem = excludeOptionsElem.getChild(E_VALID_DATE);

        validDateElem.getChild(E_SINCE_DAY).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        // The month/day text is parsed and then moved into the current year by
                        // fixYear.
                        Date since = fixYear(ParserUtils.dateValue(body, CONSTRAINT_DATE_FORMAT));
                        filter.v.setSince(since);
                    }
                });
        validDateElem.getChild(E_UP_TO_DAY).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                Date upto = fixYear(ParserUtils.dateValue(body, CONSTRAINT_DATE_FORMAT));
                filter.v.setUpto(upto);
            }
        });

        // Only a Height element holding a LessOrEqual child is read, with 0 as the fallback.
        excludeOptionsElem.getChild(E_HEIGHT).getChild(E_LESS_OR_EQUAL).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        filter.v.setHeight(ParserUtils.intValue(body, 0));
                    }
                });
    }

    /**
     * Keeps the month, day and time of the parsed date and replaces only its year with the current
     * one. For example, 3/15 parses to March 15 of the epoch year and comes back as March 15 of
     * this year.
     */
    private Date fixYear(Date d) {
        Calendar calSince = Calendar.getInstance();
        calSince.setTime(d);

        Calendar calCur = Calendar.getInstance();

        //set the current year, the config only holds month and day
        calSince.set(Calendar.YEAR, calCur.get(Calendar.YEAR));
        d = calSince.getTime();
        return d;
    }

    private void initLoopingRestrictions(Element parent) {
        Element loopRestrictionsElem = parent.getChild(E_LOOPING_RESTRICTIONS);

        // The restrictions object is created at the opening tag and replaces appSettings' value
        // only at the closing one.
        final TypedWrapper<LoopingRestrictions> wrapper = new TypedWrapper<LoopingRestrictions>();
        loopRestrictionsElem.setElementListener(new ElementListener() {

            public void start(Attributes attributes) {
                wrapper.v = new LoopingRestrictions();
            }

            public void end() {
                appSettings.setLoopingRestrictions(wrapper.v);
                wrapper.v = null;
            }
        });

        loopRestrictionsElem.getChild(E_WIFI).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        // The WIFI value is read as an integer, with 0 as the fallback.
                        wrapper.v.setWifi(ParserUtils.intValue(body, 0));
                    }
                });

        loopRestrictionsElem.getChild(E_CELL).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        // CELL is stored as the mobile restriction, with 0 as the fallback.
                        wrapper.v.setMobile(ParserUtils.intValue(body, 0));
                    }
                });
    }

    private void initTokenService(Element parent) {
        Element tokenServiceElem = parent.getChild(E_TOKEN_SERVICE);

        tokenServiceElem.getChild(E_SHARED_KEY).setTextElementListener(
                new TextElementListener() {

                    public void start(Attributes attributes) {
                        // Cleared at the opening tag so only this element's text remains once it
                        // closes.
                        appSettings.setTokenSharedKey(null);
                    }

                    public void end(String body) {
                        appSettings.setTokenSharedKey(body);
                    }
                });

        tokenServiceElem.getChild(E_MEMBER_ID).setTextElementListener(new TextElementListener() {

            public void start(Attributes attributes) {
                // MemberID here is the one under TokenService, separate from the MemberID
                // registered under Tessera.
                appSettings.setTokenMemeberId(null);
            }

            public void end(String body) {
                appSettings.setTokenMemeberId(body);
            }
        });
    }
}
