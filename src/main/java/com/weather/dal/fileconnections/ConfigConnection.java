package com.weather.dal.fileconnections;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.io.Files;
import com.weather.dal.DataAccessLayer;
import com.weather.dal.cache.BaseCache;
import com.weather.dal.cache.FileCache;
import com.weather.dal.cache.FileCacheLoader;
import com.weather.dal.cache.MemCache;
import com.weather.dal.cache.ObjectBuilder;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.UnCachedConnection;
import com.weather.dal.system.EventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.HttpResponse;

/**
 * This class provides connections to pull configuration files from the network. It provides asynchronous and synchronous (blocking calls) to obtain the config files and has
 * caching that can be configured individually for each connection.
 * 
 * All configuration files will be shipped with the client within the raw folder and be returned from the disk cache if the actual server request fails
 * 
 * @param <V> The type of object that is returned from this connection.
 */
public class ConfigConnection<V> {

    /** The Constant TAG. */
    private static final String TAG = "ConfigConnection";

    /** The object cache expiration (in minutes) */
    private static final int OBJECT_CACHE_EXPIRATION = 60;

    /** The file cache expiration (in minutes) */
    private static final int FILE_CACHE_EXPIRATION = 360;

    /** The List of all ConfigConnection caches:. */
    private static final List<ConfigConnection<?>> CACHES = new CopyOnWriteArrayList<ConfigConnection<?>>();

    /**
     * An event handler that invalidates the various ConfigConnection caches on various events in the system. It is run when the application returns to the foreground.
     */
    public static final EventHandler EVENT_HANDLER = new MyHandler();

    /** The object builder used to generate actual objects. */
    private final ObjectBuilder<V> objectBuilder;

    /** The net receiver client. */
    @CheckForNull
    private final Receiver<V> clientReceiver;

    /** The cache loader for the mem cache. */
    private final CacheLoader<ConfigConnectionKey, V> objectLoader;

    /** The in-memory object cache. */
    private final MemCache<ConfigConnectionKey, V> objectCache;

    /** The disk FileCache to store the raw files. */
    private final FileCache<ActiveConfigConnectionKey> fileCache;

    /**
     * Creates a ConfigConnection object with the specified configuration
     * 
     * @param objectBuilder The object builder used to generate actual objects.
     * @param cacheId The ID used to store the disk cache.
     * @param cacheSize The maximum size of the object and file caches.
     * @param client The receiver
     */
    protected ConfigConnection(final ObjectBuilder<V> objectBuilder, final String cacheId, int cacheSize, @Nullable final Receiver<V> client) {
        // Every field is final and set here, so an instance is complete before it is registered in
        // CACHES.
        this.objectBuilder = objectBuilder;
        this.clientReceiver = client;
        this.objectLoader = new ObjectLoader();
        // Objects expire after 60 minutes and files after 360, so rebuilds from disk outnumber
        // file reloads.
        this.objectCache = new MemCache<ConfigConnectionKey, V>(this.objectLoader, cacheSize, OBJECT_CACHE_EXPIRATION, EnumSet.noneOf(BaseCache.Policy.class), null);
        final ConfigConnectionFileCacheLoader fileConnectionLoader = new ConfigConnectionFileCacheLoader();
        // APP_DIR is passed here, while FileBackedConnectionCache passes CACHE_DIR.
        this.fileCache = new FileCache<ActiveConfigConnectionKey>(fileConnectionLoader, cacheSize, FILE_CACHE_EXPIRATION, cacheId,
                FileCache.FileCacheDirectory.APP_DIR, null);
        // NOTE: DON'T FETCH DATA IN THE CONSTRUCTOR, DOESN'T MAKE SENSE IN THE CALLBACK CASE.
        CACHES.add(this);
    }

    /**
     * Data is pulled out of the memory cache or, if needed, the last good file or raw resource and converted into a data object (this method is synchronous and returns the
     * object directly).
     * 
     * @param key The config connection key used to fetch the resource.
     * @return The data object produced by the object builder.
     * @throws Exception Handles server timeouts.
     */
    @Nonnull
    public V fetch(ConfigConnectionKey key) throws Exception {
        // Logs key.getRawFileName() before the null check, so a null key fails here with a
        // NullPointerException rather than at the precondition.
        Log.d(TAG, "fetch(" + key.getRawFileName() + ")");
        Preconditions.checkNotNull(key);
        // A miss goes to ObjectLoader, which reads the file cache and may start a network refresh.
        return this.objectCache.fetch(key, false);
    }

    /**
     * Loads objects for the mem cache from the file cache.
     */
    private class ObjectLoader extends CacheLoader<ConfigConnectionKey, V> {
        @Nonnull
        @Override
        public V load(ConfigConnectionKey key) throws Exception {
            Log.d(TAG, "Not found in Object Cache:" + key.getRawFileName());
            // Passes true so a miss in the file cache also starts a background download; the
            // returned file still holds the older contents.
            final String fileName = ConfigConnection.this.fileCache.fetch(new ActiveConfigConnectionKey(key, true), false);
            final File file = new File(fileName);
            // Decoded with the platform default charset, the same one used when the download is
            // written back.
            final String contents = Files.toString(file, Charset.defaultCharset());
            return ConfigConnection.this.objectBuilder.build(contents);
        }
    }

    /**
     * Supplies file contents from the last good file or the raw resource, optionally refreshing from the network.
     */
    private class ConfigConnectionFileCacheLoader extends FileCacheLoader<ActiveConfigConnectionKey> {

        @Override
        @SuppressLint("DefaultLocale")
        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "LB - String.getBytes uses the default charset, which is always UTF-8 in Android, so no problem.")
        public InputStream getContents(ActiveConfigConnectionKey key) throws Exception {

            // Needs DataAccessLayer to hold an app context before any load.
            final Context context = DataAccessLayer.getAppContext();

            // Get the most recent file version we have available (either a cached copy from the network, or the raw file):
            final InputStream ret;

            // The last good download lives under the raw file name in app private storage and
            // takes precedence over the bundled resource.
            final File lastGoodFile= context.getFileStreamPath(key.getRawFileName());
            if (lastGoodFile != null && lastGoodFile.exists()) {
                Log.d(TAG, "Reading from last good file: " + key.getRawFileName());

                ret = new FileInputStream(lastGoodFile);
            } else {
                Log.d(TAG, "Reading from raw: " + key.getRawFileName());

                // The raw file name must match a resource in the raw folder; getIdentifier returns
                // 0 when none exists, and openRawResource then throws.
                int rawResourceId = context.getResources().getIdentifier(key.getRawFileName(), "raw", context.getPackageName());
                ret = context.getResources().openRawResource(rawResourceId);
            }

            // If we were asked to make a network connection, start that (and don't wait for it). If this
            // request succeeds, we will overwrite the file for future reads, but this call will use the file as read above:
            if (key.makeNetworkConnection()) {

                final String url = key.getUrl();

                Log.d(TAG, "Requesting over network: " + url);

                // Fire off a new unCachedConnection. There is a risk here of markup code being returned rather than
                // An actual file (from firewalls or other applications returning code). The receiver checks for it:
                final UnCachedConnection httpResponseRequest = new UnCachedConnection();
                // The key doubles as the data object handed back to the receiver.
                httpResponseRequest.asyncFetch(url, new HttpResponseReceiver(key), key);
            }

            // Returned before the download finishes, so the caller sees the older copy.
            return ret;
        }

        /**
         * Receives response from the HTTP request to create a new file
         */
        private class HttpResponseReceiver implements Receiver<HttpResponse> {

            /** The cache key */
            private final ConfigConnectionKey key;

            /**
             * Instantiates a new receiver.
             * 
             * @param key The cache key (URL and file name)
             */
            private HttpResponseReceiver(ConfigConnectionKey key) {
                this.key = key;
            }

            @Override
            public void onError(Throwable thrown, Object data) {
                // Without a client receiver, network errors are dropped.
                if (ConfigConnection.this.clientReceiver != null) {
                    ConfigConnection.this.clientReceiver.onError(thrown, data);
                }
            }

            @SuppressLint("DefaultLocale")
            @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "LB - String.getBytes uses the default charset, which is always UTF-8 in Android, so no problem.")
            @Override
            public void onCompletion(HttpResponse httpResponse, Object data) {

                FileOutputStream out = null;
                try {
                    final String contents = NetRequest.toString(httpResponse);
                    // Only the first 30 characters are checked, lower-cased with a fixed locale,
                    // so an HTML page further into the body passes as a valid config.
                    final String head = contents.substring(0, Math.min(30, contents.length())).toLowerCase(Locale.ENGLISH);
                    if (head.contains("<html") || head.contains("<!doctype html")) {
                        Log.w(TAG, "Config file returned from server with HTML formatted error: " + this.key.getUrl());
                        // Thrown so the general catch below reports it to the client, and the file
                        // is never overwritten.
                        throw new RuntimeException(contents);
                    }

                    // Write the new file:
                    final Context context = DataAccessLayer.getAppContext();
                    // MODE_PRIVATE replaces the last good file that getContents reads on its next
                    // call.
                    out = context.openFileOutput(this.key.getRawFileName(), Context.MODE_PRIVATE);

                    final byte[] buffer = contents.getBytes();
                    out.write(buffer, 0, buffer.length);
                    // Closed here so the file is complete before the caches are refreshed; the
                    // close in finally then repeats harmlessly.
                    out.close();

                    // Clear the cache:
                    objectCache.invalidate(this.key);
                    // Passes false to reload the file cache from the new file without starting
                    // another download, which would loop.
                    fileCache.fetch(new ActiveConfigConnectionKey(key, false), true);

                    if (clientReceiver != null) {
                        // The client gets a freshly built object; building again here means a
                        // malformed file reaches the client as onError.
                        clientReceiver.onCompletion(objectBuilder.build(contents), data);
                    }
                } catch (IOException e) {
                    if (clientReceiver != null) {
                        clientReceiver.onError(e, data);
                    }
                } catch (Exception e) {
                    if (clientReceiver != null) {
                        clientReceiver.onError(e, data);
                    }
                } finally {
                    // Releases the stream on any failure after the file is opened.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }
    }

    /**
     * The Class MyHandler, invalidates all ConfigConnection caches when the weather controller is created or resumed.
     */
    private static class MyHandler extends EventHandler {

        /**
         * Instantiates a new my handler.
         */
        public MyHandler() {
            // Registers under the shared TAG.
            super(TAG);
        }

        @Override
        protected void onWeatherControllerResume() {
            invalidateCaches();
        }

        @Override
        protected void onWeatherControllerCreate() {
            invalidateCaches();
        }

        /**
         * Invalidate all the caches managed by classes in this package (ConfigConnection).
         */
        private void invalidateCaches() {
            Log.i(TAG, "Invalidating all configConnection caches on startup:");
            // CACHES is copy-on-write, so connections built while this loop runs do not disturb
            // it.
            for (ConfigConnection<?> cache : CACHES) {
                cache.invalidateAll();
            }
        }
    }

    /**
     * Clears the caches.
     */
    public void invalidateAll() {
        // Files go first so that an object reloaded in between does not come from a stale file.
        this.fileCache.invalidateAll();
        this.objectCache.invalidateAll();
    }
}
