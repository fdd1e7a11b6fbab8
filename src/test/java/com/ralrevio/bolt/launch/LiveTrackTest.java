/*
 * Rides a whole workout with the device signed in, then checks what reached the user's live-track
 * channel. The test polls the messages kept for the user's token until one has workout_state
 * completed, and checks that every message carries the signed-in user's cloud id. It then opens a
 * second FayeClient with a different faye_token and expects that client to be disconnected without
 * ever connecting.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.torravik.fayeclient.FayeClient;
import com.torravik.fayeclient.FayeClientListener;
import com.torravik.fayeclient.MetaMessage;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.cloud.StdCloudManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Live tracking during a ride: signed in to the cloud, the rider starts, rides, pauses and stops; the publisher's
 * "completed" message arrives at the Faye stand-in on /livetrack/<the user's token>. The device's BApplication turns
 * FIT delta generation off, so no in_progress or paused message with deltas is published from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackTest {

    /**
     * One DeviceGps per test instance supplies the locations for the ride.
     */
    private final DeviceGps gps = new DeviceGps();

    @Test
    public void aRideIsPublishedLive() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        PhoneCloudSignIn.signIn(PhoneCloudSignIn.account("Liv", "E"));
        // Read after sign-in, because the token comes from the signed-in cloud user; it names the
        // channel whose kept messages are polled.
        String token = StdCloudManager.get().getCloudUser().getLiveTrackToken();
        String kept = "https://mb.cloud-service.example/_standin/livetrack/" + token;

        LaunchApp.press("center_button.down"); // the rider dismisses the notice of the cloud account added
        LaunchApp.press("center_button.down"); // START
        gps.ride(25);
        LaunchApp.press("center_button.down"); // PAUSE
        // Lets time pass while paused, so the workout has a paused span before STOP.
        LaunchApp.pass(8);
        LaunchApp.press("left_button.down"); // STOP
        LaunchApp.press("right_button.down"); // YES
        assertTrue("completed", StandIns.await(() -> states(kept).contains("completed"), 180));

        JSONArray messages = StandIns.call(kept, null).getJSONArray("messages");
        // Every kept message, not only the completed one, must carry the signed-in user's id in
        // data.user_id.
        for (int i = 0; i < messages.length(); i++) {
            assertEquals(StdCloudManager.get().getCloudUser().getCloudId().getUserId(),
                    messages.getJSONObject(i).getJSONObject("data").getInt("user_id"));
        }

        // a client with another faye_token is refused at the handshake
        MetaMessage meta = new MetaMessage();
        meta.setHandshakeExt("{ faye_token: 'another' }");
        // Connects to the same server, with the other token in the handshake extension set just
        // above.
        FayeClient other = new FayeClient("https://mb.cloud-service.example/faye", meta);
        AtomicBoolean connected = new AtomicBoolean();
        AtomicBoolean closed = new AtomicBoolean();
        // Records only connects and disconnects; incoming messages are ignored.
        other.setListener(new FayeClientListener() {
            @Override
            public void onConnectedServer(FayeClient client) {
                connected.set(true);
            }

            @Override
            public void onDisconnectedServer(FayeClient client) {
                closed.set(true);
            }

            @Override
            public void onReceivedMessage(FayeClient client, String message) {
            }
        });
        other.connectServer();
        // A disconnect within the wait counts as refused, and connected must still be false, so a
        // connect followed by a drop also fails the test.
        assertTrue("refused", StandIns.await(closed::get, 10));
        assertFalse(connected.get());
    }

    private static Set<String> states(String kept) {
        Set<String> states = new HashSet<>();
        try {
            JSONArray messages = StandIns.call(kept, null).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                // optString gives an empty string for a message with no workout_state, which only
                // adds "" to the set. An error reading the list leaves the set empty, so await
                // keeps polling.
                states.add(messages.getJSONObject(i).getJSONObject("data").optString("workout_state"));
            }
        } catch (Exception e) {
            // none yet
        }
        return states;
    }
}
