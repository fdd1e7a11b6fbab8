package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.crux.track.CruxDataTypeProviderInstant;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.crux.track.CruxPeriodType;

/**
 * Provides a summary view of a Lap, Interval or Workout.
 * 
 */
public interface StdPeriod extends CruxDataTypeProviderInstant, CruxDataTypeProviderPeriod {

    /**
     * @return the total active duration.
     */
    public long getActiveDurationMs();
    
    /**
     * @return the CruxPeriodType (INTERVAL, LAP, or WORKOUT).
     */
    @NonNull
    public CruxPeriodType getCruxPeriodType();
    
    /**
     * @return the crux workout type.
     */
    public int getCruxWorkoutType();

    /**
     * @return the id of the device that sourced the parent Workout. 
     */
    @NonNull
    public String getDeviceId();

    /**
     * @return the current ftp watts
     */
    public int getFtp();

    /**
     * @return the interval index in the workout.
     */
    public int getIntervalIndex();

    /**
     * @return the lap index in the workout.
     */
    public int getLapIndex();

    /**
     * @return the name given to the period or null if n/a.
     */
    @Nullable
    public String getName();

    /**
     * @return the total paused duration
     */
    public long getPausedDurationMs();

    /**
     * @return the start timestamp of this period.
     */
    public long getStartTimeMs();
    
    /**
     * @return the id of the workout this period belongs to.
     */
    @NonNull
    public StdWorkoutId getStdWorkoutId();
    
    /**
     * @return the total duration
     */
    public long getTotalDurationMs();
    
    /**
     * @return the workout id for this period.
     */
    public int getWorkoutId();
    
}
