/*
 * Drives the app past its first run, connects a phone to the device's GATT server and sends rider
 * name and location packets to the share characteristic as write requests. It then presses the
 * right button until the map page shows, walks the view tree for posse markers and checks the
 * result. Two riders close together should merge into one marker labelled with the first name plus
 * a count, while the far rider keeps his own. The request counter is shared by every send, so each
 * write carries a fresh id.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.maps.BMapView;
import com.ralrevio.bolt.ui.maps.BPosseMarker;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.bolt.share.BSetRiderLocationPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The posse on the map page: the phone, played by the host, connects to the device's GATT server and sends riders'
 * names and locations over the share characteristic; riders near each other are clustered into one marker, and the
 * map page draws a marker per cluster.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosseRunTest {

    /**
     * Only ever incremented, and incremented before use, so the six writes carry ids 1 to 6.
     */
    private int mRequestId;

    @Test
    public void mapPageDrawsTheRidersThePhoneSendsClustered() {
        // Set before LaunchApp.start so the app finds the state already in place as it launches.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        LaunchApp.pass(10);
        BluetoothGattServer gattServer = ShadowDeviceBluetoothGattServer.serving();
        assertNotNull(gattServer);
        // The shadow behind the server is what lets the test play the remote side: connections and
        // incoming writes.
        ShadowDeviceBluetoothGattServer server = Shadow.extract(gattServer);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        server.notifyConnection(phone);
        BluetoothGattCharacteristic share = null;
        // Keeps the first service that holds the share characteristic; later services are still
        // asked, but the ternary keeps the earlier hit. If no service has it, share stays null.
        for (BluetoothGattService service : gattServer.getServices()) {
            share = share != null ? share : service.getCharacteristic(BTLECharacteristic.Type.BOLT_SHARE.getWahooBasedUuid());
        }
        long now = System.currentTimeMillis();
        // Rider ids 1 to 3 are named before any is located; the marker labels checked at the end
        // are built from these names.
        send(server, phone, share, BSetRiderNamePacket.encodeReqRsp(1, "Ann", 1));
        send(server, phone, share, BSetRiderNamePacket.encodeReqRsp(2, "Bo", 1));
        send(server, phone, share, BSetRiderNamePacket.encodeReqRsp(3, "Cy", 1));
        // All three fixes carry the same timestamp; the second rider is 0.001 degrees north and
        // west of the first.
        send(server, phone, share, BSetRiderLocationPacket.encodeReqRsp(1, now, 51.5000f, -0.1200f));
        send(server, phone, share, BSetRiderLocationPacket.encodeReqRsp(2, now, 51.5010f, -0.1210f)); // 130 m on
        send(server, phone, share, BSetRiderLocationPacket.encodeReqRsp(3, now, 48.8500f, 2.3500f)); // 340 km off
        LaunchApp.pass(2);

        // At most ten presses, each a down then an up, stopping as soon as the page name contains
        // "(MAP)"; if the map never comes, the assertion below fails showing the page reached.
        for (int i = 0; i < 10 && !LaunchApp.currentPage(activity).contains("(MAP)"); i++) {
            LaunchApp.press("right_button.down");
            LaunchApp.press("right_button.up");
        }
        LaunchApp.pass(2);
        assertEquals("BMapFragment (MAP)", LaunchApp.currentPage(activity));
        // Searched from the decor view so markers in any map view of the window are found.
        Map<String, LatLong> markers = markers(activity.getWindow().getDecorView());
        // The two near riders form one marker, named after the first with "+1" for the other, and
        // the far one stands alone; Set equality holds across the TreeSet and the HashMap's key
        // set.
        assertEquals(new TreeSet<>(Arrays.asList("Ann +1", "Cy")), markers.keySet());
        assertEquals(48.85, markers.get("Cy").latitude, 0.001);
        // A 0.01 tolerance takes either rider's latitude or any point between 51.5000 and 51.5010.
        assertEquals(51.50, markers.get("Ann +1").latitude, 0.01);
    }

    private void send(ShadowDeviceBluetoothGattServer server, BluetoothDevice phone, BluetoothGattCharacteristic share,
            byte[] packet) {
        // Each call takes the next id; the flags and offset say, in the order of the platform's
        // write-request callback, a whole write at offset 0 that is not prepared and wants a
        // response.
        server.notifyOnCharacteristicWriteRequest(phone, ++mRequestId, share, false, true, 0, packet);
    }

    /** The posse markers on the map views of the page: label and place. */
    private static Map<String, LatLong> markers(View view) {
        // Empty for a leaf view that is not a map; a label found twice keeps the last place put.
        Map<String, LatLong> names = new HashMap<>();
        if (view instanceof BMapView) {
            for (Layer layer : ((BMapView) view).getLayers()) {
                if (layer instanceof BPosseMarker) {
                    names.put(((BPosseMarker) layer).getName(), ((BPosseMarker) layer).getLatLong());
                }
            }
        } else if (view instanceof ViewGroup) {
            // Recurses into each child and merges its markers, so map views at any depth are
            // found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names.putAll(markers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return names;
    }
}
