/*
 * Builds URL strings either from scheme, host, port and path, or from a whole base URL given to
 * setUrl, then appends query parameters encoded as UTF-8 form values. Setters return the builder
 * so calls can be chained. Each component setter clears the stored base URL, so whichever style
 * was used last wins. The query map is shared by both styles and by buildQuery.
 */
package com.ralrevio.connector.util.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    @NonNull
    public static String urlEncodeUTF8(@NonNull String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    @NonNull
    private String mScheme = "http";

    @Nullable
    private String mHost;

    /**
     * The default of 80 is the one port that buildUrl leaves out.
     */
    private int mPort = 80;

    @Nullable
    private String mPath;

    /**
     * A HashMap, so adding an existing name replaces its value, and the order of parameters in the
     * output is not defined.
     */
    @NonNull
    private final Map<String, String> mQuery = new HashMap<>();

    /**
     * When non-null, this replaces scheme, host, port and path in buildUrl.
     */
    @Nullable
    private String mUrl;

    public UrlBuilder() {

    }

    @NonNull
    public UrlBuilder setScheme(@NonNull String scheme) {
        mScheme = scheme;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder setHost(@Nullable String host) {
        mHost = host;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder setPort(int port) {
        mPort = port;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder setPath(@Nullable String path) {
        mPath = path;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder addQuery(@NonNull String name, @NonNull String value) {
        // Does not clear mUrl, so parameters apply to either kind of base.
        mQuery.put(name, value);
        return this;
    }

    @NonNull
    public UrlBuilder removeQuery(@NonNull String name) {
        mQuery.remove(name);
        return this;
    }

    @NonNull
    public UrlBuilder setUrl(@NonNull String url) {
        // Stays in effect until a component setter clears it.
        mUrl = url;
        return this;
    }

    /**
     * @return the URL string.
     */
    @NonNull
    public String buildUrl() {
        final StringBuilder stringBuilder = new StringBuilder();

        if (mUrl != null) {
            stringBuilder.append(mUrl);
        } else {
            stringBuilder.append(mScheme);
            stringBuilder.append("://");
            stringBuilder.append(mHost);
            // Port 80 is left out whatever the scheme, so https on port 80 prints no port.
            if (mPort != 80) {
                stringBuilder.append(":");
                stringBuilder.append(mPort);
            }
            // A slash always separates host and path, so setPath("api") yields h/api.
            stringBuilder.append("/");
            stringBuilder.append(mPath);
        }

        if (!mQuery.isEmpty()) {
            stringBuilder.append("?");
            for (Map.Entry<String, String> entry : mQuery.entrySet()) {
                stringBuilder.append(urlEncodeUTF8(entry.getKey()));
                stringBuilder.append("=");
                stringBuilder.append(urlEncodeUTF8(entry.getValue()));
                stringBuilder.append("&");
            }
        }

        // Removes the trailing '&' left by the loop.
        return stringBuilder.toString().replaceAll("&$", "");
    }

    /**
     * @return the query string.
     */
    @NonNull
    public String buildQuery() {
        // Uses the same encoding as buildUrl but without the base. The result keeps its leading
        // '?', as in ?a=1&b=2, or is an empty string when no parameters are set.
        final StringBuilder stringBuilder = new StringBuilder();

        if (!mQuery.isEmpty()) {
            stringBuilder.append("?");
            for (Map.Entry<String, String> entry : mQuery.entrySet()) {
                stringBuilder.append(urlEncodeUTF8(entry.getKey()));
                stringBuilder.append("=");
                stringBuilder.append(urlEncodeUTF8(entry.getValue()));
                stringBuilder.append("&");
            }
        }

        return stringBuilder.toString().replaceAll("&$", "");
    }

    @NonNull
    public UrlBuilder resetQuery() {
        // Leaves scheme, host, port, path and mUrl untouched.
        mQuery.clear();
        return this;
    }

}
