/*
 * Starts the app through LaunchApp, broadcasts fourteen mock positions one second apart along the
 * 45 degree parallel, and reads the speed the app reports. Each step moves 0.0001 degrees east,
 * which at 45 degrees north is about 0.0001 × 111,320 m × cos 45° = 7.87 m, so 7.87 m/s.
 */
package com.ralrevio.support.routes.test;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ralrevio.bolt.launch.LaunchApp;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's mock locations, as its route playback pushes them: BRouteManager's MOCKLOCATION hook starts the GPS test
 * provider and pushes each position; a second apart, 0.0001 degrees east at 45 degrees north, the GPS sensor gives
 * 7.87 m/s.
 */
@RunWith(RobolectricTestRunner.class)
public class MockLocationProviderTest {

    @Test
    public void pushedPositionsGiveSpeed() {
        // Runs before the broadcasts, so the MOCKLOCATION hook is in place when they arrive.
        LaunchApp.start();
        for (int second = 0; second < 14; second++) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.ralrevio.bolt.service.BRouteManager.MOCKLOCATION")
                            .putExtra("lat", 45f).putExtra("lon", 7f + second * 0.0001f).putExtra("ele", 100f));
            // One second passes between pushes.
            LaunchApp.pass(1);
        }
        // the fixes take the real time they are pushed at: on a loaded machine a second runs a little long
        assertEquals(7.87, StdApp.getValue(CruxDefn.SPEED).getValue(0), 1.5);
    }
}
