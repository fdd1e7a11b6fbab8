package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * KICKR trainer control over BLE, a trainer played by the host: paired, it connects and the KICKR page comes up
 * with the power it measures; the mode button on that page sets ERG, then resistance, then route (SIM) mode on the
 * trainer through its control point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KickrRunTest {

    static final UUID CPM = BlePeer.uuid16(0x2A63);
    static final UUID CPMCPW = UUID.fromString("a026e005-0a7d-4ab3-97fa-f1500f9feb8b");

    @Test
    public void kickrPageSetsErgAndSimOnTheTrainer() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BlePeer kickr = new BlePeer("C0:11:22:33:44:55", "Wahoo KICKR 1A2B")
                .service(BlePeer.uuid16(0x1818), CPM, CPMCPW);
        BlePeer.Characteristic control = kickr.characteristic(CPMCPW);
        // the trainer answers each control point request done; its calibration capabilities: none supported or required
        control.responder = request -> request[0] == 0x5E
                ? new byte[]{1, request[0], 1, 1, 0, 0, 0, 0} : new byte[]{1, request[0], 1, 1};
        BHomeActivity activity = LaunchApp.start();
        LaunchApp.pass(6);
        kickr.pair(HardwareConnectorTypes.SensorType.BIKE_POWER);
        kickr.connectWhenAsked();
        for (int i = 0; i < 4; i++) {
            kickr.notify(CPM, (byte) 0, (byte) 0, (byte) 250, (byte) 0); // 250 W
            LaunchApp.pass(1);
        }
        assertEquals("BKickrFragment (KICKR)", LaunchApp.currentPage(activity));
        assertTrue(PageTexts.of(activity).contains("250"));
        assertArrayEquals(new byte[]{0x41, 3}, last(control)); // standard mode, level 3

        LaunchApp.press("left_button.down"); // MODE: ERG
        assertArrayEquals(new byte[]{0x42, 100, 0}, last(control)); // ERG 100 W
        assertTrue(PageTexts.of(activity).contains("ERG"));

        control.written.clear();
        LaunchApp.press("left_button.down"); // MODE: resistance
        LaunchApp.press("left_button.down"); // MODE: route, the trainer simulating
        List<Integer> ops = new ArrayList<>();
        for (byte[] w : control.written) {
            ops.add((int) w[0]);
        }
        assertTrue(ops.toString(), ops.contains(0x43) && ops.contains(0x46)); // SIM mode, its grade
        assertTrue(PageTexts.of(activity).contains("Select route to simulate"));
    }

    private static byte[] last(BlePeer.Characteristic c) {
        return c.written.get(c.written.size() - 1);
    }
}
