/*
 * Runs one Bayeux session over one WebSocket, driven from three kinds of thread: callers of the
 * public methods, the socket thread that delivers onOpen, onText and onClosed, and a daemon Timer
 * thread for delayed /meta/connect messages. Client id, socket, timer and message counter are
 * shared by all of them and are touched only under the instance lock. Listener callbacks and
 * socket.close always run outside that lock. Every reply is routed by channel in onBayeuxMessage:
 * a handshake reply starts the connect loop, each connect reply schedules the next connect or ends
 * the session, and anything else carrying data goes to the listener.
 */
package com.torravik.fayeclient;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A small Bayeux (Faye) client over a WebSocket.
 * <p>
 * connectServer opens the socket and sends /meta/handshake; once the server hands out a client id
 * the listener hears onConnectedServer and the client keeps its session alive with /meta/connect,
 * following the server's advice. publish sends data on a channel. disconnectServer sends
 * /meta/disconnect and closes the socket; the listener hears onDisconnectedServer whenever the
 * socket closes.
 */
public class FayeClient {

    private static final String TAG = "FayeClient";

    /**
     * Converted by toWebSocketUrl on every connectServer call; any scheme other than http or https
     * is passed through unchanged.
     */
    private final String mUrl;

    private final MetaMessage mMetaMessage;

    private FayeClientListener mListener;

    private WebSocketClient mWebSocket;

    /**
     * Null until the handshake succeeds, and again once the socket closes.
     */
    private String mClientId;

    /**
     * Counter behind nextId, shared by every message kind and never reset, so ids keep rising
     * across reconnects. It is only read and bumped under the instance lock.
     */
    private long mMessageId;

    /**
     * Created on the first delayed connect. It is cancelled and dropped on disconnect or close,
     * because a cancelled Timer accepts no new tasks and a later session needs a fresh one.
     */
    private Timer mTimer;

    /**
     * @param url the server's endpoint; http and https are taken as ws and wss
     */
    public FayeClient(String url, MetaMessage metaMessage) {
        mUrl = url;
        mMetaMessage = metaMessage;
    }

    public void setListener(FayeClientListener listener) {
        mListener = listener;
    }

    public synchronized boolean isConnectedServer() {
        return mClientId != null;
    }

    /**
     * Opens the socket; returns at once, the handshake follows on the socket thread.
     */
    public synchronized void connectServer() {
        // A socket that is still connecting is not closed either, so a second call neither opens a
        // parallel socket nor resets the session.
        if (mWebSocket != null && !mWebSocket.isClosed()) {
            Log.w(TAG, "connectServer already connected");
            return;
        }
        // Cleared before the new socket exists, so an id from the old session is never sent over
        // it.
        mClientId = null;
        mWebSocket = new Socket(URI.create(toWebSocketUrl(mUrl)));
        mWebSocket.connect();
    }

    /**
     * Sends /meta/disconnect when a session is open, then closes the socket.
     */
    public void disconnectServer() {
        final WebSocketClient socket;
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // Taken under the lock, so the socket closed below is the one this call saw, even if
            // the field changes afterwards.
            socket = mWebSocket;
            if (socket == null) {
                return;
            }
            // /meta/disconnect goes out only on an open socket during a live session; in every
            // other case the socket is just closed.
            if (mClientId != null && socket.isOpen()) {
                try {
                    send(mMetaMessage.disconnect(mClientId, nextId()));
                } catch (JSONException e) {
                    Log.e(TAG, "disconnectServer", e);
                }
            }
            // Cleared at once, before the close is reported, so publish refuses from here on and
            // isConnectedServer returns false.
            mClientId = null;
        }
        // Outside the lock: the socket may report its close (and the listener run) from here.
        socket.close();
    }

    /**
     * @param ext extension sent with this message, may be null
     * @param id message id; a new one is made when null
     * @throws IllegalStateException when no session is open
     */
    public synchronized void publish(String channel, JSONObject data, String ext, String id) {
        if (mClientId == null || mWebSocket == null || !mWebSocket.isOpen()) {
            throw new IllegalStateException("publish not connected");
        }
        try {
            // With id null and the counter at 4, the message goes out with id "5".
            send(mMetaMessage.publish(channel, mClientId, data, ext, id != null ? id : nextId()));
        } catch (JSONException e) {
            // A message that cannot be built is turned into an unchecked error for the caller,
            // whereas the connect and disconnect paths only log it.
            throw new IllegalArgumentException("publish " + channel, e);
        }
    }

    /**
     * Example: the single message {"channel":"/meta/connect",...} is sent as the text
     * [{"channel":"/meta/connect",...}].
     */
    private void send(JSONObject message) {
        // Bayeux messages travel in arrays.
        mWebSocket.send(new JSONArray().put(message).toString());
    }

    private String nextId() {
        // Pre-increment, so the first id is "1".
        return Long.toString(++mMessageId);
    }

    static String toWebSocketUrl(String url) {
        if (url.startsWith("https://")) {
            return "wss://" + url.substring("https://".length());
        } else if (url.startsWith("http://")) {
            return "ws://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * Runs on the socket thread when the socket opens, and again when connect advice asks for a
     * new handshake. If the handshake message cannot be built, the socket is closed, which ends in
     * onClosed.
     */
    private void onOpen() {
        try {
            synchronized (this) {
                send(mMetaMessage.handshake(nextId()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "onOpen handshake", e);
            closeSocket();
        }
    }

    private void onText(String text) {
        final JSONArray messages;
        try {
            // Servers may send a batch array or a lone object; a lone object is wrapped so that
            // one loop serves both. In "[1,{...}]" only the object is handled, because
            // optJSONObject yields null for the number.
            messages = text.trim().startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
        } catch (JSONException e) {
            Log.e(TAG, "onText not JSON: " + text);
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            final JSONObject message = messages.optJSONObject(i);
            if (message != null) {
                onBayeuxMessage(message);
            }
        }
    }

    private void onBayeuxMessage(JSONObject message) {
        final String channel = message.optString("channel");
        // A reply without the field counts as refused.
        final boolean successful = message.optBoolean("successful", false);
        switch (channel) {
            case MetaMessage.HANDSHAKE_CHANNEL:
                if (successful && message.has("clientId")) {
                    synchronized (this) {
                        // The id is set and the first /meta/connect is sent in one locked step, so
                        // no delayed connect or publish can see one without the other.
                        mClientId = message.optString("clientId");
                        sendConnect(0);
                    }
                    // The listener is read once and called outside the lock, after mClientId is
                    // set, so a publish made from inside onConnectedServer finds an open session.
                    final FayeClientListener listener = mListener;
                    if (listener != null) {
                        listener.onConnectedServer(this);
                    }
                } else {
                    Log.e(TAG, "handshake refused: " + message);
                    closeSocket();
                }
                break;

            case MetaMessage.CONNECT_CHANNEL: {
                final JSONObject advice = message.optJSONObject("advice");
                // Missing advice, or advice without a field, means retry with an interval of 0,
                // which sends the next connect immediately. {"reconnect":"retry","interval":1000}
                // sends it one second later on the timer.
                final String reconnect = advice != null ? advice.optString("reconnect", "retry") : "retry";
                final long interval = advice != null ? advice.optLong("interval", 0) : 0;
                if ("none".equals(reconnect)) {
                    closeSocket();
                } else if ("handshake".equals(reconnect)) {
                    synchronized (this) {
                        // The old id is dropped first, so publish refuses until the new handshake
                        // reply sets one. onOpen takes the lock itself.
                        mClientId = null;
                    }
                    onOpen();
                } else {
                    synchronized (this) {
                        sendConnect(interval);
                    }
                }
                break;
            }

            case MetaMessage.DISCONNECT_CHANNEL:
                // The server's reply to /meta/disconnect ends the socket as well.
                closeSocket();
                break;

            default:
                // An error reply on a non-meta channel is only logged; the listener is never told
                // about it.
                if (!successful && message.has("error")) {
                    Log.e(TAG, "message refused: " + message);
                }
                // Deliveries carry data; acknowledgements of publishes do not.
                if (message.has("data")) {
                    final FayeClientListener listener = mListener;
                    if (listener != null) {
                        // The listener gets the whole message, channel and id included, not just
                        // its data.
                        listener.onReceivedMessage(this, message.toString());
                    }
                }
                break;
        }
    }

    /**
     * Sends the next /meta/connect now, or after the advised interval.
     */
    private void sendConnect(long delayMs) {
        // Ends the loop quietly once the session or socket is gone, which also covers a timer task
        // that fires after a close or a new handshake.
        if (mClientId == null || mWebSocket == null || !mWebSocket.isOpen()) {
            return;
        }
        if (delayMs <= 0) {
            try {
                send(mMetaMessage.connect(mClientId, nextId()));
            } catch (JSONException e) {
                Log.e(TAG, "sendConnect", e);
            }
            return;
        }
        if (mTimer == null) {
            mTimer = new Timer("FayeClient", true);
        }
        // The task locks the client itself, because it runs on the timer thread. Going through
        // sendConnect(0) repeats the checks at fire time.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (FayeClient.this) {
                    sendConnect(0);
                }
            }
        }, delayMs);
    }

    /**
     * Only the id is cleared here; the timer stays in place until onClosed cancels it.
     */
    private void closeSocket() {
        final WebSocketClient socket;
        synchronized (this) {
            mClientId = null;
            socket = mWebSocket;
        }
        if (socket != null) {
            socket.close();
        }
    }

    private void onClosed(WebSocketClient socket) {
        synchronized (this) {
            // A socket replaced by a later connectServer reports nothing.
            if (socket != mWebSocket) {
                return;
            }
            mClientId = null;
            // Cancelling here also covers closes the client did not ask for, such as a lost
            // connection or a refused handshake.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        // Only the current socket reaches this point, so the listener hears one disconnect per
        // socket that connectServer opened.
        final FayeClientListener listener = mListener;
        if (listener != null) {
            listener.onDisconnectedServer(this);
        }
    }

    /**
     * Inner class, so every callback lands on the enclosing client and its shared state.
     */
    private class Socket extends WebSocketClient {

        Socket(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            FayeClient.this.onOpen();
        }

        @Override
        public void onMessage(String message) {
            onText(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "onClose " + code + " " + reason + " remote=" + remote);
            onClosed(this);
        }

        @Override
        public void onError(Exception ex) {
            // Only logged; the client's state changes only when onClose arrives.
            Log.e(TAG, "onError", ex);
        }
    }
}
