package com.weather.dal.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;

/**
 * Enum type for HTTP request methods. Each constant builds the matching {@link HttpRequestBase} object for a URL.
 * POST moves the URL's query params into a form-encoded request entity.
 */

public enum RequestMethod {
    GET(new Builder() {
        @Override
        public HttpRequestBase buildNew(final String url) {
            return new HttpGet(url);
        }
    }),

    POST(new Builder() {
        @Override
        public HttpRequestBase buildNew(final String url) {
            HttpPost post = new HttpPost(dropQueryParams(url));
            // A null entity, when there is no query, gives a POST with no body.
            post.setEntity(buildPostEntity(url));
            return post;
        }
    }),

    HEAD(new Builder() {
        @Override
        public HttpRequestBase buildNew(final String url) {
            return new HttpHead(url);
        }
    }),

    DELETE(new Builder() {
        @Override
        public HttpRequestBase buildNew(final String url) {
            return new HttpDelete(url);
        }
    }),

    OPTIONS(new Builder() {
        @Override
        public HttpRequestBase buildNew(final String url) {
            return new HttpOptions(url);
        }
    }),

    TRACE(new Builder() {
        @Override
        public HttpRequestBase buildNew(final String url) {
            return new HttpTrace(url);
        }
    }),

    PUT(new Builder() {
        @Override
        public HttpRequestBase buildNew(final String url) {
            return new HttpPut(url);
        }
    });

    private Builder builder;

    private RequestMethod(final Builder builder) {
        this.builder = builder;
    }

    /**
     * Return HttpRequest object, HttpRequestBase or HttpEntityEnclosingRequestBase
     */
    HttpRequestBase newRequestObject(final String url) {
        return builder.buildNew(url);
    }

    interface Builder {
        /**
         * Builds new instance of HttpRequestBase based on the URL string
         */
        HttpRequestBase buildNew(String url);
    }

    /**
     * If URL has Http Query Param then the Query Param are part of the request entity in POST request.
     * 
     * @param url Server's URL
     * @return URL without Query Param
     */
    private static String dropQueryParams(final String url) {
        String ret = url;
        // Everything after the first '?' is cut, including any fragment.
        final int questionMark = url.indexOf('?');
        if (questionMark != -1) {
            ret = url.substring(0, questionMark);
        }
        return ret;
    }

    /**
     * POST request with HTTP Query Params uses a form-encoded entity holding those params.
     * 
     * @param url Server's URL
     * @return Entity with HTTP Query Params, or null if the URL has none
     */
    private static UrlEncodedFormEntity buildPostEntity(final String url) {
        UrlEncodedFormEntity ret = null;
        if (url.indexOf('?') != -1) {
            // URI.create throws IllegalArgumentException for a URL that is not a valid URI; run()
            // catches it as a RuntimeException and decides on a retry.
            List<NameValuePair> pairs = URLEncodedUtils.parse(URI.create(url), HTTP.UTF_8);
            try {
                ret = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return ret;
    }
}
