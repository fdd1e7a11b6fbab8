/*
 * Creates two cloud accounts and has each publish a position on its live-track channel with a Faye
 * client. It then starts a DeviceGps ride, signs the device in as a third account and polls
 * StdLiveTrackNearbyRiderManager until the near account's id is among its riders. publishPosition
 * returns only once StandIns lists a message on the channel, so the positions are stored before
 * any search. rider scans the manager's current list by cloud id, and the far account must not be
 * in it.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.cloud.CloudLiveTrackRider;
import com.ralrevio.support.livetrack.StdLiveTrackNearbyRiderManager;
import com.torravik.fayeclient.FayeClient;
import com.torravik.fayeclient.FayeClientListener;
import com.torravik.fayeclient.MetaMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The nearby-rider search (StdLiveTrackNearbyRiderManager, POST livetrack_searches): another rider's device publishes
 * its position live (on the Faye stand-in) 2 km away, a third 300 km away; the signed-in device, with a GPS fix, gets
 * the near rider with that position, and not the far one.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyRidersTest {

    @Test
    public void theDeviceGetsTheRidersNearIt() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        JSONObject near = PhoneCloudSignIn.account("Near", "By");
        JSONObject far = PhoneCloudSignIn.account("Far", "Away");
        // The near position is 0.03° of longitude from the far one's meridian; at 45° N that is
        // about 0.03 × 111.3 × cos 45° ≈ 2.4 km. The far one is 2.7° of latitude north, about 300
        // km.
        publishPosition(near.getString("livetrack_token"), 45.0, 7.03);
        publishPosition(far.getString("livetrack_token"), 47.7, 7.0);

        DeviceGps gps = new DeviceGps();
        // ride(2) gives the device the GPS fix the search needs.
        gps.ride(2);
        PhoneCloudSignIn.signIn(PhoneCloudSignIn.account("Me", "Self"));

        // other riders near the 45th parallel (other tests' rides) may be found too; the search runs every 30 polls of
        // the main looper's clock, which await moves 100 ms a step, so a loaded machine needs far more real seconds
        int nearId = near.getInt("id");
        // The lambda stores the rider it finds in this one-element array, because captured locals
        // must be effectively final.
        CloudLiveTrackRider[] found = new CloudLiveTrackRider[1];
        assertTrue("not found", StandIns.await(() -> (found[0] = rider(nearId)) != null, 180));
        assertEquals("Near", found[0].getFirstName());
        // The position must match the published one within 1e-9 degree, so it is passed through
        // unchanged.
        assertEquals(45.0, found[0].getLatDeg(), 1e-9);
        assertEquals(7.03, found[0].getLonDeg(), 1e-9);
        // This is checked after the near rider is found, so at least one search has run with both
        // positions stored.
        assertNull(rider(far.getInt("id")));
    }

    /**
     * Scans the manager's current list and returns null when the id is absent, so a polled
     * condition stays false until a search returns the rider.
     */
    private static CloudLiveTrackRider rider(int cloudId) {
        for (CloudLiveTrackRider rider : StdLiveTrackNearbyRiderManager.get().getNearbyRiders()) {
            if (rider.getCloudRiderId() == cloudId) {
                return rider;
            }
        }
        return null;
    }

    /** The other rider's device publishes its position on its live-track channel, as the app's publisher does. */
    private static void publishPosition(String liveTrackToken, double lat, double lon) throws Exception {
        // The same ext is sent in the handshake and again with the publish.
        String ext = "{ faye_token: 'FAYE_TOKEN_PLACEHOLDER' }";
        MetaMessage meta = new MetaMessage();
        meta.setHandshakeExt(ext);
        FayeClient client = new FayeClient("https://mb.cloud-service.example/faye", meta);
        AtomicBoolean connected = new AtomicBoolean();
        // Only the connection matters here; received messages and disconnects are ignored.
        client.setListener(new FayeClientListener() {
            @Override
            public void onConnectedServer(FayeClient c) {
                connected.set(true);
            }

            @Override
            public void onDisconnectedServer(FayeClient c) {
            }

            @Override
            public void onReceivedMessage(FayeClient c, String message) {
            }
        });
        client.connectServer();
        // The message is published only after onConnectedServer has set the flag.
        assertTrue("not connected", StandIns.await(connected::get, 20));
        client.publish("/livetrack/" + liveTrackToken, new JSONObject().put("lat", lat).put("lon", lon), ext, null);
        // This StandIns URL lists the messages kept for the channel, and polling it confirms the
        // position is stored before the client disconnects.
        String kept = "https://mb.cloud-service.example/_standin/livetrack/" + liveTrackToken;
        assertTrue("not kept", StandIns.await(() -> {
            try {
                // Any failure of the call or its JSON counts as not yet kept, so polling goes on
                // until its bound.
                return StandIns.call(kept, null).getJSONArray("messages").length() > 0;
            } catch (Exception e) {
                return false;
            }
        }, 20));
        // The client disconnects only after the message is kept, so the stored position does not
        // depend on the connection staying open.
        client.disconnectServer();
    }
}
