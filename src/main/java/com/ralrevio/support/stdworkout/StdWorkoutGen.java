/*
 * Builds an in-memory StdWorkout from a list of raw intervals. The constructor lays out one sample
 * per sample period, from the workout start to the rounded-up total duration, and creates the lap
 * and interval periods those samples reference while adding active or inactive durations to every
 * period. Callers then fill sample values through put, which also records the data types that
 * contains reports. refreshStdPeriods must be called once afterwards to feed every sample into the
 * workout, lap and interval periods. The period getters assert that this has happened, using a
 * flag guarded by the ML lock.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.NumberUtils;
import com.ralrevio.crux.track.CruxDataType;

import java.util.HashSet;
import java.util.Set;

public class StdWorkoutGen implements StdWorkout {

    @NonNull
    private static final Logger L = new Logger("StdWorkout");

    private static class MustLock {
        /**
         * Read and written only inside synchronized(ML), so refresh and the assertions see a
         * consistent value across threads.
         */
        boolean stdPeriodsPopulated;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Filled only by put, so values written straight onto a StdSampleGen are not reported by
     * contains.
     */
    @NonNull
    private final Set<CruxDataType> mCruxDataTypes = new HashSet<>();

    @NonNull
    private final Array<StdPeriodGen> mStdPeriodIntervals = new Array<>();

    @NonNull
    private final Array<StdPeriodGen> mStdPeriodLaps = new Array<>();

    @NonNull
    private final Array<StdSampleGen> mSamples = new Array<>();

    @NonNull
    private final StdPeriodGen mStdPeriodWorkout;

    private final int mSamplePeriodMs;

    public StdWorkoutGen(@NonNull String deviceId,
                         int workoutId,
                         Integer cruxWorkoutType,
                         @NonNull String workoutName,
                         int samplePeriodSec,
                         Array<IStdRawInterval> intervals) {

        // Invalid arguments throw AssertionError rather than IllegalArgumentException. A zero or
        // negative period would make the sample loop never advance.
        if (samplePeriodSec < 1)
            throw new AssertionError("samplePeriodSec < 1");

        if (intervals == null)
            throw new AssertionError("intervals == null");

        if (intervals.isEmpty())
            throw new AssertionError("intervals.isEmpty()");

        if (cruxWorkoutType == null)
            throw new AssertionError("cruxWorkoutType == null");

        this.mSamplePeriodMs = samplePeriodSec * 1000;

        final long firstStartTimeMs = intervals.getFirst().getStartTimeMs();
        // The workout start is rounded down to the sample grid, e.g. a first interval starting at
        // 10,500 ms with a 1000 ms period gives 10,000 ms. Every sample time is offset from this
        // value.
        mStdPeriodWorkout = StdPeriodGen.workout(deviceId, workoutId, cruxWorkoutType, NumberUtils.roundDownTo(firstStartTimeMs, mSamplePeriodMs), -1);
        mStdPeriodWorkout.setName(workoutName);

        buildSamplesAndPeriods(intervals);
    }

    @Override
    public boolean contains(@NonNull CruxDataType cruxDataType) {
        return mCruxDataTypes.contains(cruxDataType);
    }

    @Override
    public boolean loop(@NonNull StdSample.Looper looper) {
        // Stops at the first false from the looper and returns false. It returns true when every
        // sample was visited, including when there are none.
        final int sampleCount = getSampleCount();

        for (int i = 0; i < sampleCount; i++) {
            final StdSample stdSample = getSample(i);
            if (!looper.onStdSample(i, stdSample)) {
                return false;
            }
        }

        return true;
    }

    // Sample api

    @NonNull
    public StdSampleGen getSample(int sampleIndex) {
        return mSamples.get(sampleIndex);
    }

    @Override
    public int getSampleCount() {
        return mSamples.size();
    }

    @Override
    public int getSamplePeriodSec() {
        return mSamplePeriodMs / 1000;
    }

    // WorkoutPeriod api

    @Override
    @NonNull
    public StdWorkoutId getStdWorkoutId() {
        return mStdPeriodWorkout.getStdWorkoutId();
    }

    @Override
    public int getCruxWorkoutType() {
        return mStdPeriodWorkout.getCruxWorkoutType();
    }

    @Override
    public int getWorkoutId() {
        return mStdPeriodWorkout.getWorkoutId();
    }

    @Override
    @NonNull
    public String getDeviceId() {
        return mStdPeriodWorkout.getDeviceId();
    }

    @Override
    @NonNull
    public TimeInstant getStartTime() {
        return TimeInstant.fromMs(getStartTimeMs());
    }

    @Override
    public long getStartTimeMs() {
        return mStdPeriodWorkout.getStartTimeMs();
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodWorkout() {
        assertStdPeriodsPopulated();
        return mStdPeriodWorkout;
    }

    @Override
    @NonNull
    public String getName() {
        final String name = mStdPeriodWorkout.getName();
        // A missing period name is reported as an empty string, never null.
        return name != null ? name : "";
    }

    // Lap api

    @Override
    public int getLapCount() {
        assertStdPeriodsPopulated();
        return mStdPeriodLaps.size();
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodLap(int lapIndex) {
        assertStdPeriodsPopulated();
        return mStdPeriodLaps.get(lapIndex);
    }

    // Interval api

    @Override
    public int getIntervalCount() {
        assertStdPeriodsPopulated();
        return mStdPeriodIntervals.size();
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodInterval(int intervalIndex) {
        assertStdPeriodsPopulated();
        return mStdPeriodIntervals.get(intervalIndex);
    }

    //*********************************************************************************************
    // Assist with file conversion
    //*********************************************************************************************

    public void put(@NonNull StdSampleGen sample,
                    @NonNull CruxDataType cruxDataType,
                    double value) {
        // Sample values should be written here rather than on the sample directly, so the data
        // type is recorded for contains.
        sample.put(cruxDataType, value);
        mCruxDataTypes.add(cruxDataType);
    }

    @Override
    public void refreshStdPeriods() {
        synchronized (ML) {
            // Runs once only, so values put after the first refresh never reach the period
            // summaries.
            if (ML.stdPeriodsPopulated) {
                L.i("refreshPeriodSummaries already refreshed");
                return;
            }

            long nowMs = TimePeriod.upTimeMs();

            L.i("refreshPeriodSummaries", mSamples.size(), "samples");

            StdPeriodGen lastLap = null;
            StdPeriodGen lastInterval = null;

            for (StdSampleGen sample : mSamples) {
                mStdPeriodWorkout.add(sample);
                // Every sample's lap and interval index must already have a period.
                // buildSamplesAndPeriods guarantees this, otherwise getOrThrow fails.
                StdPeriodGen lap = mStdPeriodLaps.getOrThrow(sample.getLapIndex());

                // At a boundary the first sample of the new lap is also added to the previous lap.
                // For example, with samples 0–4 in lap 0 and 5 onward in lap 1, lap 0 receives
                // 0–5, so its end value is the transition sample.
                if (lastLap != null && !lastLap.equals(lap))
                    lastLap.add(sample); // include lap/interval transition samples with '.last'

                lap.add(sample);

                StdPeriodGen interval = mStdPeriodIntervals.getOrThrow(sample.getIntervalIndex());

                if (lastInterval != null && !lastInterval.equals(interval))
                    lastInterval.add(sample);

                interval.add(sample);

                lastLap = lap;
                lastInterval = interval;
            }

            L.i("refreshPeriodSummaries took", TimePeriod.upTimeElapsedMs(nowMs), "ms");

            ML.stdPeriodsPopulated = true;
        }
    }

    private void assertStdPeriodsPopulated() {
        synchronized (ML) {
            if (!ML.stdPeriodsPopulated) {
                throw new AssertionError("Forgot to call refreshPeriodSummaries()");
            }
        }
    }

    private void buildSamplesAndPeriods(@NonNull Array<IStdRawInterval> workoutLaps) {
        final String deviceId = mStdPeriodWorkout.getDeviceId();
        final int workoutId = mStdPeriodWorkout.getWorkoutId();

        long totalDurationMs = 0;
        for (IStdRawInterval iStdRawInterval : workoutLaps) {
            totalDurationMs += iStdRawInterval.getDurationMs();
        }

        // Rounded up to the grid, e.g. intervals of 2,500 and 3,000 ms with a 1000 ms period sum
        // to 5,500 ms, which becomes 6,000 ms. The inclusive loop then makes 7 samples.
        totalDurationMs = NumberUtils.roundUpTo(totalDurationMs, mSamplePeriodMs);

        IStdRawInterval currInterval = workoutLaps.get(0);
        // Offset where the current interval ends, summing each duration rounded down. In the
        // example, interval 0 ends at 2,000 ms, so samples at 0 and 1,000 ms belong to it, and
        // interval 1 runs from 2,000 ms to the end.
        long nextIntervalTimeMs = NumberUtils.roundDownTo(currInterval.getDurationMs(), mSamplePeriodMs);

        int intervalIndex = 0;

        for (long deltaMs = 0; deltaMs <= totalDurationMs; deltaMs += mSamplePeriodMs) {

            // Can advance several intervals at once, skipping any shorter than one period. The
            // last interval is never passed, so trailing samples beyond the rounded boundaries
            // stay in it.
            while (deltaMs >= nextIntervalTimeMs && intervalIndex != workoutLaps.size() - 1) {
                intervalIndex += 1;
                currInterval = workoutLaps.getOrThrow(intervalIndex);
                nextIntervalTimeMs += NumberUtils.roundDownTo(currInterval.getDurationMs(), mSamplePeriodMs);
            }

            final int lapIndex = currInterval.getLapIndex();

            final long lapStartTimeMs = currInterval.getStartTimeMs();
            StdPeriodGen stdPeriodLap = mStdPeriodLaps.get(lapIndex);

            // Array.get returns null for an index not yet filled, which these loops rely on.
            // Missing lap or interval indexes are created in order, each with the current
            // interval's start time.
            while (stdPeriodLap == null) {
                StdPeriodGen lap = StdPeriodGen.lap(deviceId, workoutId, lapStartTimeMs, mStdPeriodLaps.size());
                mStdPeriodLaps.add(lap);
                stdPeriodLap = mStdPeriodLaps.get(lapIndex);
                L.i("buildSamplesAndPeriods creating lap", lap);
            }

            final long intStartTimeMs = currInterval.getStartTimeMs();

            StdPeriodGen stdPeriodInterval = mStdPeriodIntervals.get(intervalIndex);

            while (stdPeriodInterval == null) {
                StdPeriodGen interval = StdPeriodGen.interval(deviceId, workoutId, intStartTimeMs, lapIndex, mStdPeriodIntervals.size());
                mStdPeriodIntervals.add(interval);
                stdPeriodInterval = mStdPeriodIntervals.get(intervalIndex);
                L.i("buildSamplesAndPeriods creating interval", interval);
            }

            final long sampleStartTimeMs = getStartTimeMs() + deltaMs;
            final StdSampleGen sample = new StdSampleGen(sampleStartTimeMs, lapIndex, intervalIndex, currInterval.isActive());
            mSamples.add(sample);

            // The final sample sits exactly at the end and adds no duration. The 6 earlier periods
            // in the example contribute 6,000 ms, split between the active and inactive arguments
            // according to each sample's interval.
            if (deltaMs != totalDurationMs) {
                if (currInterval.isActive()) {
                    mStdPeriodWorkout.addDurations(mSamplePeriodMs, 0);
                    stdPeriodLap.addDurations(mSamplePeriodMs, 0);
                    stdPeriodInterval.addDurations(mSamplePeriodMs, 0);
                } else {
                    mStdPeriodWorkout.addDurations(0, mSamplePeriodMs);
                    stdPeriodLap.addDurations(0, mSamplePeriodMs);
                    stdPeriodInterval.addDurations(0, mSamplePeriodMs);
                }
            }
        }
    }

}
