/*
 * Installs the ANT radio, then plays muscle oxygen sensor 3456, which connects when asked. For
 * each of two saturation values the sensor broadcasts page 1 three times, one pass apart. After
 * the first value the sensor's fields are added through RunSteps; after each value the workout
 * page must show it in whole percent.
 */
package com.ralrevio.bolt.launch;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Muscle oxygen over ANT: a muscle oxygen sensor played on the ANT radio side, paired and its fields added as the
 * pairing's confirm page does, shows each saturation it measures on the workout page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MuscleOxygenRunTest {

    @Test
    public void workoutPageShowsTheMuscleOxygen() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        AntPeer.installRadio();
        LaunchApp.pass(12);
        AntPeer moxy = new AntPeer(ANTSensorType.ANTPLUS_MUSCLE_OXYGEN, 3456);
        moxy.connectWhenAsked(31);
        // Each value is in units of 0.1 %, so 653 is 65.3 % and is shown as 65 by integer
        // division.
        int[] saturation = {653, 512}; // 0.1 %
        for (int t = 0; t < saturation.length; t++) {
            for (int i = 0; i < 3; i++) {
                // page 1: event count, no notifications or capabilities; total haemoglobin 12.34 g/dl,
                // previous and current saturation
                long bits = 1234 | ((long) saturation[t] << 12) | ((long) saturation[t] << 22);
                // The packed bits hold 12 bits of total haemoglobin (1234 for 12.34 g/dl) at bit
                // 0, the previous saturation at bits 12 to 21 and the current one at bits 22 to
                // 31, both the same value. They are sent lowest byte first after event count i and
                // two zero bytes. For 653: 1234 + 653 × 4096 + 653 × 4194304.
                moxy.broadcast(1, i, 0, 0, (int) bits & 0xFF, (int) (bits >> 8) & 0xFF, (int) (bits >> 16) & 0xFF,
                        (int) (bits >> 24) & 0xFF);
                LaunchApp.pass(1);
            }
            // Fields are added once, after the sensor has first sent data, and they stay for the
            // second value.
            if (t == 0) {
                RunSteps.addFieldsAsConfirmed(moxy.sensor);
            }
            RunSteps.assertShows(activity, "Muscle oxygen saturated percent", String.valueOf(saturation[t] / 10));
        }
    }
}
