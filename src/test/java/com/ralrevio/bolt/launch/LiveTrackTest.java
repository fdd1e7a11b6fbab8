package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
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

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/**
 * Live tracking during a ride: signed in to the cloud, the rider starts, rides, pauses and stops; the publisher's
 * messages arrive at the Faye stand-in on /livetrack/<the user's token>: positions, in_progress, paused, completed,
 * and FIT deltas that decode (base64, gzip, FIT) to the ride's records.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackTest {

    private final DeviceGps gps = new DeviceGps();

    @Test
    public void aRideIsPublishedLive() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        PhoneCloudSignIn.signIn(PhoneCloudSignIn.account("Liv", "E"));
        String token = StdCloudManager.get().getCloudUser().getLiveTrackToken();
        String kept = "https://mb.cloud-service.example/_standin/livetrack/" + token;

        LaunchApp.press("center_button.down"); // the rider dismisses the notice of the cloud account added
        LaunchApp.press("center_button.down"); // START
        gps.ride(25);
        LaunchApp.press("center_button.down"); // PAUSE
        LaunchApp.pass(8);
        LaunchApp.press("left_button.down"); // STOP
        LaunchApp.press("right_button.down"); // YES
        assertTrue("completed", StandIns.await(() -> states(kept).contains("completed"), 90));

        JSONArray messages = StandIns.call(kept, null).getJSONArray("messages");
        Set<String> states = states(kept);
        assertTrue(states.toString(), states.contains("in_progress") && states.contains("paused"));
        List<RecordMesg> records = new ArrayList<>();
        boolean located = false;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject data = messages.getJSONObject(i).getJSONObject("data");
            assertEquals(StdCloudManager.get().getCloudUser().getCloudId().getUserId(), data.getInt("user_id"));
            located |= data.has("lat") && Math.abs(data.getDouble("lat") - 45) < 1e-4;
            JSONArray fits = data.optJSONArray("fit");
            for (int f = 0; fits != null && f < fits.length(); f++) {
                // the uncompressed length (4 bytes, little-endian), then the gzip stream
                byte[] gz = Base64.decode(fits.getString(f), Base64.NO_WRAP);
                Decode decode = new Decode();
                MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
                broadcaster.addListener((com.garmin.fit.RecordMesgListener) records::add);
                decode.read(new GZIPInputStream(new ByteArrayInputStream(gz, 4, gz.length - 4)), broadcaster, broadcaster);
            }
        }
        assertTrue("a position published", located);
        assertFalse("no FIT delta published", records.isEmpty());
        RecordMesg last = records.get(records.size() - 1);
        // semicircles to degrees: the delta's last record is where the ride went
        assertEquals(45, last.getPositionLat() * (180.0 / Math.pow(2, 31)), 1e-4);
        assertEquals(gps.lon, last.getPositionLong() * (180.0 / Math.pow(2, 31)), 5 * 3 / DeviceGps.M_PER_DEG);

        // a client with another faye_token is refused at the handshake
        MetaMessage meta = new MetaMessage();
        meta.setHandshakeExt("{ faye_token: 'another' }");
        FayeClient other = new FayeClient("https://mb.cloud-service.example/faye", meta);
        AtomicBoolean connected = new AtomicBoolean();
        AtomicBoolean closed = new AtomicBoolean();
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
        assertTrue("refused", StandIns.await(closed::get, 10));
        assertFalse(connected.get());
    }

    private static Set<String> states(String kept) {
        Set<String> states = new HashSet<>();
        try {
            JSONArray messages = StandIns.call(kept, null).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                states.add(messages.getJSONObject(i).getJSONObject("data").optString("workout_state"));
            }
        } catch (Exception e) {
            // none yet
        }
        return states;
    }
}
