/*
 * Answers the app's doInput and input-stream calls from its own per-connection record. Meanwhile
 * the real JDK connection always keeps input on, so the request is sent and the response code can
 * be read.
 */
package com.ralrevio.bolt.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's part: the device's HttpURLConnection (Android's, okhttp) with input turned off (setDoInput(false), as
 * the app's DELETE requests do) still sends the request and reads the response code; only the body is refused. The
 * JDK's sends nothing and fails getResponseCode ("Cannot read from URLConnection if doInput=false").
 * {@link DeviceClockAgent} points the project's setDoInput, getDoInput and getInputStream calls here: the JDK's
 * connection keeps input on, and the app's setting is kept and answered here.
 */
public final class DeviceHttp {

    /**
     * Weak keys drop a connection's entry once the connection is collected. The synchronized
     * wrapper lets app threads share the map.
     */
    private static final Map<URLConnection, Boolean> INPUT_OFF = Collections.synchronizedMap(new WeakHashMap<>());

    private DeviceHttp() {
    }

    public static void setDoInput(URLConnection connection, boolean doInput) {
        // Input is always turned on in the JDK, whatever the app asks. Only the record below keeps
        // the app's own choice.
        connection.setDoInput(true);
        if (doInput) {
            INPUT_OFF.remove(connection);
        } else {
            INPUT_OFF.put(connection, Boolean.TRUE);
        }
    }

    public static boolean getDoInput(URLConnection connection) {
        // A connection the app turned off reports false; any other reports what the JDK connection
        // says.
        return !INPUT_OFF.containsKey(connection) && connection.getDoInput();
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        if (INPUT_OFF.containsKey(connection)) {
            // Only the body is refused; the request has already gone through the JDK connection
            // with input on.
            throw new ProtocolException("This protocol does not support input");
        }
        return connection.getInputStream();
    }
}
