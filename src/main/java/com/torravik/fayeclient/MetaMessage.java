/*
 * Builds each Bayeux message as a new JSONObject. FayeClient supplies the client id and message id
 * and wraps the result for sending. The channel constants are package-private so the client can
 * match replies against them. Only handshake and publish can carry an ext field; connect and
 * disconnect never do.
 */
package com.torravik.fayeclient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Bayeux messages a FayeClient sends. The handshake extension is set once and sent
 * with every handshake.
 */
public class MetaMessage {

    static final String HANDSHAKE_CHANNEL = "/meta/handshake";
    static final String CONNECT_CHANNEL = "/meta/connect";
    static final String DISCONNECT_CHANNEL = "/meta/disconnect";

    static final String CONNECTION_TYPE = "websocket";

    private static final String VERSION = "1.0";

    /**
     * Read on every handshake, so a value set before a new handshake goes out with it.
     */
    private String mHandshakeExt;

    /**
     * @param ext JSON object text, for example "{ token: 'abc' }" (lenient JSON is accepted)
     */
    public void setHandshakeExt(String ext) {
        mHandshakeExt = ext;
    }

    public String getHandshakeExt() {
        return mHandshakeExt;
    }

    JSONObject handshake(String id) throws JSONException {
        final JSONObject message = new JSONObject();
        message.put("channel", HANDSHAKE_CHANNEL);
        message.put("version", VERSION);
        message.put("minimumVersion", VERSION);
        // Offers websocket as the only connection type, the one transport the client uses.
        message.put("supportedConnectionTypes", new JSONArray().put(CONNECTION_TYPE));
        message.put("id", id);
        putExt(message, mHandshakeExt);
        return message;
    }

    JSONObject connect(String clientId, String id) throws JSONException {
        final JSONObject message = new JSONObject();
        message.put("channel", CONNECT_CHANNEL);
        message.put("clientId", clientId);
        message.put("connectionType", CONNECTION_TYPE);
        message.put("id", id);
        return message;
    }

    JSONObject disconnect(String clientId, String id) throws JSONException {
        final JSONObject message = new JSONObject();
        message.put("channel", DISCONNECT_CHANNEL);
        message.put("clientId", clientId);
        message.put("id", id);
        return message;
    }

    JSONObject publish(String channel, String clientId, JSONObject data, String ext, String id) throws JSONException {
        final JSONObject message = new JSONObject();
        message.put("channel", channel);
        message.put("clientId", clientId);
        // JSONObject.put with a null value removes the key, so a publish with null data goes out
        // without a data field.
        message.put("data", data);
        message.put("id", id);
        putExt(message, ext);
        return message;
    }

    /**
     * The extension goes as a JSON object; text that does not parse as one is sent as a string.
     */
    private static void putExt(JSONObject message, String ext) throws JSONException {
        // A null ext leaves the field out entirely.
        if (ext == null) {
            return;
        }
        try {
            // "{ token: 'abc' }" is sent as the object {"token":"abc"}; plain "abc" does not parse
            // as an object and is sent as the string "abc".
            message.put("ext", new JSONObject(ext));
        } catch (JSONException e) {
            message.put("ext", ext);
        }
    }
}
