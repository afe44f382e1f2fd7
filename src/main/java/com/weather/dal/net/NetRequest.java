/*
 * Runs one HTTP request through the shared ConnectionManager client, with a connectivity check,
 * per-request timeouts and retries. Static helpers then turn a response into a string, a buffered
 * stream or a bitmap. run() builds a fresh request object for each attempt and registers itself
 * with ConnectionManager so abortRequests can cancel it. On an IOException or RuntimeException it
 * drains the partial response and asks setRetry and retryRequest whether to try again. Every
 * instance shares one static cookie store through a shared HttpContext, so cookies from one
 * response go out on later requests.
 */
package com.weather.dal.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.weather.dal.DataAccessLayer;
import com.weather.dal.Logging;
import com.weather.dal.exceptions.DalException;
import com.weather.dal.exceptions.NetworkUnavailableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class NetRequest {
	private static final int INTERVAL = 200;
	private static final String TAG = "NetRequest";
    /**
     * Static so cookies persist across every NetRequest in the process; the static block attaches
     * it to localContext.
     */
    private static BasicCookieStore cookieStore = new BasicCookieStore();
    private static HttpContext localContext = new BasicHttpContext();
    private DefaultHttpClient httpClient = ConnectionManager.INSTANCE.client;
    private final String url;
    private final RequestMethod requestMethod;
    private final int maxRetries;
    private final int dataTimeout;
    private final int connectionTimeout; 
    /**
     * Counts the attempts made by run(); retryRequest stops once this exceeds maxRetries.
     */
    private int executionCount;
    /**
     * Holds the current attempt's request so abortRequest, reached through
     * ConnectionManager.abortRequests, can cancel it; it is replaced on each attempt.
     */
    HttpRequestBase httpRequest;

    static {
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

	public NetRequest(String url, RequestParams params) {
		this.url = url.trim();
		requestMethod = params.getRequestMethod();
		maxRetries = params.getMaxRetries();
		dataTimeout = params.getDataTimeout();
		connectionTimeout = params.getConnectionTimeout();
		executionCount = 0;
	}

	public HttpResponse run() throws Exception {
		boolean retry = true;
		boolean success = false;
        Exception cause = null;
        HttpResponse httpResponse = null;
        Stopwatch watch = Stopwatch.createStarted();
        // Without an active or connecting network no attempt is made, and run() throws
        // NetworkUnavailableException.
        if (isConnected()) {
            while (retry) {
                try {
                    Log.d(TAG, requestMethod + ":" + url);
                    if (Logging.LOG_FILE_CACHE || Logging.LOG_ALL) {
                        Log.d("FileCacheLoader", requestMethod + ":" + url);
                    }
                    executionCount++;
                    // Each attempt builds a fresh request object from requestMethod; for example,
                    // POST moves the query string into a form body.
                    httpRequest = requestMethod.newRequestObject(url);
                    setTimeouts();
                    ConnectionManager.INSTANCE.startRequest(this);
                    httpResponse = ConnectionManager.INSTANCE.client.execute(httpRequest, localContext);
                    final int responseCode = httpResponse.getStatusLine().getStatusCode();
                    // A 404 is turned into a SocketTimeoutException, which retryRequest never
                    // retries, so the catch below drains the response and run() fails after one
                    // attempt.
                    if (responseCode == 404) {
                        throw new SocketTimeoutException("Response Code:" + responseCode);
                    }
                    success = true;
                    retry = false;
                } catch (IOException ioe) {
                    cause = ioe;
                    // Draining the entity lets the connection go back to the pool before any
                    // retry; consumeContent ignores a null response.
                    consumeContent(httpResponse);
                    retry = setRetry(httpResponse, ioe);
                } catch (RuntimeException e) {
                    cause = e;
                    consumeContent(httpResponse);
                    retry = setRetry(httpResponse, e);
                }
            }
        } else {
            cause = new NetworkUnavailableException(url);
        }
        // On failure with maxRetries 3, the fourth failed attempt leaves executionCount at 4 > 3,
        // so the message notes exhausted retries; the saved cause is then rethrown.
        if (success && httpResponse != null) {
            Log.d(TAG, "Done: " + url + " - " + watch);
        } else {
            String errorMessage = "NetRequest failure ";
            if (executionCount > maxRetries) {
                errorMessage += "- retries exhausted ";
            }
            if (cause != null) {
                errorMessage += "- " + cause.toString();
                Log.w(TAG, "DAL- " + errorMessage + ": " + url);
                throw cause;
            }
        }
		// Only reached when run() has not thrown.
		ConnectionManager.INSTANCE.endRequest(this);
       return httpResponse;
	}

	private boolean setRetry(HttpResponse httpResponse, Exception e) {
		boolean retry;
		// An aborted request is never retried.
		if (httpRequest != null && httpRequest.isAborted()) {
            if (Logging.LOG_FILE_CACHE || Logging.LOG_ALL) {
                Log.d(TAG, "DAL- Http request was aborted:" + url);
            }
			retry = false;
		} else {
			retry = retryRequest(e, localContext);
		}
		return retry;
	}
	
    /**
     * Reads and discards any remaining entity content so the connection can return to the pool; a
     * null response or entity is ignored, and an IOException is only logged.
     */
    public static void consumeContent(HttpResponse httpResponse) {
        if (httpResponse != null) {
            try {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    httpResponse.getEntity().consumeContent();
                }
            } catch (IOException ignored) {
                Log.w(TAG, "DAL- " + ignored.toString());
            }
        }
    }

    private boolean retryRequest(Exception exception, HttpContext context) {
        boolean doRetry = false;
        boolean sent = false;
        boolean idempotent = false;
        Log.w(TAG, "DAL- retryRequest (" + executionCount + ") " + exception.toString());

        // The sent flag and the request object come from the shared localContext, as left by the
        // client during the last execute.
        final Boolean b = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
        if (b != null && b) {
            sent = true;
        }

        final HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
        // Requests without a body (GET, HEAD, DELETE, OPTIONS, TRACE here) count as idempotent.
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            idempotent = true;
        }

        // Order matters: the attempt limit is checked first. SocketTimeoutException and
        // ConnectTimeoutException must come before their superclass InterruptedIOException, or
        // timeouts would be retried. With maxRetries 3, failures on attempts 1 to 3 may retry and
        // attempt 4 always fails.
        if (executionCount > maxRetries) {
            doRetry = false;
        } else if (exception instanceof UnknownHostException) {
            doRetry = true;
        } else if (exception instanceof NoHttpResponseException) {
            doRetry = true;
        } else if (exception instanceof SocketException) {
            doRetry = true;
        } else if (exception instanceof SocketTimeoutException) {
            doRetry = false;
        } else if (exception instanceof ConnectTimeoutException) {
            doRetry = false;
        } else if (exception instanceof InterruptedIOException) {
            doRetry = true;
        } else if (exception instanceof SSLHandshakeException) { // SSL handshake exception
            doRetry = false;
        } else if (sent && !idempotent) {
            doRetry = false;
        } else {
            doRetry = true;
        }

        if (doRetry) {
            Log.w(TAG, "DAL- Scheduling retry (" + executionCount + "):" + exception.toString());
            // Blocks the calling thread for INTERVAL ms (200) before run() loops into the next
            // attempt.
            SystemClock.sleep(INTERVAL);
        } else {
            Log.w(TAG, "DAL- Failing (" + executionCount + "):" + exception.toString());
        }

        return doRetry;
    }

	public void abortRequest() {
		if (httpRequest != null) {
			httpRequest.abort();
		}
	}
	
	/**
	 * Applies dataTimeout as the socket read timeout and connectionTimeout as the connect timeout,
	 * both in ms.
	 */
	private synchronized void setTimeouts(){
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), dataTimeout);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
	}
	
	public String getUrl() {
	    return url;
	}

    /**
     * Buffers the whole entity in memory and decodes it as UTF-8 regardless of any charset in the
     * response; the response is drained afterwards.
     */
    public static String toString(final HttpResponse httpResponse) throws IOException {
        Preconditions.checkNotNull(httpResponse);
        final HttpEntity entity = httpResponse.getEntity();
        Preconditions.checkNotNull(entity);

        String ret;
        ByteArrayOutputStream baos = null;
        try {
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
            baos = new ByteArrayOutputStream();
            bufferedEntity.writeTo(baos);
            ret = baos.toString("UTF-8");
            consumeContent(httpResponse);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ignored) {
                    // ignored
                }
            }
        }
        return ret;
    }
    
    /**
     * BufferedHttpEntity copies non-repeatable content into memory, so the returned stream stays
     * readable after the response is drained.
     */
    public static InputStream toStream(final HttpResponse httpResponse) throws IOException {
        Preconditions.checkNotNull(httpResponse);
        final HttpEntity entity = httpResponse.getEntity();
        Preconditions.checkNotNull(entity);

        InputStream ret;
        BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
        ret = bufferedEntity.getContent();
        consumeContent(httpResponse);
        return ret;
    }

    public static Bitmap toBitmap(final HttpResponse httpResponse)
            throws IllegalStateException, IOException, DalException {
        Preconditions.checkNotNull(httpResponse);
        final HttpEntity entity = httpResponse.getEntity();
        Preconditions.checkNotNull(entity);

        Bitmap ret;
        InputStream stream = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // ARGB_4444 stores two bytes per pixel, half of ARGB_8888.
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
            stream = entity.getContent();
            // decodeStream returns null when the bytes are not a decodable image, and that becomes
            // a DalException; the stream is closed in either case.
            ret = BitmapFactory.decodeStream(stream, null, opts);
            if (ret != null) {
                consumeContent(httpResponse);
            } else {
                throw new DalException("Unable to decode input stream");
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // ignored
                }
            }
        }
        return ret;
    }

    /**
     * Asks the system ConnectivityManager through the app context from DataAccessLayer. No service
     * or no active network counts as disconnected, and a network that is still connecting counts
     * as connected.
     */
    private static boolean isConnected() {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) DataAccessLayer.getAppContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeInfo = cm.getActiveNetworkInfo();
            if (activeInfo != null) {
                isConnected = activeInfo.isConnectedOrConnecting();
            }
        }
        return isConnected;
    }
}
