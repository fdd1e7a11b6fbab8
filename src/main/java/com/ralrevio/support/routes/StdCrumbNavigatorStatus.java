package com.ralrevio.support.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.support.routes.StdCrumbNavigator.StdCrumbNavigatorState;

/**
 * Snapshot of a navigator's progress at one instant. It is built only within this package.
 */
public class StdCrumbNavigatorStatus {

    private final String mTag;

    private final @NonNull TimeInstant mTime;

    private final @NonNull Distance mDistanceFromStart;

    private final @NonNull StdCrumbNavigatorState mStdCrumbNavigatorState;

    private final double mLat, mLon;

    private final int mNextCrumbIndex;

    /**
     * This is null when being along the route is not determined. Check for null before unboxing.
     */
    private final @Nullable Boolean mIsAlongCrumb;

    /**
     * The argument order differs from the field order. Because lat and lon are both doubles,
     * swapping them still compiles.
     */
    StdCrumbNavigatorStatus(String tag, @Nullable Boolean isAlongCrumb, @NonNull TimeInstant time, @NonNull Distance distanceFromStart, int nextCrumbIndex, double lat, double lon, @NonNull StdCrumbNavigatorState stdCrumbNavigatorState) {
        mTag = tag;
        mTime = time;
        mDistanceFromStart = distanceFromStart;
        mNextCrumbIndex = nextCrumbIndex;
        mLat = lat;
        mLon = lon;
        mIsAlongCrumb = isAlongCrumb;
        mStdCrumbNavigatorState = stdCrumbNavigatorState;
    }

    /**
     * @return distance from beginning of route.
     */
    public @NonNull Distance getDistanceFromStart() {
        return mDistanceFromStart;
    }

    /**
     * @return lat.
     */
    public double getLat() {
        return mLat;
    }

    /**
     * @return lon.
     */
    public double getLon() {
        return mLon;
    }

    /**
     * @return next crumb index.
     */
    public int getNextCrumbIndex() {
        return mNextCrumbIndex;
    }

    public @NonNull StdCrumbNavigatorState getStdCrumbNavigatorState() {
        return mStdCrumbNavigatorState;
    }

    /**
     * @return the tag associated with this navigator
     */
    public @Nullable String getTag() {
        return mTag;
    }

    /**
     * @return the time this status update was generated.
     */
    public @NonNull TimeInstant getTime() {
        return mTime;
    }

    /**
     * @return true if located on route.
     */
    public @Nullable Boolean isAlongCrumb() {
        return mIsAlongCrumb;
    }

    /**
     * @return true if far from start.
     */
    public boolean isFarFromStart() {
        // Both proximity flags come from the state captured at construction, not from live data.
        return mStdCrumbNavigatorState.isFarFromStart();
    }

    /**
     * @return true if very near start.
     */
    public boolean isVeryNearStart() {
        return mStdCrumbNavigatorState.isVeryNearStart();
    }

}
