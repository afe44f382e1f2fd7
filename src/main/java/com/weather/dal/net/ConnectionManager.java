/*
 * Holds one process-wide Apache HttpClient, configured once in the private constructor, which
 * NetRequest uses for its requests. The client shares a thread-safe pool of up to seven
 * connections. It asks servers for gzip and swaps gzip-encoded response entities for decompressing
 * wrappers, so callers read plain bytes. It also keeps a lock-guarded list of in-flight
 * NetRequests that abortRequests can cancel together; NetRequest adds itself with startRequest and
 * removes itself with endRequest.
 */
package com.weather.dal.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class ConnectionManager {
    /**
     * Built with an empty proxy string, so initParams sets no fixed proxy and routing is left to
     * the system ProxySelector.
     */
    public static final ConnectionManager INSTANCE; static {
        INSTANCE = new ConnectionManager("");
    }

    // maximum number of threads
    private static final int MAX_THREADS = 7;
    /**
     * Both timeouts are in milliseconds and are only starting values; NetRequest.setTimeouts
     * writes each request's own values into the client's params before it executes.
     */
    public static final int DATA_TIMEOUT = 12000;
    public static final int CONNECTION_TIMEOUT = 12000;
    private static final String USER_AGENT = "Google/TWC";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Guards activeNetRequests so that adding, removing and the abort loop never interleave.
     */
    private final Object requestListLock = new Object();
    private final List<NetRequest> activeNetRequests = new ArrayList<NetRequest>();
    public final DefaultHttpClient client;
    private final ClientConnectionManager manager;

    private ConnectionManager(final String proxy) {
        final HttpParams params = initParams(proxy);
        final SchemeRegistry schemeRegistry = initRegistry();
        // A thread-safe manager is needed because this one client is shared by every NetRequest;
        // its pool limits come from params.
        manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        manager.closeIdleConnections(5, TimeUnit.SECONDS);

        client = new DefaultHttpClient(manager, params);
        // Routes follow the system's proxy settings (http.proxyHost and http.proxyPort).
        client.setRoutePlanner(new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault()));
        client.addRequestInterceptor(new GzipAcceptRequestInterceptor());
        // With this interceptor, any entity whose Content-Encoding lists gzip reaches callers
        // already wrapped for decompression.
        client.addResponseInterceptor(new GzipResponseInterceptor());
    }

    private static HttpParams initParams(String proxy) {
        final HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, MAX_THREADS);
        // The per-route cap equals the total cap, so requests to a single host can take all seven
        // pooled connections.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_THREADS));

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Stale checking is off, which saves a check per request; a pooled connection the server
        // has closed then fails as an IOException, which NetRequest's retry logic sees.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
        HttpClientParams.setRedirecting(params, true);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);

        if (proxy != null && proxy.length() > 0) {
            HttpHost httpproxy = new HttpHost(proxy, 8888, "http");
            params.setParameter("http.route.default-proxy", httpproxy);
        }

        return params;
    }

    private static SchemeRegistry initRegistry() {
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain http on default port 80 is registered, so the connection manager can open
        // connections only for http URLs.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return schemeRegistry;
    }

    /**
     * Tracks the http requests that are being made
     */
    public void startRequest(final NetRequest request) {
        synchronized (requestListLock) {
            activeNetRequests.add(request);
        }
    }


    /**
     * Removes one matching entry; it does nothing when the request is not in the list.
     */
    public void endRequest(final NetRequest request) {
        synchronized (requestListLock) {
            activeNetRequests.remove(request);
        }
    }

    /**
     * Calls abortRequest on every tracked request while holding the lock, but leaves the entries
     * in the list; each is removed only by its own endRequest. An aborted NetRequest sees
     * isAborted() in setRetry and stops instead of retrying.
     */
    public void abortRequests() {
        Log.d("DAL","lrb abortRequests");
        synchronized (requestListLock) {
            for (final NetRequest r : activeNetRequests) {
                Log.d("DAL","lrb aborting:"+r.getUrl());
                r.abortRequest();
            }
        }
    }

    /**
     * Utility class to trigger the connection closing when the stream is finished.
     */
    private static class GZIPInputStreamWithCloseOnRead extends GZIPInputStream {

        public GZIPInputStreamWithCloseOnRead(final InputStream is)
                throws IOException {
            super(is);
        }
        @Override
        public void close() throws IOException {
            super.close();
        }
        @Override
        public int read(final byte[] buffer) throws IOException {
            // A negative count marks end of stream, so the stream closes itself; a caller that
            // reads to the end without calling close still ends the underlying response content.
            final int cnt = super.read(buffer);
            if (cnt < 0) {
                close();
            }
            return cnt;
        }
        @Override
        public int read(final byte[] buffer, final int offset, final int byteCount) throws IOException {
            // Same end-of-stream close as the array-only read above.
            final int cnt = super.read(buffer, offset, byteCount);
            if (cnt < 0) {
                close();
            }
            return cnt;
        }

    }

    /**
     * Utility class for decompressing GZIP HttpEntities
     */
    static final class GzipDecompressingEntity extends HttpEntityWrapper {

        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }
        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {
            // the wrapped entity's getContent() decides about repeatability
            return new GZIPInputStreamWithCloseOnRead(wrappedEntity.getContent());
        }
        @Override
        public long getContentLength() {
            // length of uncompressed content not known in advance
            return -1;
        }
        /**
         * Streams the decompressed bytes to outstream through a 1 KB buffer until read returns -1;
         * the finally closes the gzip stream even if a write fails.
         */
        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
            final byte[] buffer = new byte[1024];
            InputStream is = null;
            try {
                is = getContent();
                while (true) {
                    final int actualRead = is.read(buffer);
                    if (actualRead == -1 /*EOF*/) {
                        break;
                    }
                    outstream.write(buffer, 0, actualRead);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    /**
     * Utility class for notifying the server that the client supports GZIP
     */
    private static final class GzipAcceptRequestInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            try {
                // An Accept-Encoding header the caller already set is kept; otherwise gzip is
                // requested. Any exception while editing headers is swallowed so the request still
                // goes out.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            } catch (final Exception e) {
                // ignored
            }
        }
    }

    /**
     * Utility class for handling GZIP responses
     */
    private static final class GzipResponseInterceptor implements HttpResponseInterceptor {
        @Override
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    for (final HeaderElement element: ceheader.getElements()) {
                        // The match is case-insensitive over each element of Content-Encoding, so
                        // GZIP or "identity, gzip" both match; the entity is wrapped once and the
                        // loop stops.
                        if (element.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        }
    }
}
