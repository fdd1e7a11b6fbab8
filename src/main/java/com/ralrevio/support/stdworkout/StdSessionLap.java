/*
 * Models one lap of a live session as an ordered list of active and paused intervals, and answers
 * value queries for that lap. The constructor starts the lap with one active interval and sets up
 * the lap's aggregate set from the previous lap's set. livePause and liveResume close the current
 * last interval and append a new paused or active one. endLap closes the last interval without
 * appending one. Durations, indexes and time come from the interval list, while all other data
 * types come from the per-lap avg/min/max set, which reads its active duration and time back from
 * this lap. commitStdPeriodDao writes the lap to its stored row, which is keyed by workout id and
 * lap index.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.database.StdDeviceIdManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A lap of a session workout, made up of active and paused intervals.
 */
class StdSessionLap implements StdPeriod, StdValue.IStdValueProvider {

    private static final Logger L = new Logger("StdSessionLap");

    /**
     * Passed on to every interval this lap creates and to the aggregate set.
     */
    @NonNull
    private final Parent mParent;

    @NonNull
    private final StdSessionWorkout mParentWorkout;

    /**
     * Built once with the FTP the parent reports at construction time, and fed only through
     * addPwrMa30Sec.
     */
    @NonNull
    private final StdNormalizedPowerHelper mStdNormalizedPowerHelper;

    /**
     * Intervals are kept in creation order. The constructor adds one and nothing here removes any,
     * so the list is never empty. Iteration works on a snapshot of the list.
     */
    @NonNull
    private final CopyOnWriteArrayList<StdSessionInterval> mIntervals = new CopyOnWriteArrayList<>();

    @NonNull
    private final StdDataAvgMinMaxSet mLapAvgMinMaxSet;

    StdSessionLap(@NonNull Parent parent, @NonNull StdSessionWorkout parentWorkout,
                  long startTimeMs, @Nullable StdSessionLap lastLap) {
        mParent = parent;
        mParentWorkout = parentWorkout;
        mStdNormalizedPowerHelper = new StdNormalizedPowerHelper(parent.getFtp());

        // The anonymous subclass makes the set measure against this lap's active duration and the
        // workout's current time.
        mLapAvgMinMaxSet = new StdDataAvgMinMaxSet(parent, "lap") {
            @Override
            protected long getActiveDurationMs() {
                return StdSessionLap.this.getActiveDurationMs();
            }

            @Override
            protected long getTimeMs() {
                return StdSessionLap.this.getTimeMs();
            }
        };

        // For the first lap, lastLap is null and the set keeps its initial state.
        if (lastLap != null) {
            mLapAvgMinMaxSet.init(lastLap.mLapAvgMinMaxSet);
        }

        StdSessionInterval initAfterInterval = null;
        // The new first interval follows on from the previous lap's last interval only when that
        // interval is active. A paused last interval is logged, and the new interval is then
        // created with null.
        if (lastLap != null) {
            StdSessionInterval lastLapLastInterval = lastLap.getLastInterval();
            if (lastLapLastInterval.isActive()) {
                initAfterInterval = lastLapLastInterval;
            } else {
                L.e("construct unexpected paused last interval");
            }
        }

        // The first interval is always active and starts at startTimeMs, which getStartTimeMs
        // later returns.
        StdSessionInterval firstLapFirstInterval = new StdSessionInterval(parent, this, true, startTimeMs, initAfterInterval);
        mIntervals.add(firstLapFirstInterval);
    }

    public void addPwrMa30Sec(long timeMs, double powerWatts) {
        // Passes the lap's active duration so far along with the sample, then records the helper's
        // current NP as an instant POWER_BIKE_NP value at timeMs.
        mStdNormalizedPowerHelper.add(powerWatts, getActiveDurationMs());

        mLapAvgMinMaxSet.addInstant(CruxDataType.POWER_BIKE_NP, timeMs, mStdNormalizedPowerHelper.getNormalizedPower());
    }

    @Override
    @Nullable
    public Double getValue(@NonNull CruxDataType sensorDataType) {
        // The overloads without an avg type default to LAST.
        return getValue(sensorDataType, CruxAvgType.LAST);
    }

    @Override
    public double getValue(@NonNull CruxDataType cruxDataType, double defaultValue) {
        return getValue(cruxDataType, CruxAvgType.LAST, defaultValue);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // StdPeriod Impl
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public long getActiveDurationMs() {
        // Only active intervals count. For example, intervals of 60 000 ms active, 10 000 ms
        // paused and 30 000 ms active give 90 000.
        long result = 0;
        for (StdSessionInterval si : mIntervals) {
            if (si.isActive()) {
                result += si.getDurationMs();
            }
        }
        return result;
    }

    @NonNull
    @Override
    public String getDeviceId() {
        return getParentWorkout().getDeviceId();
    }

    @Override
    public int getFtp() {
        return mParentWorkout.getFtp();
    }

    @Override
    public int getIntervalIndex() {
        // A lap is not an interval, so it reports -1.
        return -1;
    }

    @Override
    public int getLapIndex() {
        return getIndex();
    }

    @Nullable
    @Override
    public String getName() {
        return mParentWorkout.getName();
    }

    @Override
    public long getPausedDurationMs() {
        // Each new interval starts at the time the previous one ended, so this difference is the
        // paused time. For the example above it is 100 000 − 90 000 = 10 000.
        return getTotalDurationMs() - getActiveDurationMs();
    }

    @Override
    public long getStartTimeMs() {
        return mIntervals.get(0).getStartTimeMs();
    }

    public long getTimeMs() {
        return mParentWorkout.getTimeMs();
    }

    @Override
    public long getTotalDurationMs() {
        // The span runs from the start of the first interval to the end of the last, so paused
        // time is included.
        return getEndTimeMs() - getStartTimeMs();
    }

    @Nullable
    @Override
    public Double getValue(@NonNull CruxDataType sensorDataType, @NonNull CruxAvgType avgType) {
        // The duration, index and time types are computed from the intervals. Every other type
        // falls through to the aggregate set after the switch.
        switch (sensorDataType) {
            case DURATION_ACTIVE:
                return (double) getActiveDurationMs();

            case DURATION_PAUSED:
                return (double) getPausedDurationMs();

            case DURATION_TOTAL:
                return (double) getTotalDurationMs();

            case LAP_INDEX:
                return (double) getIndex();

            case INTERVAL_INDEX:
                // This is the count of all intervals, paused ones included, not a position.
                return (double) getIntervalCount();

            case TIME:
                // For TIME, FIRST gives the lap start and LAST gives the lap end. Any other avg
                // type gives null.
                if (avgType.isFirst()) {
                    return (double) getStartTimeMs();
                } else if (avgType.isLast()) {
                    return (double) getEndTimeMs();
                } else {
                    return null;
                }
        }

        return mLapAvgMinMaxSet.getValue(sensorDataType, avgType);
    }

    @Override
    public double getValue(@NonNull CruxDataType sensorDataType, @NonNull CruxAvgType avgType, double defaultValue) {
        Double result = getValue(sensorDataType, avgType);
        if (result != null) {
            return result;
        }
        return defaultValue;
    }

    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        CruxDataType dataType = cruxDefn.getCruxDataType();
        CruxAvgType avgType = cruxDefn.getCruxAvgType();
        CruxPeriodDefn periodDefn = cruxDefn.getStdPeriodDefn();

        // Only LAP-period definitions that have an avg type are answered here. Anything else
        // asserts and returns Nonsense.
        if ((avgType == null) || (periodDefn == null) || (periodDefn.getStdPeriodType() != CruxPeriodType.LAP)) {
            Logger.assert_(cruxDefn);
            return StdValue.Nonsense(cruxDefn);
        }

        switch (dataType) {
            case TIME:
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
                // A null result happens for TIME with an avg type other than first or last, and is
                // reported as NotSourced. Known values are stamped with the workout's current
                // time.
                Double dval = getValue(dataType, avgType);
                if (dval != null) {
                    return StdValue.Known(cruxDefn, getTimeMs(), dval);
                } else {
                    return StdValue.NotSourced(cruxDefn);
                }
        }

        return mLapAvgMinMaxSet.getValue(cruxDefn);
    }

    @Override
    public int getCruxWorkoutType() {
        return getParentWorkout().getCruxWorkoutType();
    }

    @Override
    public int getWorkoutId() {
        return mParentWorkout.getWorkoutId();
    }

    @NonNull
    @Override
    public CruxPeriodType getCruxPeriodType() {
        return CruxPeriodType.LAP;
    }

    @NonNull
    @Override
    public StdWorkoutId getStdWorkoutId() {
        // A new id object is built on each call.
        return new StdWorkoutId(getDeviceId(), getWorkoutId());
    }

    @NonNull
    public StdDataAvgMinMaxSet getLapAvgMinMaxSet() {
        return mLapAvgMinMaxSet;
    }

    @Override
    public String toString() {
        return "StdSessionLap [index=" + getIndex() + "]";
    }

    void addDelta(@NonNull CruxDataType cruxDataType, long deltaMs_sys, long deltaMs_sensor, double value) {
        mLapAvgMinMaxSet.addDelta(cruxDataType, deltaMs_sys, deltaMs_sensor, value);
    }

    void addInstant(@NonNull CruxDataType cruxDataType, long timeMs, double value) {
        mLapAvgMinMaxSet.addInstant(cruxDataType, timeMs, value);
    }

    StdPeriodDao commitStdPeriodDao() {
        // Finds or creates the stored row for this lap, fills it from this lap's values, commits
        // it and returns it.
        StdPeriodDao result = getStdPeriodDao();
        result.populateFromStdPeriod(this);
        result.commit();
        return result;
    }

    void endLap(long timeMs) {
        // Closes the open last interval at timeMs without starting another.
        StdSessionInterval lastInterval = getLastInterval();
        lastInterval.setEndTimeMs(timeMs);
        lastInterval.endInterval();
    }

    int getIndex() {
        // The index is the lap's current position in the parent workout, looked up on each call.
        return mParentWorkout.indexOf(this);
    }

    int getIntervalCount() {
        return mIntervals.size();
    }

    /**
     * Appends to output in interval order without clearing it first. When includePaused is false,
     * only active intervals are added.
     */
    void getIntervals(boolean includePaused, @NonNull List<StdSessionInterval> output) {
        if (includePaused) {
            output.addAll(mIntervals);

        } else {
            for (StdSessionInterval interval : mIntervals) {
                if (interval.isActive()) {
                    output.add(interval);
                }
            }
        }
    }

    @NonNull
    StdSessionInterval getLastInterval() {
        // Relies on the list never being empty.
        return mIntervals.get(mIntervals.size() - 1);
    }

    @NonNull
    StdSessionWorkout getParentWorkout() {
        return mParentWorkout;
    }

    int indexOf(StdSessionInterval interval) {
        // An interval that does not belong to this lap raises AssertionError instead of returning
        // -1.
        int ndx = mIntervals.indexOf(interval);
        if (ndx == -1) {
            throw new AssertionError("Not found " + interval);
        }
        return ndx;
    }

    void livePause(long timeMs) {
        // The new paused interval starts at the same timeMs at which the last one ends, so the lap
        // has no gap.
        StdSessionInterval lastInterval = getLastInterval();
        lastInterval.setEndTimeMs(timeMs);
        lastInterval.endInterval();

        StdSessionInterval pausedIntervalAfterLastInterval = new StdSessionInterval(mParent, this, false, timeMs, null);
        mIntervals.add(pausedIntervalAfterLastInterval);
    }

    void liveResume(long timeMs) {
        // Mirrors livePause, but appends an active interval.
        StdSessionInterval lastInterval = getLastInterval();
        lastInterval.setEndTimeMs(timeMs);
        lastInterval.endInterval();

        StdSessionInterval activeIntervalAfterLastInterval = new StdSessionInterval(mParent, this, true, timeMs, null);
        mIntervals.add(activeIntervalAfterLastInterval);
    }

    private long getEndTimeMs() {
        return getLastInterval().getEndTimeMs();
    }

    @NonNull
    private StdPeriodDao getStdPeriodDao() {
        // A missing row is created using the lap's start time and current index.
        String appToken = StdDeviceIdManager.get().getAppToken();
        int index = getIndex();
        int workoutId = mParentWorkout.getWorkoutId();

        StdPeriodDao result = StdPeriodDao.queryLap(appToken, workoutId, index);
        if (result == null) {
            result = StdPeriodDao.createLap(appToken, workoutId, getStartTimeMs(), index);
        }
        return result;
    }

    /**
     * Extends the interval parent with FTP, which the lap reads once in its constructor for the NP
     * helper.
     */
    public interface Parent extends StdSessionInterval.Parent {

        int getFtp();

    }


}
