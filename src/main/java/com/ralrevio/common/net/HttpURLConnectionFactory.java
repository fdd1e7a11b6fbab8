package com.ralrevio.common.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpURLConnectionFactory {

    /**
     * Create a HttpURLConnection and perform hostname resolution on the URL passed before doing so.
     */
    @NonNull
    public static HttpURLConnection create(@NonNull URL url) throws IOException {
        return create(url, null);
    }

    /**
     * Create a HttpURLConnection and perform hostname resolution on the URL passed before doing so.
     */
    @NonNull
    public static HttpURLConnection create(@NonNull URL url, @Nullable String requestMethod) throws IOException {
        // Blocking resolution with retries, so create must run on a worker thread. A host that
        // never resolves still goes on to openConnection.
        HostResolver.resolveHost(url.getHost());

        URLConnection urlConnection = url.openConnection();
        // Non-HTTP URLs such as file: return another URLConnection type. They are reported as an
        // IOException instead of failing on the cast.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Unexpected class " + urlConnection);
        }

        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
        // With null, the HttpURLConnection default method, GET, stays in place.
        if (requestMethod != null) {
            httpURLConnection.setRequestMethod(requestMethod);
        }
        return httpURLConnection;
    }
}
