/*
 * Pairs a small BLE trainer made by KickrRunTest.trainer and presses START. It checks that a
 * spindown is asked for, that the page opens and that the init op is written. It then sends wheel
 * data for six seconds and checks the speed shown. Last, it notifies the trainer's result on the
 * control point and checks the text.
 */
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

/**
 * KICKR spindown over BLE: with a KICKR SNAP played by the host, START asks for a spindown first; the spindown page
 * starts it on the trainer, follows its wheel speed and shows the result the trainer reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KickrSpindownRunTest {

    @Test
    public void startAsksForASpindownAndThePageShowsItsResult() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        // Reuses the same trainer set-up; the name is all that differs.
        BlePeer snap = KickrRunTest.trainer("KICKR SNAP 1A2B");
        BlePeer.Characteristic control = snap.characteristic(KickrRunTest.CPMCPW);
        BHomeActivity activity = LaunchApp.start();
        LaunchApp.pass(6);
        snap.pair(HardwareConnectorTypes.SensorType.BIKE_POWER);
        snap.connectWhenAsked();
        LaunchApp.press("center_button.down"); // START
        assertTrue(PageTexts.of(activity).contains("Spindown required"));
        LaunchApp.press("left_button.down"); // the notification's SPINDOWN_START
        assertEquals("BSpindownFragment (SPINDOWN)", LaunchApp.currentPage(activity));
        // 0x49, sent with no arguments, is the last write before any wheel data arrives.
        assertArrayEquals(new byte[]{0x49}, control.written.get(control.written.size() - 1)); // init spindown
        long revs = 0;
        int time = 0;
        for (int i = 0; i < 6; i++) { // 6 turns of 2.07 m a second: 45 km/h
            // Six revolutions each second, with the event time 2048 ticks, 1 s, later each time.
            revs += 6;
            time += 2048;
            // Flags 0x10 mark wheel revolution data as present. Power 100 is followed by
            // revolutions as a little-endian 32-bit count and event time as a little-endian 16-bit
            // value.
            snap.notify(KickrRunTest.CPM, (byte) 0x10, (byte) 0, (byte) 100, (byte) 0, (byte) revs, (byte) (revs >> 8), (byte) 0, (byte) 0,
                    (byte) time, (byte) (time >> 8));
            LaunchApp.pass(1);
        }
        // 6 × 2.07 m = 12.42 m/s, about 27.8 mph, so the text checked is "27".
        assertTrue(PageTexts.of(activity).toString(), PageTexts.of(activity).contains("27")); // 27.8 mph
        // the trainer's result: 12.5 s, 23.15 degrees C, offset 1234
        snap.notify(KickrRunTest.CPMCPW, (byte) 0x5A, (byte) (12500 & 0xFF), (byte) (12500 >> 8),
                (byte) (32315 & 0xFF), (byte) (32315 >> 8), (byte) (1234 & 0xFF), (byte) (1234 >> 8));
        // Two seconds let the page take in the result before its text is read.
        LaunchApp.pass(2);
        assertTrue(PageTexts.of(activity).toString(),
                PageTexts.of(activity).contains("Spindown complete. Temp 23.15, time 12.5 s"));
    }
}
