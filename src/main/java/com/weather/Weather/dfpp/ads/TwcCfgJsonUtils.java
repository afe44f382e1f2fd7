/*
 * Turns ad config text into lookup structures: each JSON method parses the whole body again on its
 * own and pulls out one section (prefixes, slots, timers or a URL), while beacon XML is fed
 * through a SAX content handler. The JSON methods return null for an empty body, and they catch
 * and log every exception, returning whatever they built before the failure. validateAndCompact
 * passes beacon XML through unchanged and re-serializes JSON, returning null when the JSON does
 * not parse. The methods share no state besides the logging flag.
 */
package com.weather.Weather.dfpp.ads;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Internal class used to parse ad config JSON and beacon XML content
 */
final class TwcCfgJsonUtils {

    private static final String TAG = "TwcCfgJsonUtils";
    /**
     * Taken from TwcCfgManager; it only decides whether the parsed results are written to the
     * debug log.
     */
    private static final boolean LOG_CONFIG_FILES = TwcCfgManager.LOG_CONFIG_FILES;

    private TwcCfgJsonUtils() {}

    // maps "language_region" to its ad unit prefix; entries parsed before an error are kept
    public static Map<String, String> parsePrefixesFromAdJson(final String body) {
        // Stays null rather than an empty map when no entry qualifies, because the map is only
        // created when the first valid entry is found.
        Map<String, String> prefixes = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jsonContainer = new JSONObject(body);
                JSONArray contentArray = jsonContainer.getJSONArray("adUnitPrefixes");
                // The array is walked from last to first, so when two entries share a language and
                // region, the earlier entry wins: for [en/US->a, en/US->b], "b" is put first and
                // then replaced by "a".
                for (int i = contentArray.length()-1; i >= 0; --i) {
                    JSONObject item = contentArray.getJSONObject(i);
                    // A missing field throws a JSONException, which ends the loop; entries put
                    // before that are kept. Fields that are present but empty are just skipped by
                    // the check below.
                    String language = item.getString("language");
                    String region = item.getString("region");
                    String prefix = item.getString("adUnitPrefix");
                    if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(region) && !TextUtils.isEmpty(prefix)) {
                        // For example, language "en" and region "US" give the key "en_US".
                        String languageLocale = language + "_" + region;
                        if (prefixes == null) {
                            prefixes = new ConcurrentHashMap<String, String>();
                        }
                        prefixes.put(languageLocale, prefix);
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "cfg- parsePrefixesFromAdJson ex: " + ex);
            }
            if (LOG_CONFIG_FILES) {
                Log.d(TAG, "cfg- parsePrefixesFromAdJson prefixes=" + prefixes);
            }
        }
        return prefixes;
    }

    public static Map<String, TwcAdSlot> parseSlotsFromAdJson(final String body) {
        Map<String, TwcAdSlot> slots = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jsonContainer = new JSONObject(body);
                JSONArray contentArray = jsonContainer.getJSONArray("adSlots");
                for (int i = contentArray.length() - 1; i >= 0; --i) {
                    JSONObject item = contentArray.getJSONObject(i);
                    String key = item.getString("slotName");
                    String suffix = item.getString("adUnitSuffix");
                    // A missing or non-boolean requiresAdRefresh throws and ends the loop, even
                    // when slotName and adUnitSuffix are valid.
                    boolean needRef = item.getBoolean("requiresAdRefresh");
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(suffix)) {
                        if (slots == null) {
                            slots = new ConcurrentHashMap<String, TwcAdSlot>();
                        }
                        // Keyed by slotName; a repeated name keeps the entry nearest the start of
                        // the array, for the same reason as the reverse loop above.
                        slots.put(key, new TwcAdSlot(key, suffix, needRef));
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "cfg- parseSlotsFromAdJson ex: " + ex);
            }
            if (LOG_CONFIG_FILES) {
                Log.d(TAG, "cfg- parseSlotsFromAdJson slots=" + slots);
            }
        }
        return slots;
    }

    public static SparseIntArray parseTimersFromAdJson(final String body) {
        SparseIntArray timers = null;
        if (!TextUtils.isEmpty(body)) {
            // Created before the try, so a non-empty body with a missing or broken timers section
            // returns an empty or partly filled array, not null. The capacity of 2 matches the two
            // keys stored.
            timers = new SparseIntArray(2);
            try {
                JSONObject jsonContainer = new JSONObject(body);
                JSONObject timerSection = jsonContainer.getJSONObject("timers");
                int minRefresh = timerSection.getInt("mininumRefreshIntervalSeconds");
                // The keys are TimerKey ordinals, so reordering that enum changes which key each
                // value is stored under.
                timers.put(TwcCfgObject.TimerKey.MIN_REFRESH_SEC.ordinal(), minRefresh);
                // If this value is missing, the minimum refresh already put above stays in the
                // array.
                int autoRefresh = timerSection.getInt("autoRefreshSeconds");
                timers.put(TwcCfgObject.TimerKey.AUTO_REFRESH_AFTER_SEC.ordinal(), autoRefresh);
            } catch (Exception ex) {
                Log.w(TAG, "cfg- parseTimersFromAdJson ex: " + ex);
            }
            if (LOG_CONFIG_FILES) {
                Log.d(TAG, "cfg- parseTimersFromAdJson end");
            }
        }
        return timers;
    }

    public static String parseUnicornUrlFromAdJson(final String body) {
        String unicornUrl = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jsonContainer = new JSONObject(body);
                JSONObject gptJson = jsonContainer.getJSONObject("gpt_url");
                // Null is returned when the gpt_url object or its umuri field is missing.
                unicornUrl = gptJson.getString("umuri");
            } catch (Exception ex) {
                Log.w(TAG, "cfg- parseUnicornUrlFromAdJson ex: " + ex);
            }
            if (LOG_CONFIG_FILES) {
                Log.d(TAG, "cfg- parseUnicornUrlFromAdJson url=" + unicornUrl);
            }
        }
        return unicornUrl;
    }

    /**
     * There is no empty check here: a null xml throws inside the try and the method returns null.
     */
    public static OmnitureUrlManager parseBeaconsFromBeaconXml(final String xml) {
        OmnitureUrlManager container = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            OmnitureXmlContentHandler dataHandler = new OmnitureXmlContentHandler();
            xmlReader.setContentHandler(dataHandler);
            if (LOG_CONFIG_FILES) {
                Log.d(TAG, "cfg- parseBeaconsFromBeaconXml xml.len=" + xml.length());
            }
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            xmlReader.parse(new InputSource(inputStream));
            // The singleton is returned only when parsing finished without an exception; any
            // failure leaves container null.
            container = OmnitureUrlManager.getInstance();
        } catch (Exception ex) {
            Log.e(TAG, "cfg- parseBeaconsFromBeaconXml ex=" + ex);
            ex.printStackTrace();
        }
        return container;
    }

    public static String validateAndCompact(final String rawBody)
    {
        String compactedContent = rawBody;
        // rawBody must be non-null, since startsWith runs outside the try. The prefix must appear
        // at the very start, with no leading whitespace.
        if (rawBody.startsWith("<beacon_config")) {
            Log.w(TAG, "cfg- validateAndCompact found beacon_config xml");
        } else {
            try {
                JSONObject jsonContainer = new JSONObject(rawBody);
                // Re-serializing through JSONObject drops the formatting whitespace, so only JSON
                // that parses is stored.
                compactedContent = jsonContainer.toString();
            } catch (Exception ex) {
                Log.e(TAG, "cfg- validateAndCompact ex: " + ex);
                compactedContent = null;
            }
        }
        return compactedContent;
    }

}
