package com.ralrevio.support.net;

import android.support.annotation.NonNull;

import com.ralrevio.common.net.HostResolver;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Creates HTTP request objects, resolving the host of the requested url first.
 */
public class HttpRequestFactory {

    /**
     * Create a new HttpGet request object.
     * 
     * @param urlToRequest
     *          the url to request
     * @return an HttpGet request object for the url
     * @throws MalformedURLException
     *          if the url is malformed
     */
    @NonNull
    public static HttpGet createGet(@NonNull String urlToRequest) throws MalformedURLException {
        // The URL is parsed only to get the host and to throw MalformedURLException before any
        // request exists. The request itself is built from the original string.
        final URL url = new URL(urlToRequest);
        // Called for the host before the request object is created. Nothing from this call is
        // kept.
        HostResolver.resolveHost(url.getHost());
        
        return new HttpGet(urlToRequest);
    }

    /**
     * Create a new HttpPost request object.
     * 
     * @param urlToRequest
     *          the url to request
     * @return an HttpPost request object for the url
     * @throws MalformedURLException
     *          if the url is malformed
     */
    @NonNull
    public static HttpPost createPost(@NonNull String urlToRequest) throws MalformedURLException {
        // Same as createGet: parse for the host and fail early on a malformed url, then build from
        // the original string.
        final URL url = new URL(urlToRequest);
        HostResolver.resolveHost(url.getHost());
        
        return new HttpPost(urlToRequest);
    }

}
