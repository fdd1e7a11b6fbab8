/*
 * Feeds StdBaromCalibHelperInitial one stationary GPS fix per second for 61 seconds, each with 5 m
 * accuracy and an altitude that alternates between 100 and 130 m, and requires checkCalibration to
 * return null for every fix.
 */
package com.ralrevio.support.stdprocessors;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A standing rider whose GPS elevation swings by 30 m over the window gives no barometer
 * calibration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StdBaromCalibHelperInitialTest {

    @Test
    public void unsteadyGpsElevationIsNotUsed() {
        StdBaromCalibHelperInitial helper = new StdBaromCalibHelperInitial();
        for (int sec = 0; sec <= 60; sec++) {
            Location location = new Location("gps");
            location.setLatitude(51.5);
            location.setLongitude(-0.12);
            // Even seconds give 100 m and odd ones 130 m, so any window of two or more fixes holds
            // the full 30 m swing.
            location.setAltitude(sec % 2 == 0 ? 100 : 130);
            location.setSpeed(0);
            location.setAccuracy(5);
            // Timestamps step by exactly 1000 ms from a fixed base, so the helper sees a steady
            // one-second rate.
            location.setTime(1_000_000L + sec * 1000L);
            assertNull("calibrated at " + sec + " s", helper.checkCalibration(location, 1000));
        }
    }
}
