/*
 * Bundles what a workout detail view reads for one workout: the workout period and its laps, line
 * graph data, an optional map path, segments with three per-segment time maps, and optional HR and
 * power zone definitions. The package-private constructor fills every field at once. Only the
 * Strava activity is left unset; it is attached later through its setter and stays null until
 * then. Getters hand back the stored objects themselves, so callers share them with this holder.
 */
package com.ralrevio.support.history;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.support.map.StdMapPath;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.share.StravaActivity;
import com.ralrevio.support.stdworkout.StdPeriod;

import java.util.List;
import java.util.Map;

public class StdWorkoutDetailsData {

    @NonNull
    private final StdPeriod mWorkout;

    @NonNull
    private final List<StdPeriod> mLaps;

    @NonNull
    private final StdWorkoutDetailsDataLineGraph mGraphData;

    @Nullable
    private final StdMapPath mStdMapPath;

    /**
     * Unlike every other field this is not final and not set by the constructor; it is null until
     * setStravaActivity is called.
     */
    @Nullable
    private StravaActivity mStravaActivity;

    @NonNull
    private final List<StdWorkoutDetailsDataSegment> mFitSegments;

    /**
     * Keyed by segment id. A lookup for an id with no entry yields null, which the getters below
     * pass on.
     */
    @NonNull
    private final Map<StdSegmentId, Integer> mFitKomTimesSec;

    @NonNull
    private final Map<StdSegmentId, Integer> mFitPrTimesSec;

    @NonNull
    private final Map<StdSegmentId, Integer> mFitCustomTimesSec;

    /**
     * Either zone array may be null when no zones were supplied; the getters return it as is.
     */
    @Nullable
    private final ZoneTracker.ZoneDef[] mHrZones;

    @Nullable
    private final ZoneTracker.ZoneDef[] mPwrZones;

    /**
     * Package-private, so only code in this package builds instances; the lists and maps are
     * stored by reference, not copied.
     */
    StdWorkoutDetailsData(@NonNull StdPeriod workout,
                          @NonNull List<StdPeriod> laps,
                          @NonNull StdWorkoutDetailsDataLineGraph lineData,
                          @Nullable StdMapPath mapPath,
                          @NonNull List<StdWorkoutDetailsDataSegment> fitSegments,
                          @NonNull Map<StdSegmentId, Integer> fitKomTimesSec,
                          @NonNull Map<StdSegmentId, Integer> fitPrTimesSec,
                          @NonNull Map<StdSegmentId, Integer> fitCustomTimesSec,
                          @Nullable ZoneTracker.ZoneDef[] hrZones,
                          @Nullable ZoneTracker.ZoneDef[] pwrZones) {
        mWorkout = workout;
        mLaps = laps;
        mGraphData = lineData;
        mStdMapPath = mapPath;

        mFitSegments = fitSegments;
        mFitKomTimesSec = fitKomTimesSec;
        mFitPrTimesSec = fitPrTimesSec;
        mFitCustomTimesSec = fitCustomTimesSec;
        mHrZones = hrZones;
        mPwrZones = pwrZones;
    }

    @Nullable
    public Integer getFitCustomTimesSec(@NonNull StdSegmentId id) {
        // Returns null when the id has no entry; the two lookups below behave the same way on
        // their own maps.
        return mFitCustomTimesSec.get(id);
    }

    @Nullable
    public Integer getFitKomTimesSec(@NonNull StdSegmentId id) {
        return mFitKomTimesSec.get(id);
    }

    @Nullable
    public Integer getFitPrTimesSec(@NonNull StdSegmentId id) {
        return mFitPrTimesSec.get(id);
    }

    @NonNull
    public List<StdWorkoutDetailsDataSegment> getFitSegments() {
        return mFitSegments;
    }

    @NonNull
    public StdWorkoutDetailsDataLineGraph getGraphData() {
        return mGraphData;
    }

    @Nullable
    public ZoneTracker.ZoneDef[] getHrZones() {
        return mHrZones;
    }

    @Nullable
    public ZoneTracker.ZoneDef[] getPwrZones() {
        return mPwrZones;
    }

    @NonNull
    public List<StdPeriod> getLaps() {
        return mLaps;
    }

    @Nullable
    public StdMapPath getStdMapPath() {
        return mStdMapPath;
    }

    @Nullable
    public StravaActivity getStravaActivity() {
        return mStravaActivity;
    }

    /**
     * Each call replaces any activity set before.
     */
    public void setStravaActivity(@NonNull StravaActivity stravaActivity) {
        mStravaActivity = stravaActivity;
    }

    @NonNull
    public StdPeriod getWorkout() {
        return mWorkout;
    }

}
