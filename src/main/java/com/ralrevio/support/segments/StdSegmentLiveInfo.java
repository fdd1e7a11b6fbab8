/*
 * Tracks live progress along one segment: callers push navigator status updates, and the getters
 * derive distance, duration, ahead/behind time, estimated finish and final-push state, which
 * getValue exposes for display. All mutable state lives in one MustLock object, and every access
 * to it synchronizes on that object, so updates and reads may come from different threads. The
 * first on-crumb status update starts a background load of a progress tracker. Until the tracker
 * arrives, ahead/behind time and estimated duration fall back to simple average-speed arithmetic.
 * close releases a loaded tracker when tracking ends.
 */
package com.ralrevio.support.segments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.routes.StdCrumbNavigatorStatus;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class StdSegmentLiveInfo {

    @NonNull
    private static final Logger L = new Logger("StdSegmentLiveInfo");

    /**
     * Static, so one setter call changes final-push behaviour for every instance; isInFinalPush
     * reads it once per call.
     */
    private static boolean mUseTargetTimeForFinalPush = true;

    /**
     * Holds every field that changes after construction; read or write these only inside
     * synchronized (ML).
     */
    private static class MustLock {

        @Nullable
        StdCrumbNavigatorStatus crumbNavigatorStatus;

        /**
         * Ahead/behind times in ms for each effort type. Nothing here writes entries directly: the
         * map is handed to the progress tracker, and getAheadBehindTimeMs prefers an entry here
         * over its own fallback formula.
         */
        final @NonNull Map<StdSegmentEffortType, Long> aheadBehindTimesMs = new EnumMap<>(StdSegmentEffortType.class);

        @Nullable
        StdSegmentProgressTracker progressTracker;

        /**
         * True from the moment a tracker load starts until onPostExecute stores the tracker, so
         * repeated status updates do not start a second load.
         */
        boolean progressTrackerLoading;

        /**
         * Estimated total duration from the tracker; it stays 0 until the tracker has run, and
         * getEstTotalDurationMs treats 0 or less as unknown.
         */
        long estEndTimesMs;

        /**
         * Null only when the segment has no effort type with a positive target time.
         */
        @Nullable
        StdSegmentEffortType selectedEffortType = null;
    }

    @NonNull
    private final Context mContext;

    @NonNull
    private final StdSegment mSegment;

    @NonNull
    private final TimeInstant mStartTime;

    @NonNull
    private final ReadOnlyArray<StdSegmentEffortType> mAvailableEffortTypes;

    @NonNull
    private final MustLock ML = new MustLock();

    public StdSegmentLiveInfo(@NonNull Context context, @NonNull TimeInstant startTime,
                              @NonNull StdSegment segment) {
        mContext = context;
        mStartTime = startTime;
        mSegment = segment;

        // Only effort types with a positive target time are offered, kept in VALUES order, and the
        // first one becomes the initial selection.
        List<StdSegmentEffortType> availableGoalTypes = new ArrayList<>();

        for (StdSegmentEffortType goalType : StdSegmentEffortType.VALUES) {
            if (segment.getEffortTimeSec(goalType) > 0) {
                availableGoalTypes.add(goalType);
            }
        }

        mAvailableEffortTypes = new ReadOnlyArray<>(availableGoalTypes);
        if (mAvailableEffortTypes.size() > 0) {
            ML.selectedEffortType = mAvailableEffortTypes.get(0);
        }
    }

    /**
     * Releases the loaded tracker, if any.
     */
    public void close() {
        synchronized (ML) {
            if (ML.progressTracker != null) {
                ML.progressTracker.close();
            }
        }
    }

    @NonNull
    private Speed getActualAvgSpeed() {
        synchronized (ML) {
            if (ML.crumbNavigatorStatus == null) {
                return Speed.ZERO;
            }
            TimePeriod diff = TimePeriod.between(mStartTime, ML.crumbNavigatorStatus.getTime());
            // A non-positive elapsed time would make the speed division meaningless, so zero is
            // returned instead.
            if (!diff.isPositive()) {
                return Speed.ZERO;
            }
            return Speed.fromDistance(ML.crumbNavigatorStatus.getDistanceFromStart(), diff);
        }
    }

    public @NonNull Distance getActualDistance() {
        synchronized (ML) {
            if (ML.crumbNavigatorStatus != null) {
                return ML.crumbNavigatorStatus.getDistanceFromStart();
            } else {
                return Distance.ZERO;
            }
        }
    }

    public int getNextCrumbIndex() {
        synchronized (ML) {
            // -1 signals that no status has arrived yet.
            return (ML.crumbNavigatorStatus != null) ? ML.crumbNavigatorStatus.getNextCrumbIndex() : -1;
        }
    }


    public @NonNull Distance getActualDistanceRemaining() {
        // Example: a 1000 m segment with 350 m covered gives 650 m. There is no clamp, so covering
        // more than the segment length gives a negative distance.
        return Distance.fromM(mSegment.getDistanceM() - getActualDistance().asM());
    }

    @NonNull
    public TimePeriod getActualDuration() {
        synchronized (ML) {
            if (ML.crumbNavigatorStatus != null) {
                return TimePeriod.between(mStartTime, ML.crumbNavigatorStatus.getTime());
            } else {
                return TimePeriod.ZERO;
            }
        }
    }

    public long getAheadBehindTimeMs() {
        synchronized (ML) {
            if (ML.selectedEffortType == null) {
                return 0L;
            }

            // A tracker-computed value for the selected type wins when present.
            Long longTimesMs = ML.aheadBehindTimesMs.get(ML.selectedEffortType);

            if (longTimesMs != null) {
                return longTimesMs;
            }

            if (ML.crumbNavigatorStatus == null) {
                L.e("getAheadBehindTimeMs no crumbNavigatorStatus");
                return 0;
            }

            Distance distance = ML.crumbNavigatorStatus.getDistanceFromStart();
            double targetAvgSpeedMps = getTargetAvgSpeedMps(ML.selectedEffortType);

            // Fallback: the time the target pace would need for the distance covered, minus the
            // actual elapsed time; a positive result means ahead. Example: 1000 m with a 200 s
            // target is 5 m/s, so at 500 m the target time is 100000 ms, and after 90 s elapsed
            // the result is +10000 ms.
            long targetTimeMs = (long) (distance.asM() / targetAvgSpeedMps * 1000.0);
            TimePeriod actualElapsedTime = TimePeriod.between(mStartTime, ML.crumbNavigatorStatus.getTime());

            long dif = targetTimeMs - actualElapsedTime.asMs();

            return dif;
        }
    }

    @NonNull
    public ReadOnlyArray<StdSegmentEffortType> getAvailableEffortTypes() {
        return mAvailableEffortTypes;
    }

    @NonNull
    public StdSegment getSegment() {
        return mSegment;
    }

    @NonNull
    public StdSegmentId getSegmentId() {
        return mSegment.getStdSegmentId();
    }

    public @Nullable StdSegmentEffortType getSelectedEffortType() {
        synchronized (ML) {
            return ML.selectedEffortType;
        }
    }

    public @NonNull TimeInstant getStartTime() {
        return mStartTime;
    }

    /**
     * Whole seconds times 1000; 0 when nothing is selected.
     */
    public long getTargetEffortTimeMs() {
        return (long) (getTargetEffortTimeSec() * 1000.0);
    }

    public int getTargetEffortTimeSec() {
        StdSegmentEffortType goalType = getSelectedEffortType();
        if (goalType != null) {
            return getTargetEffortTimeSec(goalType);
        } else {
            return 0;
        }
    }

    public int getTargetEffortTimeSec(@NonNull StdSegmentEffortType goalType) {
        return mSegment.getEffortTimeSec(goalType);
    }

    @NonNull
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        // Each value is stamped with the current time. Target and estimated durations report
        // NotSourced when they are not positive, and data types other than these five are always
        // NotSourced.
        switch (cruxDataType) {
            case SEGMENT_AHEAD_BEHIND_TIME:
                return StdValue.Known(cruxDefn, TimeInstant.nowMs(), (double) getAheadBehindTimeMs());
            case SEGMENT_DISTANCE_REMAINING:
                return StdValue.Known(cruxDefn, TimeInstant.nowMs(), getActualDistanceRemaining().asMeters());
            case SEGMENT_DURATION_ACTIVE:
                return StdValue.Known(cruxDefn, TimeInstant.nowMs(), getActualDuration().asMs());
            case SEGMENT_DURATION_TARGET: {
                long targetEffortTimeMs = getTargetEffortTimeMs();
                if (targetEffortTimeMs > 0) {
                    return StdValue.Known(cruxDefn, TimeInstant.nowMs(), targetEffortTimeMs);
                } else {
                    return StdValue.NotSourced(cruxDefn);
                }
            }
            case SEGMENT_DURATION_ESTIMATED: {
                long estTotalDurationMs = getEstTotalDurationMs();
                if (estTotalDurationMs > 0) {
                    return StdValue.Known(cruxDefn, TimeInstant.nowMs(), estTotalDurationMs);
                } else {
                    return StdValue.NotSourced(cruxDefn);
                }

            }
            default:
                return StdValue.NotSourced(cruxDefn);
        }
    }

    public boolean isAheadOfSegmentGoal() {
        // Being exactly on target (0 ms) counts as ahead.
        return getAheadBehindTimeMs() >= 0;
    }

    public boolean isInFinalPush() {
        // Segments shorter than 800 m never enter a final push. Longer ones do within the last 200
        // m, and when the static flag is set, only while also within 2000 ms of target either way.
        if (mSegment.getDistanceM() < 800) {
            return false;    // Segment is not long enough to have a final push
        }

        // Copied before locking so that one call uses a single flag value even if the setter runs
        // concurrently.
        boolean finalPushTarget = mUseTargetTimeForFinalPush;
        synchronized (ML) {
            // The nested getters lock ML again; Java monitors are reentrant, so this does not
            // deadlock.
            double distanceLeftM = getActualDistanceRemaining().asM();
            if (finalPushTarget) {
                double targetTimeNowMs = getAheadBehindTimeMs();

                return (distanceLeftM <= 200 && Math.abs(targetTimeNowMs) <= 2000);
            } else {
                return distanceLeftM <= 200;
            }
        }
    }

    /**
     * Advances to the next available effort type, wrapping around to the first.
     */
    public void selectNextEffortType() {
        if (mAvailableEffortTypes.isEmpty()) {
            L.e("selectNextEffortType no goal types supported");
        } else {
            synchronized (ML) {
                int currentGoalIndex = mAvailableEffortTypes.indexOf(ML.selectedEffortType);
                // The modulo wraps past the end: with three types, index 2 moves to index 0.
                int nextGoalIndex = (currentGoalIndex + 1) % mAvailableEffortTypes.size();
                ML.selectedEffortType = mAvailableEffortTypes.get(nextGoalIndex);
            }
        }
    }

    public void setStdCrumbNavigatorStatus(@NonNull StdCrumbNavigatorStatus crumbNavigatorStatus) {
        synchronized (ML) {
            // Stored first so that the recalculation sees the new status.
            ML.crumbNavigatorStatus = crumbNavigatorStatus;
            calcAheadBehindTimeMs();
        }
    }

    // -----------------------------------------------------------------------------------------
    // Implementation
    // -----------------------------------------------------------------------------------------

    @SuppressLint("StaticFieldLeak")
    private void calcAheadBehindTimeMs() {
        // Returns early when there is no status, when the status is off the crumb path, or while a
        // tracker load is pending, leaving earlier ahead/behind values in place.
        synchronized (ML) {
            if (ML.crumbNavigatorStatus == null) {
                L.e("calcAheadBehindTimeMs no crumbNavigatorStatus");
                return;
            }

            if (!ML.crumbNavigatorStatus.getStdCrumbNavigatorState().isOnCrumb()) {
                L.e("calcAheadBehindTimeMs not on crumb");
                return;
            }

            if (ML.progressTrackerLoading) {
                L.w("calcAheadBehindTimeMs progressTrackerLoading");
                return;
            }

            if (ML.progressTracker != null) {
                double actual = ML.crumbNavigatorStatus.getDistanceFromStart().asM();
                // getActualDuration locks ML again, reentrantly, and uses the status just stored.
                long elapsedMs = getActualDuration().asMs();

                // The tracker receives the elapsed time, the distance and the per-type map, and
                // its return value becomes the estimated total duration.
                ML.estEndTimesMs = ML.progressTracker.getAheadBehindTimeMs(elapsedMs,
                        actual, ML.aheadBehindTimesMs);
            } else {
                // The update that triggers the load computes nothing; the tracker is used from the
                // next on-crumb update after it arrives.
                ML.progressTrackerLoading = true;

                L.i(">> AsyncTask executeOnExecutor in calcAheadBehindTimeMs");

                new AsyncTask<Void, Void, StdSegmentProgressTracker>() {

                    @Override
                    protected @NonNull StdSegmentProgressTracker doInBackground(Void... params) {
                        L.i("<< AsyncTask doInBackground in calcAheadBehindTimeMs");

                        // Runs on a pool thread without holding ML, so status updates keep flowing
                        // during the load.
                        return mSegment.loadStdSegmentProgressTracker(mContext);
                    }

                    @Override
                    protected void onPostExecute(@NonNull StdSegmentProgressTracker pt) {
                        L.i("<< AsyncTask onPostExecute in getAheadBehindTimeMs", pt);

                        // onPostExecute runs on the main thread, and publishing under ML pairs
                        // with the readers' locking.
                        synchronized (ML) {
                            ML.progressTracker = pt;
                            ML.progressTrackerLoading = false;
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Example for the fallback: 400 m in 100 s is 4 m/s, so 600 m left adds 150000 ms to the
     * 100000 ms elapsed, giving 250000 ms. A result of 0 means no estimate.
     */
    private long getEstTotalDurationMs() {
        synchronized (ML) {
            if (ML.estEndTimesMs > 0) {
                return ML.estEndTimesMs;
            } else {
                double actualAvgSpeedMps = getActualAvgSpeed().asMps();
                if (actualAvgSpeedMps <= 0) {
                    return 0;
                } else {
                    return (long) (getActualDistanceRemaining().asM() / actualAvgSpeedMps * 1000.0 + getActualDuration().asMs());
                }
            }
        }
    }

    private double getTargetAvgSpeedMps(@NonNull StdSegmentEffortType goalType) {
        double distanceM = mSegment.getDistanceM();
        double targetTimeSec = getTargetEffortTimeSec(goalType);
        // Returns 0 rather than dividing by zero when the type has no target time.
        if (targetTimeSec == 0) {
            return 0;
        } else {
            return distanceM / targetTimeSec;
        }
    }

    public static void setUseTargetTimeForFinalPush(boolean useTargetTimeForFinalPush) {
        L.i("setUseTargetTimeForFinalPush", useTargetTimeForFinalPush);
        mUseTargetTimeForFinalPush = useTargetTimeForFinalPush;
    }
}
