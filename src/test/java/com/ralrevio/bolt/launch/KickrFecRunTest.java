/*
 * Starts the app with the ANT radio installed and connects a fitness-equipment trainer. The ride
 * helper sends the trainer's general, trainer and torque pages every second, and it keeps going
 * until a check on the app's state holds. After each press of the mode button, the test reads the
 * control pages the app has acknowledged-sent since the press. From each page it decodes the byte
 * fields and checks the resistance, target power or grade.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.function.BooleanSupplier;

/**
 * KICKR trainer control over ANT FE-C, a trainer played on the ANT radio side: paired, it connects and the KICKR
 * page comes up with the speed and power of its general and torque pages; the mode button on that page sets ERG
 * (target power, page 49), then resistance (page 48), then route (SIM, track resistance page 51) on the trainer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KickrFecRunTest {

    @Test
    public void kickrPageSetsErgAndSimOnTheFecTrainer() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        AntPeer.installRadio();
        LaunchApp.pass(12);
        AntPeer trainer = new AntPeer(ANTSensorType.ANTPLUS_FITNESS_EQUIPMENT, 4567);
        // The argument is passed on to AntPeer as given.
        trainer.connectWhenAsked(17);
        ride(trainer, () -> PageTexts.of(activity).containsAll(Arrays.asList("250", "Start your ride?")));
        assertEquals("BKickrFragment (KICKR)", LaunchApp.currentPage(activity));
        RunSteps.assertShows(activity, "Power 3s avg", "250");
        RunSteps.assertShows(activity, "Mph", "18");
        // Page 48's byte 7 counts in steps of 0.5 %, so a raw 60 is 30 %.
        assertEquals(30.0, sent(trainer, 48, 0)[7] * 0.5, 0); // basic resistance (0.5 %): standard mode, level 3

        // Without this NO, the next press would answer the prompt instead of changing the mode.
        LaunchApp.press("left_button.down"); // the prompt to start a ride: NO
        // Counting the pages already sent before the press lets sent look only at pages sent after
        // it.
        int from = trainer.channel().getAcknowledgedData().size();
        LaunchApp.press("left_button.down"); // MODE: ERG
        ride(trainer, () -> sent(trainer, 49, from) != null);
        // Target power is a little-endian 16-bit field in steps of 0.25 W, so a raw 400 is 100 W.
        assertEquals(100.0, uint16(sent(trainer, 49, from), 6) * 0.25, 0); // target power (0.25 W)
        assertTrue(PageTexts.of(activity).contains("ERG"));

        int from2 = trainer.channel().getAcknowledgedData().size();
        LaunchApp.press("left_button.down"); // MODE: resistance
        ride(trainer, () -> sent(trainer, 48, from2) != null);
        // A raw 50 in steps of 0.5 % gives 25 %.
        assertEquals(25.0, sent(trainer, 48, from2)[7] * 0.5, 0);
        LaunchApp.press("left_button.down"); // MODE: route, the trainer simulating
        // track resistance: the grade (0.01 %) once set
        ride(trainer, () -> sent(trainer, 51, from2) != null && uint16(sent(trainer, 51, from2), 5) != 0xFFFF);
        // The grade is stored with an offset of 200 %, so a raw 20000 is 20000 × 0.01 − 200 = 0 %.
        assertEquals(0.0, uint16(sent(trainer, 51, from2), 5) * 0.01 - 200, 1e-9);
        assertTrue(PageTexts.of(activity).contains("Select route to simulate"));
    }

    /**
     * Seconds of riding across all ride calls, so the accumulated fields keep rising from one call
     * to the next.
     */
    private int mSeconds;

    /**
     * The trainer's pages, one of each a second, until the app has done what is looked for (at most 20 s): 250 W at
     * 4 wheel revolutions a second (8.38 m/s on a 2096 mm wheel).
     */
    private void ride(AntPeer trainer, BooleanSupplier done) {
        // Always at least three seconds of pages, even when the condition already holds, and never
        // more than 20.
        for (int i = 0; i < 20 && (i < 3 || !done.getAsBoolean()); i++) {
            int s = ++mSeconds;
            // 4 revolutions × 2096 mm = 8384 mm/s, sent as a little-endian 16-bit value: low byte
            // 0xC0, high byte 32.
            int speed = 8384; // mm/s
            // page 16, general: a trainer, elapsed time (1/4 s), distance (m), speed, no heart rate, in use
            trainer.broadcast(0x10, 0x19, (4 * s) & 0xFF, (8 * s) & 0xFF, speed & 0xFF, speed >> 8, 0xFF, 0x30);
            // page 25, trainer: event count, 90 rpm, accumulated and instantaneous power 250 W, in use
            trainer.broadcast(0x19, s & 0xFF, 90, (250 * s) & 0xFF, ((250 * s) >> 8) & 0xFF, 250, 0, 0x30);
            // page 26, trainer torque: event count, wheel ticks, wheel period (1/2048 s) and torque (1/32 Nm),
            // both accumulated: 1273/32 Nm a second at 8 pi rad/s is 250 W
            int ticks = 2048 * s;
            // Each second is one event with a period of 2048 ticks, 1 s, and 1273 units of
            // accumulated torque.
            int torque = 1273 * s;
            trainer.broadcast(0x1A, s & 0xFF, (4 * s) & 0xFF, ticks & 0xFF, (ticks >> 8) & 0xFF, torque & 0xFF,
                    (torque >> 8) & 0xFF, 0x30);
            LaunchApp.pass(1);
        }
    }

    /** The last control page of this number the app sent the trainer (acknowledged data) from this one on. */
    private static byte[] sent(AntPeer trainer, int page, int from) {
        List<byte[]> sent = trainer.channel().getAcknowledgedData();
        for (int i = sent.size() - 1; i >= from; i--) {
            if ((sent.get(i)[0] & 0xFF) == page) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static int uint16(byte[] page, int at) {
        // Little-endian: bytes 0x90 and 0x01 give 0x0190, which is 400.
        return (page[at] & 0xFF) | (page[at + 1] & 0xFF) << 8;
    }
}
