/*
 * Simulates a crash by having Robolectric create a BApplication subclass. Its onCreate writes the
 * session prefs and an unclosed FIT file before the real onCreate runs. The test then starts the
 * launch flow through LaunchApp. It expects the session manager to be live again on workout 1,
 * with the distance taken from the file.
 */
package com.ralrevio.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrevio.bolt.launch.LaunchApp;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.stdworkout.StdFitBuilder;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Crash recovery acts at the next start: what a start that died mid-ride left (the live workout's number in the
 * session prefs and its FIT file, written up to the crash and never closed) is laid down before
 * BApplication.onCreate runs; the start recovers the ride from the file and the workout goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BApplicationRecoveryTest.LeftByACrash.class)
public class BApplicationRecoveryTest {

    /** The application of the next start, with what the crashed one left in place before it starts. */
    public static class LeftByACrash extends BApplication {

        @Override
        public void onCreate() {
            // Written before super.onCreate, so the start finds it already stored.
            getSharedPreferences("BBtleManager", Context.MODE_PRIVATE).edit().putInt("advertiseId", 0x1234).commit();
            // Workout number 1 is the same number the FIT file below is written for.
            getSharedPreferences("StdSessionManager", Context.MODE_PRIVATE).edit().putInt("workoutId", 1).commit();
            // 30 s at 5 m/s, written as the live workout writes it, up to the crash
            long startMs = (TimeInstant.nowMs() - 60_000) / 1000 * 1000;
            StdFitBuilder builder = new StdFitBuilder();
            builder.open(new StdFitFile(new BFileManager(this).getFitFolder(), "ELEMNT 1234", 1,
                    TimeInstant.fromMs(startMs), CruxWorkoutType.BIKING));
            builder.startWorkout(startMs, "ELEMNT 1234", 1, CruxWorkoutType.BIKING, "");
            for (int second = 1; second <= 30; second++) {
                long timeMs = startMs + second * 1000L;
                builder.add(0, CruxDataType.SPEED, timeMs, 5);
                // Thirty distance entries of 5 each are what the test's expected 150 rests on.
                builder.add_Dy(0, CruxDataType.DISTANCE, timeMs, 5);
            }
            // Flushed but never closed, so the file ends the way a crash would leave it.
            builder.flushAll();
            super.onCreate();
        }
    }

    @Test
    public void theNextStartRecoversTheRideFromItsFitFile() {
        // The launch flow runs, with pass(5), before the session state is read.
        LaunchApp.start();
        LaunchApp.pass(5);
        StdSessionManager sm = StdSessionManager.get();
        assertTrue(sm.isLive());
        StdSessionWorkout workout = sm.getLiveWorkout();
        assertEquals(1, workout.getWorkoutId());
        assertEquals(150, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 10);
    }
}
