/*
 * Builds summary values for a workout, lap or interval, with the period type and unused indexes
 * fixed by the static factories. Values live in an StdDataAvgMinMaxSet: add feeds sample values in
 * as instants, addDurations feeds the three duration types as deltas, and the getters read them
 * back. Durations are read as ACCUM and single-argument reads use LAST. add refuses duration
 * types, so durations only enter through addDurations or putValue. The workout type is held as a
 * WORKOUT_TYPE instant rather than a field, while device id, workout id, ftp and name are plain
 * fields that package code may change after construction.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;

/**
 * Generates summary values for a workout and each of its intervals and laps.
 */
@SuppressWarnings("FieldCanBeLocal")
public class StdPeriodGen implements StdPeriod {

    @NonNull
    static private final Logger L = new Logger("StdPeriodGen");

    /**
     * Adds no members of its own to StdDataAvgMinMaxSet.Parent.
     */
    public static interface Parent extends StdDataAvgMinMaxSet.Parent {

    }

    @NonNull
    private final CruxPeriodType            mCruxPeriodType;
    @NonNull
    private       String                    mDeviceId;

    private int                             mWorkoutId;

    private final long                            mStartTimeMs;
    private final int                             mLapIndex;
    private final int                             mIntervalIndex;

    /**
     * -1 means unset: only the workout factory assigns it, and only for a value other than -1, so
     * laps and intervals keep -1 unless setFtp is called.
     */
    private int                             mFtp = -1;

    @NonNull
    private final StdDataAvgMinMaxSet       mStdDataAvgMinMaxSet;

    private String mName;

    private StdPeriodGen(@NonNull CruxPeriodType cruxPeriodType,
                         @NonNull String deviceId,
                         int workoutId,
                         long startTimeMs,
                         int lapIndex,
                         int intervalIndex) {
        mCruxPeriodType = cruxPeriodType;

        mDeviceId = deviceId;
        mWorkoutId = workoutId;

        mStartTimeMs = startTimeMs;
        mLapIndex = lapIndex;
        mIntervalIndex = intervalIndex;

        // Zero power and cadence samples always count toward their averages here, so stopped
        // stretches lower the average instead of being skipped.
        final StdDataAvgMinMaxSet.Parent parent = new StdDataAvgMinMaxSet.Parent() {

            @Override
            public boolean isIncludeZerosInAvgPower() {
                return true;
            }

            @Override
            public boolean isIncludeZerosInAvgCadence() {
                return true;
            }
        };

        // The set's active duration is read back from this period, which in turn reads the set's
        // own ACCUM value for DURATION_ACTIVE.
        mStdDataAvgMinMaxSet = new StdDataAvgMinMaxSet(parent, "gen") {

            @Override
            protected long getActiveDurationMs() {
                return StdPeriodGen.this.getActiveDurationMs();
            }
        };
    }

    //////////////////////////////////////////////////////////////////////////
    // CruxDataTypeProvider
    //////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable
    public Double getValue(@NonNull CruxDataType cruxDataType) {
        // Reads that name only a data type use the LAST value.
        return getValue(cruxDataType, CruxAvgType.LAST);
    }

    @Override
    public double getValue(@NonNull CruxDataType cruxDataType, double defaultValue) {
        return getValue(cruxDataType, CruxAvgType.LAST, defaultValue);
    }

    //////////////////////////////////////////////////////////////////////////
    // StdPeriod
    //////////////////////////////////////////////////////////////////////////

    @Override
    public long getActiveDurationMs() {
        final Double val = mStdDataAvgMinMaxSet.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
        // Returns 0 until addDurations has been called at least once.
        return val != null ? val.longValue() : 0;
    }

    @Override
    @NonNull
    public String getDeviceId() {
        return mDeviceId;
    }
    
    void setDeviceId(@NonNull String sourceDeviceId) {
        mDeviceId = sourceDeviceId;
    }

    @Override
    public int getFtp() {
        return mFtp;
    }
    
    public void setFtp(int ftp) {
        mFtp = ftp;
    }

    @Override
    public int getIntervalIndex() {
        return mIntervalIndex;
    }

    @Override
    public int getLapIndex() {
        return mLapIndex;
    }

    @Override
    @Nullable
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public long getPausedDurationMs() {
        final Double val = mStdDataAvgMinMaxSet.getValue(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM);
        return val != null ? val.longValue() : 0;
    }

    @Override
    public long getStartTimeMs() {
        return mStartTimeMs;
    }

    @Override
    @NonNull
    public CruxPeriodType getCruxPeriodType() {
        return mCruxPeriodType;
    }

    @Override
    @NonNull
    public StdWorkoutId getStdWorkoutId() {
        // Built anew on each call, so it reflects later calls to setDeviceId and setWorkoutId.
        return new StdWorkoutId(getDeviceId(), getWorkoutId());
    }

    @Override
    public long getTotalDurationMs() {
        final Double val = mStdDataAvgMinMaxSet.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);
        return val != null ? val.longValue() : 0;
    }

    @Override
    public int getCruxWorkoutType() {
        // -1 is the default used to detect a missing value, so a stored type of -1 is treated as
        // missing as well.
        final int cruxWorkoutType = (int) getValue(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, -1);
        if (cruxWorkoutType != -1) {
            return cruxWorkoutType;
        }
        // A missing type is logged and reported as 0 rather than as -1.
        L.e("getCruxWorkoutType unexpected missing WORKOUT_TYPE");
        return 0;
    }
    
    void setStdWorkoutType(@NonNull Integer cruxWorkoutType) {
        // Stored at time 0 through the same instant path as sample data, so getValue reads it back
        // as the LAST value.
        add(CruxDataType.WORKOUT_TYPE, 0, cruxWorkoutType.intValue());
    }

    @Override
    public int getWorkoutId() {
        return mWorkoutId;
    }
    
    void setWorkoutId(int workoutId) {
        mWorkoutId = workoutId;
    }

    //////////////////////////////////////////////////////////////////////////
    // inner data
    //////////////////////////////////////////////////////////////////////////

    @Override
    public Double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType) {
        return mStdDataAvgMinMaxSet.getValue(cruxDataType, cruxAvgType);
    }

    @Override
    public double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, double defaultValue) {
        final Double value = getValue(cruxDataType, cruxAvgType);
        return value != null ? value : defaultValue;
    }

    @NonNull
    public StdDataAvgMinMaxSet getStdDataAvgMinMaxSet() {
        return mStdDataAvgMinMaxSet;
    }

    public void putValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, @NonNull Number number) {
        // Writes straight to the set, without the duration-type check that add applies.
        L.v("putValue", cruxDataType, cruxAvgType, number);
        mStdDataAvgMinMaxSet.putValue(cruxDataType, cruxAvgType, number);
    }

    //////////////////////////////////////////////////////////////////////////
    // Object
    //////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "StdPeriodGen [lap=" + mLapIndex + ", int=" + mIntervalIndex + "]";
    }

    //////////////////////////////////////////////////////////////////////////
    // package
    //////////////////////////////////////////////////////////////////////////

    void add(@NonNull StdSample stdSample) {
        for (CruxDataType cruxDataType : stdSample.getStdDataTypes()) {
            // Samples from StdSampleGen carry DURATION_ACTIVE and DURATION_PAUSED as 1/0 active
            // flags, so feeding them in here would add flags instead of milliseconds.
            if (cruxDataType != CruxDataType.DURATION_TOTAL &&
                    cruxDataType != CruxDataType.DURATION_ACTIVE &&
                    cruxDataType != CruxDataType.DURATION_PAUSED) { // not valid as sample values
                final Double value = stdSample.getValue(cruxDataType);
                if (value != null) {
                    add(cruxDataType, stdSample.getTimeMs(), value);
                } else {
                    // A null value is logged and skipped, and the loop goes on to the next type.
                    L.e("add unexpected null for", cruxDataType);
                }
            }
        }
    }

    void add(@NonNull CruxDataType cruxDataType, long timeMs, double value) {
        if (cruxDataType == CruxDataType.DURATION_TOTAL ||
                cruxDataType == CruxDataType.DURATION_ACTIVE ||
                cruxDataType == CruxDataType.DURATION_PAUSED) { // not valid as sample values
            // Rejected types are logged and dropped, not thrown.
            L.e("add cannot add", cruxDataType);
        } else {
            mStdDataAvgMinMaxSet.addInstant(cruxDataType, timeMs, value);
        }
    }

    void addDurations(long activeDurationMs, long pausedDurationMs) {
        // Wall time is active plus paused, e.g. 45,000 active and 15,000 paused add 60,000 to the
        // total. Each delta is passed as the system delta, the sensor delta and the value.
        long wallDurationMs = activeDurationMs + pausedDurationMs;
        mStdDataAvgMinMaxSet.addDelta(CruxDataType.DURATION_TOTAL, wallDurationMs,
                wallDurationMs, wallDurationMs);
        mStdDataAvgMinMaxSet.addDelta(CruxDataType.DURATION_ACTIVE, activeDurationMs,
                activeDurationMs, activeDurationMs);
        mStdDataAvgMinMaxSet.addDelta(CruxDataType.DURATION_PAUSED, pausedDurationMs,
                pausedDurationMs, pausedDurationMs);
    }

    /**
     * Sets neither workout type nor ftp, so getCruxWorkoutType logs and returns 0, and getFtp
     * returns -1, until they are supplied.
     */
    static StdPeriodGen interval(@NonNull String deviceId, int workoutId, long startTimeMs, int lapIndex, int intervalIndex) {
        return new StdPeriodGen(CruxPeriodType.INTERVAL, deviceId, workoutId, startTimeMs, lapIndex, intervalIndex);
    }

    static StdPeriodGen lap(@NonNull String deviceId, int workoutId, long startTimeMs, int lapIndex) {
        // A lap has no interval, so the interval index is -1.
        return new StdPeriodGen(CruxPeriodType.LAP, deviceId, workoutId, startTimeMs, lapIndex, -1);
    }

    @NonNull
    static StdPeriodGen workout(@NonNull String deviceId,
                                int workoutId,
                                @Nullable Integer cruxWorkoutType,
                                long startTimeMs, int ftp) {

        // A workout spans all laps and intervals, so both indexes are -1.
        final StdPeriodGen stdPeriodGen = new StdPeriodGen(CruxPeriodType.WORKOUT, deviceId, workoutId,
                startTimeMs, -1, -1);

        // A null type is left unset rather than stored.
        if (cruxWorkoutType != null) {
            stdPeriodGen.setStdWorkoutType(cruxWorkoutType);
        }

        if (ftp != -1) {
            stdPeriodGen.setFtp(ftp);
        }

        return stdPeriodGen;
    }

}
