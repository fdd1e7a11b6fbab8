/*
 * A tyre-pressure sensor on the ANT radio, paired and given its workout field, shows each
 * broadcast pressure converted from mbar to psi on the workout page.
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
 * Tyre pressure over ANT: a tyre sensor played on the ANT radio side, paired and its field added as the pairing's
 * confirm page does, shows each pressure it broadcasts on the workout page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TyrePressureRunTest {

    @Test
    public void workoutPageShowsTheTyrePressure() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        // The ANT radio is installed after the app starts, and time is passed so the app can find
        // it before the sensor connects.
        AntPeer.installRadio();
        LaunchApp.pass(12);
        AntPeer tyre = new AntPeer(ANTSensorType.ANTPLUS_TYRE_PRESSURE, 2345);
        tyre.connectWhenAsked(48);
        // Each mbar value converts to psi: 6000 mbar is 87.02 psi, shown as "87", and 5000 mbar is
        // 72.52, shown as "73".
        int[] mbar = {6000, 5000};
        String[] psi = {"87", "73"};
        for (int t = 0; t < mbar.length; t++) {
            for (int i = 0; i < 3; i++) {
                // The pressure goes out as two bytes, low byte first: 6000 is 0x1770, so 0x70 then
                // 0x17. Each value is broadcast three times.
                tyre.broadcast(1, 0x01, 0, 0, 0, 0, mbar[t] & 0xFF, mbar[t] >> 8); // page 1: front tyre, mbar
                LaunchApp.pass(1);
            }
            // The field is added only once, after the first value, and it stays on the page for
            // the second value.
            if (t == 0) {
                RunSteps.addFieldsAsConfirmed(tyre.sensor);
            }
            RunSteps.assertShows(activity, "Tyre pressure", psi[t]);
        }
    }
}
