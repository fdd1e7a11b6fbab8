/*
 * Runs the app under Robolectric with first-run set complete, starts it and presses the centre
 * button to start a workout. It then simulates a GPS fix each second through the shadow location
 * manager, calling LaunchApp.pass(1) between fixes. Finally it reads the speed and distance values
 * the app publishes.
 */
package com.ralrevio.connector.conn.devices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.ralrevio.bolt.launch.LaunchApp;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GPS sensor as the device runs it: the app connects to the location service at start, and the fixes the host
 * hands in, a second apart along a parallel at 5 m/s, give the workout page its speed and, once started, distance.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSDeviceTest {

    @Test
    public void fixesGiveSpeedAndDistance() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        LaunchApp.press("center_button.down"); // START
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (int second = 0; second < 12; second++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45);
            // A degree of longitude at 45° is about 111,320 × cos 45° ≈ 78,715 m. Adding 5 m of it
            // per second moves each fix 5 m east, so fix 11 is 55 m from fix 0.
            fix.setLongitude(7 + second * 5 / (111_320 * Math.cos(Math.toRadians(45))));
            fix.setAltitude(300);
            fix.setAccuracy(4);
            fix.setSpeed(5);
            // The wall-clock time and the elapsed realtime are both taken from the current clocks,
            // so every fix carries the time at which it is simulated.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // Advances the app one step between fixes; without it the fixes would arrive together.
            LaunchApp.pass(1);
        }

        // The speed must be within 0.5 of the 5 m/s the fixes report.
        assertEquals(5, StdApp.getValue(CruxDefn.SPEED).getValue(0), 0.5);
        // Eleven 5 m steps follow the START press, so a distance above 10 m needs only a few of
        // them to have counted.
        assertTrue(StdApp.getValue(CruxDefn.DISTANCE).getValue(0) > 10);
    }
}
