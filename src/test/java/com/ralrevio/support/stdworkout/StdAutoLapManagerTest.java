/*
 * Drives StdAutoLapManager on a live StdSessionManager workout, with auto lap set to every 100 m
 * for the current app profile. Distance enters as delta samples, and each onPoll lets the manager
 * compare the accumulated distance with its next boundary. The main looper is drained after each
 * step that posts work. A workout starts with one lap, so each lap count is the number of laps
 * taken plus that first lap.
 */
package com.ralrevio.support.stdworkout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Auto-lap by distance on a live session, as the app registers the manager: a lap at each
 * boundary, the next boundary one interval on (not from the overshoot), and a manual lap
 * restarting the count. One test, because StdApp can be started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdAutoLapManagerTest {

    @Test
    public void lapsAtEachDistanceBoundary() {
        StdCfgManager cfg = StdCfgManager.get();
        int profileId = cfg.getAppProfileId(null);
        cfg.setAppAutoLapCfg(null, profileId, StdCfgManager.StdAutoLapCfg.DISTANCE);
        cfg.setAppAutoLapDistance(null, profileId, Distance.fromMeters(100));

        StdSessionManager sm = StdSessionManager.get();
        StdAutoLapManager autoLap = StdApp.getManager(StdAutoLapManager.class);
        sm.startWorkout();
        // Starting the workout posts work to the main looper, and idling runs it before any
        // distance arrives.
        idle();

        addDistance(sm, 150);
        autoLap.onPoll(1);
        idle();
        // 150 m passes the 100 m boundary once, which gives the second lap.
        assertEquals(2, sm.getLiveWorkout().getLapCount());

        // The next boundary is 200 m, not 250 m.
        autoLap.onPoll(2);
        assertEquals(2, sm.getLiveWorkout().getLapCount());
        // 150 + 60 = 210 m crosses 200 m, which gives the third lap.
        addDistance(sm, 60);
        autoLap.onPoll(3);
        idle();
        assertEquals(3, sm.getLiveWorkout().getLapCount());

        // A manual lap at 210 m moves the next boundary to 310 m.
        sm.lap();
        // The manual lap is itself the fourth lap and resets the distance count from 210 m.
        idle();
        addDistance(sm, 60);
        autoLap.onPoll(4);
        // 270 m is still short of 310 m, so only the manual lap has been added.
        assertEquals(4, sm.getLiveWorkout().getLapCount());
        addDistance(sm, 50);
        autoLap.onPoll(5);
        // 270 + 50 = 320 m passes 310 m, which gives the fifth lap.
        assertEquals(5, sm.getLiveWorkout().getLapCount());

        sm.stopWorkout();
    }

    private static void addDistance(StdSessionManager sm, double meters) {
        // Every sample uses the same fixed arguments apart from the metres added.
        sm.addDeltaData(0, CruxDataType.DISTANCE, TimeInstant.nowMs(), 1000, 1000, meters);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
