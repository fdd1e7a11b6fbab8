package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Exposes summary values plus the ability to iterate over all samples.
 */
public interface StdWorkout {

    /**
     * @return the workout id
     */
    int getWorkoutId();

    /**
     * @return the workout name
     */
    @NonNull
    String getName();

    /**
     * @return the start time
     */
    @NonNull
    TimeInstant getStartTime();

    /**
     * @return the start time in ms
     */
    long getStartTimeMs();

    /**
     * @return A unique string identifying the source device.
     */
    @NonNull
    String getDeviceId();

    /**
     * @return the number of workout samples.
     */
    int getSampleCount();

    /**
     * @return the sample period in seconds.
     */
    int getSamplePeriodSec();

    /**
     * Indicates whether this workout contains the given data type.
     *
     * @param dt the data type in question
     * @return true if this workout contains the given data type; false otherwise
     */
    boolean contains(@NonNull CruxDataType dt);

    /**
     * Iterates over all samples.
     *
     * @param looper will be invoked with each workout sample
     * @return false if looper cancels the loop
     */
    boolean loop(@NonNull StdSample.Looper looper);

    /**
     * @return the crux workout type
     */
    int getCruxWorkoutType();

    /**
     * @return the number of stdPeriodLaps
     */
    public int getLapCount();

    /**
     * @param index of the THE 0-based lap of interest
     * @return the corresponding stdPeriodLap period
     */
    @NonNull
    StdPeriod getStdPeriodLap(int index);

    /**
     * @return the number of stdPeriodIntervals
     */
    int getIntervalCount();

    /**
     * @param index the 0-based interval
     * @return the corresponding interval period
     */
    @NonNull
    StdPeriod getStdPeriodInterval(int index);

    /**
     * @return the workout period
     */
    @NonNull
    StdPeriod getStdPeriodWorkout();

    /**
     * Has no return value or failure signal, so callers cannot tell from this interface whether
     * anything changed.
     */
    void refreshStdPeriods();

    /**
     * @return the StdWorkoutId
     */
    @NonNull
    StdWorkoutId getStdWorkoutId();

}
