/*
 * Tests StdFayeClient against BayeuxEndpoint, a WebSocket server on a free loopback port that
 * answers Bayeux meta messages. Each test starts a fresh endpoint, calls request, and polls
 * getState until the expected state is reached. The endpoint puts every incoming message on a
 * queue, and next reads from it by channel. The cases are a full session with handshake, connect,
 * publish and disconnect; a refused handshake; and a server stopped before the client connects.
 */
package com.torravik.fayeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.support.net.StdFayeClient;
import com.ralrevio.support.net.StdFayeClient.StdFayeClientState;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The live-track Faye client as the app uses it (StdFayeClient over FayeClient) against a small
 * Bayeux endpoint made here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FayeClientTest {

    /**
     * Answers handshakes (or refuses them), holds /meta/connect as a long poll, acknowledges
     * publishes and disconnects, and records every message it gets.
     */
    private static class BayeuxEndpoint extends WebSocketServer {

        /**
         * Filled on the server's thread and drained on the test thread, so a blocking queue is
         * used.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        /**
         * Released in onStart, so setup waits until the server is listening and its port is known.
         */
        final CountDownLatch started = new CountDownLatch(1);

        /**
         * Declared volatile because the test sets it on its own thread while onMessage reads it on
         * the server's.
         */
        volatile boolean refuseHandshake;

        BayeuxEndpoint() {
            // Port 0 lets the system choose a free port, which is read back later with getPort.
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            try {
                // A frame is a JSON array of messages; each one is recorded before it is answered.
                JSONArray messages = new JSONArray(text);
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    received.add(message);
                    String channel = message.getString("channel");
                    // Every reply echoes the channel and the id of the message it answers.
                    JSONObject reply = new JSONObject().put("channel", channel).put("id", message.optString("id"));
                    if (channel.equals("/meta/handshake")) {
                        reply.put("successful", !refuseHandshake);
                        if (!refuseHandshake) {
                            // The client id given out here is the one checked later on the
                            // publish.
                            reply.put("clientId", "client-1");
                        }
                    } else if (channel.equals("/meta/connect")) {
                        // Sends no reply at all, so connect stays pending like a long poll.
                        continue; // held until the session ends
                    } else {
                        reply.put("successful", true);
                    }
                    conn.send(new JSONArray().put(reply).toString());
                }
            } catch (Exception e) {
                // Turns a JSON error into an unchecked AssertionError, since onMessage cannot
                // throw checked exceptions.
                throw new AssertionError(e);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        JSONObject next(String channel) throws InterruptedException {
            // Skips messages on other channels and waits up to 5 s for each message; it returns
            // null once the queue stays empty that long.
            for (JSONObject message; (message = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (message.optString("channel").equals(channel)) {
                    return message;
                }
            }
            return null;
        }
    }

    private BayeuxEndpoint mEndpoint;

    private String mUrl;

    @Before
    public void startEndpoint() throws Exception {
        mEndpoint = new BayeuxEndpoint();
        mEndpoint.start();
        assertTrue(mEndpoint.started.await(5, TimeUnit.SECONDS));
        // The client gets an http URL built from the port the endpoint chose.
        mUrl = "http://127.0.0.1:" + mEndpoint.getPort() + "/faye";
    }

    @After
    public void stopEndpoint() throws Exception {
        // Stops the server with a 1000 ms timeout after each test, so the next test gets a fresh
        // one.
        mEndpoint.stop(1000);
    }

    private static void await(StdFayeClient client, StdFayeClientState state) throws InterruptedException {
        // Checks every 50 ms for up to 100 tries, about 5 s, and then asserts, so a wrong end
        // state fails showing both states.
        for (int i = 0; i < 100 && client.getState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, client.getState());
    }

    @Test
    public void handshakesWithItsTokenPublishesAndDisconnects() throws Exception {
        StdFayeClient client = new StdFayeClient(mUrl);
        // Not connected yet: nothing is sent.
        assertFalse(client.publish("/livetrack/abc", new JSONObject().put("lat", 1.5)));

        client.request();
        await(client, StdFayeClientState.CONNECTED);

        JSONObject handshake = mEndpoint.next("/meta/handshake");
        assertNotNull(handshake);
        // The handshake carries the client's token in its ext object, and the same token must also
        // go on each publish.
        assertEquals("FAYE_TOKEN_PLACEHOLDER", handshake.getJSONObject("ext").getString("faye_token"));
        // After the handshake the client starts the connect loop over the websocket transport.
        assertEquals("websocket", mEndpoint.next("/meta/connect").getString("connectionType"));

        assertTrue(client.publish("/livetrack/abc", new JSONObject().put("lat", 1.5)));
        JSONObject publish = mEndpoint.next("/livetrack/abc");
        assertNotNull(publish);
        // The publish reuses the clientId the endpoint gave in its handshake reply.
        assertEquals("client-1", publish.getString("clientId"));
        assertEquals(1.5, publish.getJSONObject("data").getDouble("lat"), 0);
        assertEquals("FAYE_TOKEN_PLACEHOLDER", publish.getJSONObject("ext").getString("faye_token"));

        client.release();
        // release sends a disconnect before the state settles to DISCONNECTED.
        assertNotNull(mEndpoint.next("/meta/disconnect"));
        await(client, StdFayeClientState.DISCONNECTED);
    }

    @Test
    public void aRefusedHandshakeEndsDisconnected() throws Exception {
        mEndpoint.refuseHandshake = true;
        StdFayeClient client = new StdFayeClient(mUrl);

        client.request();
        assertNotNull(mEndpoint.next("/meta/handshake"));
        // The state is awaited only after the handshake has been read, so the refusal has already
        // been answered.
        await(client, StdFayeClientState.DISCONNECTED);
        // After the refusal, publish still returns false.
        assertFalse(client.publish("/livetrack/abc", new JSONObject()));
    }

    @Test
    public void anUnreachableServerEndsDisconnected() throws Exception {
        StdFayeClient client = new StdFayeClient(mUrl);
        // Stopping the server before request leaves nothing listening on the port, so the
        // connection attempt fails.
        mEndpoint.stop(1000);

        client.request();
        await(client, StdFayeClientState.DISCONNECTED);
    }
}
