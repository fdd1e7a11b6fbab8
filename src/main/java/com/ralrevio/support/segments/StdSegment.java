package com.ralrevio.support.segments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.support.routes.StdCrumbDefn;

import java.util.List;

/**
 * API for accessing the following:
 * ∙ StdSegmentId
 * ∙ Name
 * ∙ Distance Meters
 * ∙ Effort Time
 */
public interface StdSegment extends StdCrumbDefn {

    /**
     * @return the name of this segment.
     */
    @NonNull
    String getName();

    /**
     * @return the length of this segment in meters.
     */
    double getDistanceM();

    /**
     * @return the id of this segment.
     */
    @NonNull
    StdSegmentId getStdSegmentId();

    /**
     * @param type StdSegmentEffortType
     * @return the time an effort_type would take to complete this segment in seconds.
     */
    int getEffortTimeSec(@NonNull StdSegmentEffortType type);

    /**
     * @return the effort types which have a positive effort time for this segment.
     */
    @NonNull
    List<StdSegmentEffortType> getAvailableEffortTypes();

    /**
     * Loads the underlying crumbs.
     * 
     * @return boolean - success
     */
    @WorkerThread
    boolean loadStdCrumbDefn(@NonNull Context context);

    /**
     * @param rideTime TimePeriod
     * @return the best effort achieved at rideTime.
     */
    @Nullable
    StdSegmentEffortType getAchievement(@NonNull TimePeriod rideTime);

    /**
     * @return the highest SegmentEffortType.
     */
    @Nullable
    StdSegmentEffortType getBestEffortType();

    /**
     * Create a StdSegmentProgressTracker that tracks the current athletes progress against this StdSegment.
     * 
     * @return StdSegmentProgressTracker
     */
    @WorkerThread
    @NonNull
    StdSegmentProgressTracker loadStdSegmentProgressTracker(@NonNull Context context);

}
