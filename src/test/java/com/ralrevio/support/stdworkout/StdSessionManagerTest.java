/*
 * Runs one full live workout through StdSessionManager and checks what it leaves behind. Sensor
 * values are added as instant and delta data, and a lap is taken. An auto pause is applied through
 * polls and ended by an auto resume, and a user pause is shown to ignore auto resume. After
 * stopWorkout, the workout and lap rows are read with StdPeriodDao, and the FIT file is found in
 * StdFileManager's folder and decoded with StdWorkoutFit.
 */
package com.ralrevio.support.stdworkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.database.StdFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Workout recording as the app joins it (StdApp started by the application): one session with
 * sensor values, a lap, an auto pause, a user pause and a stop; then its database rows and its
 * FIT file decoded back. Held in one test, because StdApp can be started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdSessionManagerTest {

    @Test
    public void recordsAWorkoutIntoTheDatabaseAndAFitFileThatDecodesBack() throws InterruptedException {
        StdSessionManager sm = StdSessionManager.get();

        StdWorkoutId id = sm.startWorkout();
        assertNotNull(id);
        assertTrue(sm.isLiveActive());
        // The first rows are written off the main thread; a lap at the same instant would race
        // them, which no rider can do, so wait for them.
        long until = System.currentTimeMillis() + 10000;
        while (StdPeriodDao.queryIntervals(id.getAppToken(), id.getWorkoutNum()).isEmpty()
                && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }

        // As a heart-rate sensor and a speed sensor report them: 120 bpm is 2 beats per second.
        long now = TimeInstant.nowMs();
        sm.addInstantData(0, CruxDataType.HEARTRATE, now, 2);
        sm.addDeltaData(0, CruxDataType.HEART_BEATS, now, 1000, 1000, 2);
        // This 150 m delta becomes the workout's accumulated distance, which is checked after the
        // stop.
        sm.addDeltaData(0, CruxDataType.DISTANCE, now, 1000, 1000, 150);

        sm.lap();
        // The workout starts with one lap, so a single call to lap makes two.
        assertEquals(2, sm.getLiveWorkout().getLapCount());
        // The new lap's first interval reports its lap's index, as its database row does.
        assertEquals(1, sm.getLiveWorkout().getLastLap().getLastInterval().getValue(CruxDataType.LAP_INDEX, CruxAvgType.LAST), 0);

        // An auto pause right after a (re)start waits for the mute time, then applies on the poll.
        sm.autoPauseWorkout();
        // The auto pause has not taken effect yet; it waits for the polls below.
        assertTrue(sm.isLiveActive());
        for (int poll = 1; poll <= 5; poll++) {
            sm.onPoll(poll);
        }
        assertFalse(sm.isLiveActive());
        // While paused, the workout is live but not active, so isLive covers both states.
        assertTrue(sm.isLive());
        sm.autoResumeWorkout();
        assertTrue(sm.isLiveActive());

        // Moving again does not end a pause the user chose.
        sm.pauseWorkout();
        sm.autoResumeWorkout();
        assertFalse(sm.isLiveActive());
        sm.resumeWorkout();
        assertTrue(sm.isLiveActive());

        sm.stopWorkout();
        // After the stop the workout is no longer live at all.
        assertFalse(sm.isLive());

        StdPeriodDao workout = StdPeriodDao.queryWorkout(id);
        assertNotNull(workout);
        // The stored total must match the single 150 m delta to within 0.5 m.
        assertEquals(150, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 0.5);
        // The lap rows match the two laps counted live.
        assertEquals(2, StdPeriodDao.queryLaps(id.getAppToken(), id.getWorkoutNum()).size());

        StdFitFile fitFile = StdFitFile.queryFirst(StdFileManager.get().getFitFolder(), id);
        assertNotNull(fitFile);
        // The file is found from a start time with a millisecond part, as a device clock gives.
        assertEquals(1, StdFitFile.query(StdFileManager.get().getFitFolder(), id.getAppToken(), id.getWorkoutNum(),
                workout.getStartTimeMs() + 500, null).size());
        StdWorkoutFit decoded = StdWorkoutFit.decodeSync(fitFile);
        assertNotNull(decoded);
        assertEquals(2, decoded.getLapCount());
        // The decoded maximum heart rate is the 2 beats per second given earlier, checked to
        // within 0.02.
        assertEquals(2, decoded.getStdPeriodWorkout().getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX, 0), 0.02);
    }
}
