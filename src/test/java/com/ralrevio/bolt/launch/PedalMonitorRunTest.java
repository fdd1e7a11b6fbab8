/*
 * Installs the ANT radio and creates left and right pedal peers that connect when asked. The right
 * button pages until the pedal monitor page shows, then five rounds of pedal data are sent one
 * pass apart. The first four texts PageTexts finds must be L, R and each pedal's power, which
 * follows from its torque at 90 rpm.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The Pioneer pedal monitor over ANT: a left and a right pedal played on the ANT radio side, paired, each naming
 * its maker and sending pedal-monitor blobs (torque, cadence, efficiency, the force vectors); the pedal monitor
 * page, which pairing them adds, shows each pedal's power.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PedalMonitorRunTest {

    @Test
    public void pedalMonitorPageShowsEachPedalsPower() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        AntPeer.installRadio();
        LaunchApp.pass(12);
        AntPeer left = new AntPeer(ANTSensorType.ANT_PIONEER_PM_L, 2345);
        AntPeer right = new AntPeer(ANTSensorType.ANT_PIONEER_PM_R, 2346);
        LaunchApp.pass(10); // a pedal's device waits 10 s before it connects
        left.connectWhenAsked(65);
        right.connectWhenAsked(64);
        // The loop stops as soon as the current page's name starts with BPedalMonitorFragment,
        // after at most 12 tries.
        for (int i = 0; i < 12 && !LaunchApp.currentPage(activity).startsWith("BPedalMonitorFragment"); i++) {
            LaunchApp.press("right_button.down"); // PAGE
            LaunchApp.press("right_button.up");
        }
        // Torque is in 1/256 Nm. 0x1400 = 5120 gives 20 Nm, and 20 × 2π × 90 / 60 ≈ 188.5 W, shown
        // as 188. 0x0A00 gives 10 Nm, ≈ 94.2 W, shown as 94.
        for (int i = 0; i < 5; i++) {
            pedal(left, 0x1400); // 20 Nm at 90 rpm: 188 W
            pedal(right, 0x0A00); // 10 Nm: 94 W
            LaunchApp.pass(1);
        }
        List<String> texts = PageTexts.of(activity);
        // The message prints the whole list; only the first four entries, the labels and then each
        // power, are compared.
        assertEquals(texts.toString(), Arrays.asList("L", "R", "188", "94"), texts.subList(0, 4));
    }

    /**
     * A pedal names its maker (page 80: Pioneer, 48) and sends a blob in each of its three slots: torque (1/256 Nm),
     * cadence 90 rpm, efficiency 65 % and the normal force nibbles, then the tangential force in 7-bit steps.
     */
    private static void pedal(AntPeer pedal, int torque) {
        // ANT+ common page 80: two reserved 0xFF bytes, hardware revision 1, manufacturer id 48 as
        // low then high byte, then model number 1 low byte first.
        pedal.broadcast(0x50, 0xFF, 0xFF, 1, 48, 0, 1, 0);
        for (int blob = 0; blob < 3; blob++) {
            // Each blob uses three pages in a row: 0xF0 to 0xF2 for blob 0, 0xF3 to 0xF5 for blob
            // 1 and 0xF6 to 0xF8 for blob 2. Torque goes low byte first, so 0x1400 is sent as 0x00
            // then 0x14.
            pedal.broadcast(0xF0 + 3 * blob, torque & 0xFF, torque >> 8, 90, 65, 0x77, 0x77, 0x77);
            pedal.broadcast(0xF1 + 3 * blob, 0x77, 0x77, 0x77, 0x81, 0x02, 0x04, 0x08);
            pedal.broadcast(0xF2 + 3 * blob, 0x10, 0x20, 0x40, 0x81, 0x02, 0x04, 0x08);
        }
    }
}
