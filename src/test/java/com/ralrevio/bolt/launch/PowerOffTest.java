/*
 * Starts the app, long-presses power and checks that the launcher reports no power state until the
 * right button confirms; after two passes it reports "off".
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Power off as the user does it: hold POWER, YES; the launcher turns the device off, which ends the run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerOffTest {

    @Test
    public void holdPowerThenYesTurnsTheDeviceOff() {
        LaunchApp.start();
        LaunchApp.press("power_button.long_pressed");
        // The long press alone only asks: nothing has turned off yet.
        assertNull(ShadowDeviceLauncher.getPowerState());
        LaunchApp.press("right_button.down");
        LaunchApp.pass(2);
        assertEquals("off", ShadowDeviceLauncher.getPowerState());
    }
}
