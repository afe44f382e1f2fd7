package com.weather.dal.weatherconnections;

import android.net.Uri;

import com.weather.dal.TwcDataServer;
import com.weather.dal.cache.ObjectBuilder;
import com.weather.dal.fileconnections.FileBackedConnectionCache;
import com.weather.dal.fileconnections.FileBackedConnectionCacheBuilder;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.json.JSONException;

/**
 * Fetches one kind of weather data for a location from the data server,
 * {@code <server>/wxdata/<marker>/get.js?loc=<location key>&key=<DS2 key>}. The response text is
 * cached in memory and on disk for the expiration time, under the cache id; each request parses it
 * for its location.
 *
 * @param <T> the parsed result
 */
public abstract class WeatherDataConnection<T> {

    private static final int CACHE_SIZE = 20;

    /** Every connection, so that a refresh reaches them all. */
    static final List<WeatherDataConnection<?>> CONNECTIONS = new CopyOnWriteArrayList<WeatherDataConnection<?>>();

    private final String marker;
    private final FileBackedConnectionCache<String> cache;

    protected WeatherDataConnection(int expirationInMinutes, String cacheId, String marker) {
        this.marker = marker;
        cache = new FileBackedConnectionCacheBuilder<String>().cacheMaxSize(CACHE_SIZE).expirationInMinutes(expirationInMinutes)
                .fileCacheId(cacheId).objectBuilder(new ObjectBuilder<String>() {
                    @Override
                    public String build(String contents) {
                        // The raw text is what gets cached, so parsing happens again on every
                        // request, per location.
                        return contents;
                    }
                }, true).build();
        // Every subclass instance joins the list in this constructor. The CopyOnWriteArrayList
        // lets a refresh loop over the list while other connections are added.
        CONNECTIONS.add(this);
    }

    /**
     * Fetches the data for the location, from the cache unless a request is forced, and hands the
     * parsed result or the error to the receiver on a worker thread.
     */
    public void requestData(final TwcLocation location, final Receiver<T> receiver, @Nullable Object userData, boolean forceRequest) {
        cache.asyncFetch(buildUrl(location), forceRequest, new Receiver<String>() {
            @Override
            public void onCompletion(String contents, Object data) {
                final T result;
                // A parse failure goes to onError and returns, so the receiver gets exactly one
                // callback per request.
                try {
                    result = parse(contents, location);
                } catch (Exception e) {
                    receiver.onError(e, data);
                    return;
                }
                receiver.onCompletion(result, data);
            }

            @Override
            public void onError(Throwable thrown, Object data) {
                receiver.onError(thrown, data);
            }
        }, userData);
    }

    /** Fetches the location's data again, on the calling thread. */
    void refresh(TwcLocation location) throws Exception {
        // The forced fetch's result is dropped; only what it leaves in the cache matters here.
        cache.fetch(buildUrl(location), true);
    }

    public abstract T parse(String contents, TwcLocation location) throws IOException, JSONException;

    private String buildUrl(TwcLocation location) {
        // requestData and refresh both pass this same URL to the cache. Only the location key is
        // URI-encoded; the server URL and key go in as they are.
        return TwcDataServer.getServerUrl() + "/wxdata/" + marker + "/get.js?loc=" + Uri.encode(location.getKey())
                + "&key=" + TwcDataServer.getDs2Key();
    }
}
