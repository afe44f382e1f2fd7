package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the weather data server, for tests and the start harness: a small HTTP server on a
 * loopback port that answers from the data file places.json beside it.
 *
 * GET /wxdata/&lt;marker&gt;/get.js?loc=&lt;location key&gt;&amp;key=... returns the member named by the
 * marker (HiradObservation, DailyForecasts, ...) of the place with that key. Times in the data file
 * are seconds from the start of the current UTC day and are served as epoch seconds. An unknown
 * place or marker gets the error document {"type":404,"text":...}.
 *
 * Location look-ups answer {"errors":[...],"results":[location, ...]} from the same file:
 * /wxdata/search/get.js?where=&lt;query&gt; finds the places whose name or city contains the query or
 * whose key or postal code is the query; /wxdata/locations/get.js?lat=..&amp;lng=.. finds the place nearest
 * the position, within NEAR_KM. The web map's geo data, /wxdata/geodata/get.js?type=alerts, storms or
 * hurricanes, are that member of geodata.json beside it, {"&lt;type&gt;":[...]}.
 *
 * It also stands in for the other hosts the app names, reached through it as an HTTP proxy (the
 * JVM's http.proxyHost and http.proxyPort): a request for another host gets the file
 * sites/&lt;host&gt;/&lt;path&gt; beside it, and the beacon host answers every request with an empty
 * body. The daily factoid feed, /mobile/android/factoids/&lt;kind&gt;/&lt;MMdd&gt;.xml on any host, is made
 * from factoids.txt beside it: the factoids of that kind for that day or for every day. The traffic
 * camera search answers from cameras.txt beside it, by distance from the asked position, and the
 * older help page, /wireless/google/help/... on any host, is help.html beside it. The older map's
 * weather tiles, /&lt;layer&gt;/&lt;frame time&gt;/&lt;zoom&gt;/&lt;x&gt;/&lt;y&gt;.png, are drawn for the request, and its
 * point layers, /&lt;type&gt;?n=..&amp;s=..&amp;e=..&amp;w=.., are the lines of points.txt inside the box. The
 * requests that arrive are kept, in order, as host and path with query.
 */
public final class DataServer {

    /** Members that hold times. */
    private static final Set<String> TIME_FIELDS = new HashSet<String>(Arrays.asList("date", "validDate", "dateTime", "sunrise", "sunset"));

    /** How near a position must be to a place to be at it. */
    private static final double NEAR_KM = 50;

    /** The host that counts beacons. */
    private static final String BEACON_HOST = "beacons.weather.example";

    /** The host of the older map's weather tiles. */
    private static final String TILE_HOST = "tiles.weather.example";

    /** The host of the older map's point layers. */
    private static final String POINTS_HOST = "points.weather.example";

    /** The host of the traffic camera search. */
    private static final String CAMERA_HOST = "www.weatherbonk.com";

    private final HttpServer server;
    private final File folder;
    private final JSONArray places;
    private final List<String> requestLog = new CopyOnWriteArrayList<String>();
    private final AtomicInteger requests = new AtomicInteger();

    private DataServer(File folder, JSONArray places) throws IOException {
        this.folder = folder;
        this.places = places;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                final URI uri = exchange.getRequestURI();
                final String host = uri.getHost() != null ? uri.getHost() : "127.0.0.1";
                requestLog.add(host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                int status = 200;
                byte[] bytes;
                if (host.equals("127.0.0.1") || host.equals("localhost")) {
                    String body;
                    try {
                        body = answer(uri.getPath(), query(uri.getRawQuery()));
                    } catch (JSONException e) {
                        body = error(500, e.toString());
                    }
                    bytes = body.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                } else if (host.equals(BEACON_HOST)) {
                    bytes = new byte[0];
                } else if (host.equals(CAMERA_HOST) && uri.getPath().equals("/servlet/GenericAggregator")) {
                    try {
                        bytes = cameras(query(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8);
                    } catch (JSONException e) {
                        status = 500;
                        bytes = e.toString().getBytes(StandardCharsets.UTF_8);
                    }
                } else if (host.equals(TILE_HOST) && uri.getPath().matches("/\\w+/\\d+/\\d+/\\d+/\\d+\\.png")) {
                    final String[] parts = uri.getPath().substring(1, uri.getPath().length() - 4).split("/");
                    bytes = tile(parts[0], Long.parseLong(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
                } else if (host.equals(POINTS_HOST)) {
                    bytes = points(uri.getPath().substring(1), query(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8);
                } else if (uri.getPath().startsWith("/wireless/google/help/")) {
                    bytes = Files.readAllBytes(new File(folder, "help.html").toPath());
                } else if (uri.getPath().matches("/mobile/android/factoids/\\w+/\\d{4}\\.xml")) {
                    bytes = factoids(uri.getPath().split("/")[4], uri.getPath().split("/")[5].substring(0, 4)).getBytes(StandardCharsets.UTF_8);
                } else {
                    final File document = new File(new File(new File(folder, "sites"), host), uri.getPath());
                    if (document.isFile()) {
                        bytes = Files.readAllBytes(document.toPath());
                    } else {
                        status = 404;
                        bytes = ("No " + uri).getBytes(StandardCharsets.UTF_8);
                    }
                }
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts a server on a free loopback port, answering from the places.json in the folder. */
    public static DataServer start(File folder) throws IOException, JSONException {
        final String text = new String(Files.readAllBytes(new File(folder, "places.json").toPath()), StandardCharsets.UTF_8);
        return new DataServer(folder, new JSONObject(text).getJSONArray("places"));
    }

    /** The base URL to give the app's data server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests have arrived. */
    public int getRequestCount() {
        return requests.get();
    }

    /** The requests so far, each as host and path with query. */
    public List<String> getRequestLog() {
        return requestLog;
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String path, Map<String, String> query) throws JSONException {
        final String[] parts = path.split("/");
        if ("/wxdata/search/get.js".equals(path)) {
            return search(query.get("where"));
        }
        if ("/wxdata/locations/get.js".equals(path)) {
            return nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
        }
        if ("/wxdata/geodata/get.js".equals(path)) {
            return geoData(query.get("type"));
        }
        if (parts.length == 4 && "wxdata".equals(parts[1]) && "get.js".equals(parts[3])) {
            final JSONObject place = findPlace(query.get("loc"));
            if (place == null || !place.has(parts[2])) {
                return error(404, "No " + parts[2] + " for location " + query.get("loc"));
            }
            return shiftTimes(place.get(parts[2]), System.currentTimeMillis() / 1000 / 86400 * 86400).toString();
        }
        return error(404, "Unknown request " + path);
    }

    /**
     * The web map's alerts, storms or hurricanes from geodata.json, with their times set from now:
     * a storm cell was seen minutesAgo, a hurricane position is valid hoursAhead.
     */
    private String geoData(String type) throws JSONException {
        final JSONObject all;
        try {
            all = new JSONObject(new String(Files.readAllBytes(new File(folder, "geodata.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return error(500, e.toString());
        }
        if (type == null || !all.has(type)) {
            return error(404, "No geo data " + type);
        }
        final long now = System.currentTimeMillis();
        final java.text.SimpleDateFormat hour = new java.text.SimpleDateFormat("EEE MMM d h a z", java.util.Locale.US);
        final JSONArray items = all.getJSONArray(type);
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            if (item.has("minutesAgo")) {
                item.put("validTime", now - item.getLong("minutesAgo") * 60000);
            }
            final JSONArray positions = item.optJSONArray("positions");
            for (int p = 0; positions != null && p < positions.length(); p++) {
                positions.getJSONObject(p).put("validTime", hour.format(new java.util.Date(now / 3600000 * 3600000 + positions.getJSONObject(p).getLong("hoursAhead") * 3600000)));
            }
        }
        return new JSONObject().put(type, items).toString();
    }

    private String search(String where) throws JSONException {
        final String wanted = where.trim().toLowerCase(java.util.Locale.US);
        final JSONArray results = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            final JSONObject location = places.getJSONObject(i).getJSONObject("location");
            if (wanted.length() > 0 && (location.getString("key").equalsIgnoreCase(wanted) || location.getString("name").toLowerCase(java.util.Locale.US).contains(wanted)
                    || location.optString("city").toLowerCase(java.util.Locale.US).contains(wanted) || wanted.equals(location.optString("zip")))) {
                results.put(location);
            }
        }
        return new JSONObject().put("errors", new JSONArray()).put("results", results).toString();
    }

    private String nearest(double lat, double lng) throws JSONException {
        JSONObject best = null;
        double bestKm = NEAR_KM;
        for (int i = 0; i < places.length(); i++) {
            final JSONObject location = places.getJSONObject(i).getJSONObject("location");
            final double km = distanceKm(lat, lng, location.getDouble("lat"), location.getDouble("lng"));
            if (km <= bestKm) {
                best = location;
                bestKm = km;
            }
        }
        if (best == null) {
            return new JSONObject().put("errors", new JSONArray().put("No location near " + lat + "," + lng)).toString();
        }
        return new JSONObject().put("errors", new JSONArray()).put("results", new JSONArray().put(best)).toString();
    }

    /** Great-circle distance. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The factoid feed of a kind for a day, MMdd. */
    private String factoids(String kind, String day) throws IOException {
        final StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed promptDate=\"" + day + "\">\n");
        for (String line : Files.readAllLines(new File(folder, "factoids.txt").toPath(), StandardCharsets.UTF_8)) {
            final String[] parts = line.split("\\|");
            if (!line.startsWith("#") && parts.length == 4 && parts[0].equals(kind) && (parts[1].equals("*") || parts[1].equals(day))) {
                feed.append("<factoid><title>").append(parts[2]).append("</title><description>").append(parts[3]).append("</description></factoid>\n");
            }
        }
        return feed.append("</feed>\n").toString();
    }

    /**
     * The traffic camera search: the cameras of cameras.txt within NEAR_KM of the position in
     * where=lat,lon, or of the place named by locId or by where=zip, paged by startAt and
     * numResultsPerPage; each image is the one placeholder picture.
     */
    private String cameras(Map<String, String> query) throws IOException, JSONException {
        final String where = query.containsKey("locId") ? query.get("locId") : query.get("where");
        double lat = Double.NaN;
        double lng = Double.NaN;
        if (where != null && where.matches("-?[\\d.]+,-?[\\d.]+")) {
            lat = Double.parseDouble(where.split(",")[0]);
            lng = Double.parseDouble(where.split(",")[1]);
        } else if (where != null) {
            final JSONArray found = new JSONObject(search(where)).getJSONArray("results");
            if (found.length() > 0) {
                lat = found.getJSONObject(0).getDouble("lat");
                lng = found.getJSONObject(0).getDouble("lng");
            }
        }
        final List<String[]> near = new java.util.ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(folder, "cameras.txt").toPath(), StandardCharsets.UTF_8)) {
            final String[] parts = line.split("\\|");
            if (!line.startsWith("#") && parts.length == 5 && distanceKm(lat, lng, Double.parseDouble(parts[1]), Double.parseDouble(parts[2])) <= NEAR_KM) {
                near.add(parts);
            }
        }
        final int start = query.containsKey("startAt") ? Integer.parseInt(query.get("startAt")) : 0;
        final int count = query.containsKey("numResultsPerPage") ? Integer.parseInt(query.get("numResultsPerPage")) : near.size();
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<cams totalResults=\"" + near.size() + "\">\n");
        for (String[] camera : near.subList(Math.min(start, near.size()), Math.min(start + count, near.size()))) {
            xml.append("<camInfo id=\"").append(camera[0]).append("\"><point lat=\"").append(camera[1]).append("\" lng=\"").append(camera[2])
                    .append("\"/><name>").append(camera[3]).append("</name><imageUrl>http://images.weather.example/cams/camera.png?cam=").append(camera[0])
                    .append("</imageUrl><siteUrl>http://").append(CAMERA_HOST).append("/cams/").append(camera[0]).append("</siteUrl><attr>")
                    .append(camera[4]).append("</attr></camInfo>\n");
        }
        return xml.append("</cams>\n").toString();
    }

    /** The points of a layer inside the box n, s, e, w (degrees), a line each as in points.txt. */
    private String points(String type, Map<String, String> box) throws IOException {
        final StringBuilder found = new StringBuilder();
        for (String line : Files.readAllLines(new File(folder, "points.txt").toPath(), StandardCharsets.UTF_8)) {
            final String[] parts = line.split("\\|");
            if (!line.startsWith("#") && parts.length == 5 && parts[0].equals(type)) {
                final double lat = Double.parseDouble(parts[2]);
                final double lng = Double.parseDouble(parts[3]);
                if (lat <= Double.parseDouble(box.get("n")) && lat >= Double.parseDouble(box.get("s"))
                        && lng <= Double.parseDouble(box.get("e")) && lng >= Double.parseDouble(box.get("w"))) {
                    found.append(line).append('\n');
                }
            }
        }
        return found.toString();
    }

    /**
     * A 256-pixel weather tile, made from the request: the layer gives the colour, and the frame
     * time and the tile's place move a band of weather across it, so every layer, frame and tile
     * differs.
     */
    static byte[] tile(String layer, long time, int zoom, int x, int y) throws IOException {
        final int colour = layer.hashCode() & 0xFFFFFF;
        final int shift = (int) (time / 60000 % 256);
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int row = 0; row < 256; row++) {
            raw.write(0);
            for (int column = 0; column < 256; column++) {
                final boolean band = ((column + row + shift + 37 * x + 53 * y + zoom) & 127) < 48;
                raw.write(colour >> 16);
                raw.write(colour >> 8 & 0xFF);
                raw.write(colour & 0xFF);
                raw.write(band ? 160 : 0);
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        final ByteBuffer header = ByteBuffer.allocate(13).putInt(256).putInt(256).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        final DeflaterOutputStream out = new DeflaterOutputStream(deflated);
        raw.writeTo(out);
        out.close();
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        final CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private JSONObject findPlace(String key) throws JSONException {
        for (int i = 0; i < places.length(); i++) {
            final JSONObject place = places.getJSONObject(i);
            if (place.getJSONObject("location").getString("key").equals(key)) {
                return place;
            }
        }
        return null;
    }

    /** A copy of the value with each time member moved from the start of the day to the given day. */
    private static Object shiftTimes(Object value, long dayStart) throws JSONException {
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final JSONArray copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                copy.put(shiftTimes(array.get(i), dayStart));
            }
            return copy;
        }
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final JSONObject copy = new JSONObject();
            for (Iterator<String> names = object.keys(); names.hasNext();) {
                final String name = names.next();
                copy.put(name, TIME_FIELDS.contains(name) ? object.getLong(name) + dayStart : shiftTimes(object.get(name), dayStart));
            }
            return copy;
        }
        return value;
    }

    private static String error(int type, String text) {
        return "{\"type\":" + type + ",\"text\":" + JSONObject.quote(text) + "}";
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return result;
    }
}
