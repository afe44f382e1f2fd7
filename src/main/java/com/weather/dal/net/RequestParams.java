/*
 * Immutable bundle of the method, retry limit and timeouts that NetRequest copies when it is
 * built; the constructors fill gaps with GET, 3 retries and 10-second timeouts.
 */
package com.weather.dal.net;

public class RequestParams {
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000; // timeout in ms
    private static final int DEFAULT_DATA_TIMEOUT = 10000; // timeout in ms
    private static final int DEFAULT_RETRIES = 3;
    private static final RequestMethod DEFAULT_REQUEST_METHOD = RequestMethod.GET;
    private final RequestMethod requestMethod;
    /**
     * Retries after the first attempt: NetRequest makes up to maxRetries + 1 attempts, so 3 allows
     * 4 and 0 allows just one.
     */
    private final int maxRetries;
    private final int dataTimeout;
    /**
     * Both timeouts are in milliseconds; NetRequest writes them into the shared HTTP client before
     * each attempt.
     */
    private final int connectionTimeout;

    public RequestParams(RequestMethod requestMethod, int maxRetries,int dataTimeout, int connectionTimeout) {
        this.requestMethod = requestMethod;
        this.maxRetries = maxRetries;
        this.dataTimeout = dataTimeout;
        this.connectionTimeout = connectionTimeout;
    }

    public RequestParams(RequestMethod requestMethod, int maxRetries) {
        this.requestMethod = requestMethod;
        this.maxRetries = maxRetries;
        this.dataTimeout = DEFAULT_DATA_TIMEOUT;
        this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    }

    public RequestParams() {
        this(DEFAULT_REQUEST_METHOD, DEFAULT_RETRIES, DEFAULT_DATA_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getDataTimeout() {
        return dataTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
