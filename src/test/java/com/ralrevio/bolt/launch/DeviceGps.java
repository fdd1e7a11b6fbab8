/*
 * Feeds the Android location manager one GPS fix per second of device time, each 5 m further east
 * along a fixed latitude.
 */
package com.ralrevio.bolt.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

/**
 * The device's GPS receiver during a ride: a fix a second on the 45th parallel (or the latitude a test sets), moving east
 * at 5 m/s (by the 45th parallel's metres per degree).
 */
final class DeviceGps {

    /** Metres per degree of longitude on the 45th parallel. */
    static final double M_PER_DEG = 111_320 * Math.cos(Math.toRadians(45));

    /** The latitude of the fixes. */
    double lat = 45;

    /** The longitude of the last fix. */
    double lon = 7;

    void ride(int seconds) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (int second = 0; second < seconds; second++) {
            // The longitude is advanced before each fix and is kept in the field, so a later ride
            // call carries on from where the last one stopped.
            lon += 5 / M_PER_DEG;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(4);
            fix.setSpeed(5);
            // The agent leaves the host package unrewritten, so this reads the machine's clock,
            // not DeviceClock.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            // The app is given one second after each fix, so the fixes arrive one second apart.
            LaunchApp.pass(1);
        }
    }
}
