/*
 * Tracks one interval inside a live lap. Running values accumulate in an StdDataAvgMinMaxSet that
 * is seeded from the previous interval. The end time follows the parent lap's clock until
 * endInterval freezes it at the value given to setEndTimeMs. Durations, pause, indexes and TIME
 * are computed from the start and end times and the interval's position in its workout rather than
 * stored, and every other type is read from the set. Device, workout id, workout type, ftp and
 * name come from the parent lap and its workout. commitStdPeriodDao finds or creates the stored
 * row for this interval, fills it from this object and commits it.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.NumberUtils;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.database.StdDeviceIdManager;

/**
 * Represents a single interval in a workout.
 */
class StdSessionInterval implements IStdRawInterval, StdPeriod, StdValue.IStdValueProvider {
    
    @NonNull
    private static final Logger        L = new Logger("StdSessionInterval");

    public static interface Parent extends StdDataAvgMinMaxSet.Parent {

    }
    
    @NonNull
    private final StdSessionLap mParentLap;
    private final boolean       mIsActive;
    
    private final long          mStartTimeMs;
    /**
     * Only read after endInterval. If setEndTimeMs was never called while current, it stays 0.
     */
    private long          mEndTimeMs;
    private boolean                   mIsCurrent = true; // changes to false after endInterval is called
    
    @NonNull
    private final StdDataAvgMinMaxSet                  mIntervalAvgMinMaxSet;
    
    StdSessionInterval(@NonNull Parent parent,
                       @NonNull StdSessionLap parentLap,
                       boolean isActive,
                       long startTimeMs,
                       @Nullable StdSessionInterval previous) {
        // The argument is adjusted before it is stored, so mStartTimeMs never holds the raw start
        // time that was passed in.
        startTimeMs = NumberUtils.roundDownTo(startTimeMs, 1000L);
        // Supplies the set with this interval's live duration and the lap's current time.
        mIntervalAvgMinMaxSet = new StdDataAvgMinMaxSet(parent, "interval") {
            
            @Override
            protected long getActiveDurationMs() {
                return StdSessionInterval.this.getActiveDurationMs();
            }
            
            @Override
            protected long getTimeMs() {
                return StdSessionInterval.this.getTimeMs();
            }
        };
        
        if (previous != null) {
            // Seeded from the previous interval's set before any value is added to this one.
            mIntervalAvgMinMaxSet.init(previous.mIntervalAvgMinMaxSet);
        }
        
        mParentLap = parentLap;
        mIsActive = isActive;
        mStartTimeMs = startTimeMs;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // CruxDataTypeProvider
    //////////////////////////////////////////////////////////////////////////
    
    @Override
    @Nullable
    public Double getValue(@NonNull CruxDataType cruxDataType) {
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
        // Equal to the whole duration because an interval never counts paused time.
        return getDurationMs();
    }
    
    @Override
    @NonNull
    public String getDeviceId() {
        return getParentWorkout().getDeviceId();
    }
    
    @Override
    public long getDurationMs() {
        // Example: start 10,000 while the lap's time is 25,000 gives 15,000; after endInterval the
        // frozen end time is used instead.
        return getEndTimeMs() - getStartTimeMs();
    }
    
    @Override
    public int getFtp() {
        return mParentLap.getFtp();
    }
    
    @Override
    public int getIntervalIndex() {
        return getIndexInWorkout();
    }
    
    @Override
    public int getLapIndex() {
        return mParentLap.getIndex();
    }
    
    @Override
    @Nullable
    public String getName() {
        // Intervals have no name of their own, so this returns the parent lap's name.
        return mParentLap.getName();
    }

    @Override
    public long getPausedDurationMs() {
        return 0;
    }

    @Override
    public long getStartTimeMs() {
        return mStartTimeMs;
    }
    
    @Override
    @NonNull
    public CruxPeriodType getCruxPeriodType() {
        return CruxPeriodType.INTERVAL;
    }
    
    @Override
    @NonNull
    public StdWorkoutId getStdWorkoutId() {
        return new StdWorkoutId(getDeviceId(), getWorkoutId());
    }
    
    @Override
    public int getCruxWorkoutType() {
        return getParentWorkout().getCruxWorkoutType();
    }
    
    @Override
    public long getTotalDurationMs() {
        return getDurationMs();
    }

    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        final CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        final CruxAvgType cruxAvgType = cruxDefn.getCruxAvgType();
        final CruxPeriodDefn cruxPeriodDefn = cruxDefn.getStdPeriodDefn();
        
        // Requires an average type and an INTERVAL period; anything else is asserted and answered
        // as Nonsense.
        if (cruxAvgType == null || cruxPeriodDefn == null || cruxPeriodDefn.getStdPeriodType() != CruxPeriodType.INTERVAL) {
            Logger.assert_(cruxDefn);
            return StdValue.Nonsense(cruxDefn);
        }
        
        switch (cruxDataType) {
            case DURATION_TOTAL:
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case LAP_INDEX:
            case INTERVAL_INDEX:
            // These types are computed, not held in the set, so they are read through
            // getValue(type, avg) and stamped with the lap's current time.
            case TIME: {
                final Double val = getValue(cruxDataType, cruxAvgType);
                // Null only occurs for TIME with an average type that is neither first nor last,
                // and is reported as NotSourced.
                return (val != null) ? StdValue.Known(cruxDefn, getTimeMs(), val) : StdValue.NotSourced(cruxDefn);
            }
            
            default:
                break;
        }
        
        return mIntervalAvgMinMaxSet.getValue(cruxDefn);
    }
    
    @Override
    public double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, double defaultValue) {
        final Double value = getValue(cruxDataType, cruxAvgType);
        return value != null ? value : defaultValue;
    }
    
    @Nullable
    @Override
    public Double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType) {
        // Time, duration and index types are derived on each call rather than stored.
        switch (cruxDataType) {
            case DURATION_TOTAL:
            case DURATION_ACTIVE:
                return (double) getDurationMs();
                
            case DURATION_PAUSED:
                return 0.0;
                
            // LAP_INDEX here is the parent lap's own index, as returned by getLapIndex().
            case LAP_INDEX:
                return (double) getLapIndex();
                
            case INTERVAL_INDEX:
                return (double) getIndexInWorkout();
                
            case TIME:
                // FIRST gives the start time and LAST the end time; any other average type, such
                // as a maximum, returns null.
                if (cruxAvgType.isFirst()) {
                    return (double) getStartTimeMs();
                } else if (cruxAvgType.isLast()) {
                    return (double) getEndTimeMs();
                } else {
                    return null;
                }
                
            default:
                break;
        }
        
        return mIntervalAvgMinMaxSet.getValue(cruxDataType, cruxAvgType);
    }
    
    @Override
    public int getWorkoutId() {
        return getParentWorkout().getWorkoutId();
    }
    
    @Override
    public boolean isActive() {
        return mIsActive;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Object
    //////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString() {
        return "StdSessionInterval [indexInWorkout=" + getIndexInWorkout() + "]";
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Package - add data
    //////////////////////////////////////////////////////////////////////////
    
    void addDelta(@NonNull CruxDataType cruxDataType, long deltaMs_sys, long deltaMs_sensor, double value) {
        // Both the system and the sensor delta go to the set, which decides which one to use for
        // each type.
        mIntervalAvgMinMaxSet.addDelta(cruxDataType, deltaMs_sys, deltaMs_sensor, value);
    }
    
    void addInstant(@NonNull CruxDataType cruxDataType, long timeMs, double value) {
        mIntervalAvgMinMaxSet.addInstant(cruxDataType, timeMs, value);
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Package - end an interval
    //////////////////////////////////////////////////////////////////////////
    
    @NonNull
    StdPeriodDao commitStdPeriodDao() {
        StdPeriodDao dao = getStdPeriodDao();
        
        // The dao that is returned is the same instance that was filled and committed.
        dao.populateFromStdPeriod(this).commit();
        
        return dao;
    }
    
    void endInterval() {
        mIsCurrent = false;
    }
    
    long getEndTimeMs() {
        // While current, the end time tracks the lap's clock, so duration grows with it.
        return mIsCurrent ? getTimeMs() : mEndTimeMs;
    }
    
    void setEndTimeMs(long endTime) {
        // Once ended, the end time is frozen: later attempts are logged and ignored.
        if (mIsCurrent) {
            mEndTimeMs = endTime;
        } else {
            L.e("setEndTimeMs try to set end time of historical interval");
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    // private
    //////////////////////////////////////////////////////////////////////////
    
    private int getIndexInLap() {
        return mParentLap.indexOf(this);
    }
    
    private int getIndexInWorkout() {
        // Looked up in the workout on each call rather than cached, so it always reflects the
        // interval's current position.
        return mParentLap.getParentWorkout().indexOf(this);
    }
    
    @NonNull
    private StdSessionWorkout getParentWorkout() {
        return mParentLap.getParentWorkout();
    }
    
    @NonNull
    private StdPeriodDao getStdPeriodDao() {
        String appToken = StdDeviceIdManager.get().getAppToken();
        int indexInWorkout = getIndexInWorkout();
        int workoutId = getParentWorkout().getWorkoutId();
        // An existing row is matched by app token, workout id and index in workout; a new one is
        // created only when none is found.
        StdPeriodDao dao = StdPeriodDao.queryInterval(appToken, workoutId, indexInWorkout);
        if (dao == null) {
            dao = StdPeriodDao.createInterval(appToken,
                    workoutId,
                    getStartTimeMs(),
                    getLapIndex(), indexInWorkout);
        }
        return dao;
    }
    
    private long getTimeMs() {
        // Follows the parent lap's time, which is also the timestamp given to Known values.
        return mParentLap.getTimeMs();
    }
    
}
