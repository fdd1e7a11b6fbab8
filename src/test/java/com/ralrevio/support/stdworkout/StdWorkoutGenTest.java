/*
 * Builds a StdWorkoutGen from two active raw intervals of 2 s each, in laps 0 and 1, on a
 * one-second grid, and checks two derived results. One test puts heart rates 1 to 5 into the
 * samples and refreshes the periods to compare the last value of lap 0 with that of interval 0.
 * The other leaves one sample without a heart rate and has StdWorkoutUtils.calcAccumExtras
 * integrate heart beats from the rate.
 */
package com.ralrevio.support.stdworkout;

import static org.junit.Assert.assertEquals;

import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A workout rebuilt from raw intervals on a one-second grid: period summaries and totals
 * integrated from rates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StdWorkoutGenTest {

    /**
     * A fixed start time in ms keeps sample times repeatable.
     */
    private static final long START_MS = 1500000000000L;

    private static IStdRawInterval interval(final long startMs, final int lapIndex) {
        return new IStdRawInterval() {
            // Each interval lasts 2000 ms, and the second starts 2000 ms after the first, so they
            // meet at START_MS + 2000.
            @Override public long getDurationMs() { return 2000; }
            @Override public boolean isActive() { return true; }
            @Override public int getLapIndex() { return lapIndex; }
            @Override public long getStartTimeMs() { return startMs; }
        };
    }

    /** Samples at 0..4 s; 0 and 1 s in interval (and lap) 0, the rest in interval (and lap) 1. */
    private static StdWorkoutGen workout() {
        Array<IStdRawInterval> intervals = new Array<>();
        intervals.add(interval(START_MS, 0));
        intervals.add(interval(START_MS + 2000, 1));
        // The two intervals span 0 to 4 s, which gives the five samples the tests index from 0 to
        // 4.
        return new StdWorkoutGen("dev", 7, CruxWorkoutType.BIKING, "Morning", 1, intervals);
    }

    @Test
    public void intervalSummaryTakesTheTransitionSampleLikeItsLap() {
        StdWorkoutGen workout = workout();
        for (int i = 0; i < workout.getSampleCount(); i++) {
            // Sample i gets heart rate i + 1, so the sample at 2 s holds 3.
            workout.put(workout.getSample(i), CruxDataType.HEARTRATE, i + 1);
        }
        workout.refreshStdPeriods();

        StdPeriod lap = workout.getStdPeriodLap(0);
        StdPeriod interval = workout.getStdPeriodInterval(0);
        // Both lap 0 and interval 0 end on 3, the value at 2 s where interval 1 begins, so each
        // period takes the transition sample in the same way.
        assertEquals(3, lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.LAST, -1), 0);
        assertEquals(3, interval.getValue(CruxDataType.HEARTRATE, CruxAvgType.LAST, -1), 0);
    }

    @Test
    public void accumulatedTotalIsCarriedOverASampleWithoutRate() {
        StdWorkoutGen workout = workout();
        for (int i = 0; i < workout.getSampleCount(); i++) {
            // Sample 2 is left without a heart rate to make the gap.
            if (i != 2) {
                workout.put(workout.getSample(i), CruxDataType.HEARTRATE, 2.0);
            }
        }

        StdWorkoutUtils.calcAccumExtras(workout, CruxDataType.HEARTRATE);

        // 2 beats from 0 to 1 s, none across the gap, 2 more from 3 to 4 s.
        assertEquals(4, workout.getSample(4).getValue(CruxDataType.HEART_BEATS), 0.001);
    }
}
