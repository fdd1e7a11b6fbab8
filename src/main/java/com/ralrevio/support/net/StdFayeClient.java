/*
 * Wraps a Faye client and tracks its connection in a four-value state held under the ML lock.
 * request starts a server connection and marks the state CONNECTING, and release disconnects and
 * marks it DISCONNECTING. The client listener moves the state to CONNECTED or DISCONNECTED as the
 * server answers. publish goes through only in CONNECTED, and subclasses see each real transition
 * through onConnectionStateChanged.
 */
package com.ralrevio.support.net;

import android.support.annotation.NonNull;

import com.torravik.fayeclient.FayeClient;
import com.torravik.fayeclient.FayeClientListener;
import com.torravik.fayeclient.MetaMessage;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import org.json.JSONObject;

public class StdFayeClient {

    @NonNull
    private static final Logger L = new Logger("StdFayeClient");

    /**
     * The same extension string is sent at handshake and with each publish.
     */
    @NonNull
    private static final String FAY_EXT = "{ faye_token: 'FAYE_TOKEN_PLACEHOLDER' }";

    /**
     * Holds the state so that reads and writes can synchronize on one object; ML is that lock.
     */
    private static class MustLock {
        @NonNull
        StdFayeClientState state = StdFayeClientState.DISCONNECTED;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final String mUrl;

    @NonNull
    private final FayeClient mFayeClient;

    public StdFayeClient(@NonNull String url) {
        mUrl = url;

        MetaMessage metaMessage = new MetaMessage();
        metaMessage.setHandshakeExt(FAY_EXT);

        mFayeClient = new FayeClient(mUrl, metaMessage);
        mFayeClient.setListener(mFayeClientListener);
    }

    @NonNull
    public StdFayeClientState getState() {
        return ML.state;
    }

    private void setState(@NonNull StdFayeClientState state) {
        synchronized (ML) {
            // Repeating the current state is ignored, so the hook fires only on actual changes.
            // Because Java locks are reentrant, callers that already hold ML still hold it while
            // the hook runs.
            if (ML.state == state) return; // no state change
            ML.state = state;
        }

        onConnectionStateChanged(state);
    }

    /**
     * Does nothing here; a subclass overrides it to react to state changes.
     */
    protected void onConnectionStateChanged(@NonNull StdFayeClientState state) {
    }

    public boolean isConnected() {
        synchronized (ML) {
            return ML.state.isConnected();
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean publish(@SuppressWarnings("SameParameterValue") @NonNull String channel, @NonNull JSONObject json) {
        synchronized (ML) {
            if (!ML.state.isConnected()) {
                L.e("publish not connected", ML.state);
                return false;
            }

            L.v("publish");

            try {
                mFayeClient.publish(channel, json, FAY_EXT, null);
                return true;
            } catch (Exception e) {
                L.e("publish Exception", e);
                return false;
            }
        }
    }

    public void release() {
        long start = TimePeriod.upTimeMs();

        synchronized (ML) {
            // Both release and request check isRequested first, so calling either one twice in a
            // row does nothing the second time.
            if (!ML.state.isRequested()) {
                L.i("release already released");
                return;
            }

            L.i("release");

            disconnectServer();
        }

        L.i("release took", TimePeriod.upTimeElapsedMs(start), "ms");
    }

    /**
     * Called with ML held. A disconnect error is logged and the state still moves to DISCONNECTING.
     */
    private void disconnectServer() {
        try {
            mFayeClient.disconnectServer();
        } catch (Exception e) {
            L.e("disconnectServer Exception", e);
        }

        setState(StdFayeClientState.DISCONNECTING);
    }

    public void request() {
        long start = TimePeriod.upTimeMs();

        synchronized (ML) {
            if (ML.state.isRequested()) {
                L.i("request already requested");
                return;
            }

            L.i("start");

            try {
                mFayeClient.connectServer();
            } catch (Exception e) {
                L.e("request Exception", e);
            }

            // The state moves to CONNECTING even when connectServer throws, matching how
            // disconnectServer treats its own errors.
            setState(StdFayeClientState.CONNECTING);
        }

        L.i("request took", TimePeriod.upTimeElapsedMs(start), "ms");
    }

    @NonNull
    private final FayeClientListener mFayeClientListener = new FayeClientListener() {

        @Override
        public void onConnectedServer(FayeClient client) {
            synchronized (ML) {
                // A connection that completes after release has already been called is closed at
                // once instead of being adopted.
                if (ML.state.isRequested()) {
                    L.i("<< FayeClientListener onConnectedServer");

                    setState(StdFayeClientState.CONNECTED);
                } else {
                    L.e("<< FayeClientListener onConnectedServer unexpected");
                    disconnectServer();
                }
            }
        }

        @Override
        public void onDisconnectedServer(FayeClient client) {
            if (ML.state.isRequested()) {
                L.e("<< FayeClientListener onDisconnectedServer unexpected");
            } else {
                L.i("<< FayeClientListener onDisconnectedServer");
            }

            // Every server disconnect ends in DISCONNECTED, requested or not, after which request
            // can connect again.
            setState(StdFayeClientState.DISCONNECTED);
        }

        @Override
        public void onReceivedMessage(FayeClient client, String message) {
            L.i("<< FayeClientListener onReceivedMessage", message);
        }

    };

    public enum StdFayeClientState {
        CONNECTING, CONNECTED,
        DISCONNECTING, DISCONNECTED;

        public boolean isConnected() {
            return this == CONNECTED;
        }

        public boolean isRequested() {
            return this == CONNECTED || this == CONNECTING; // Basically anything requested over disconnected or disconnecting
        }
    }

}
