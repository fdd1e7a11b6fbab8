/*
 * Builds breadcrumb geometry and effort-progress data for a Strava segment on worker threads.
 * buildStdCrumbDefn takes points from the live segment, or from the stored polyline when none can
 * be loaded, and gives every crumb a cumulative distance via calculateDistances.
 * loadStdSegmentProgressTracker records per-point effort times from the same live segment. It then
 * adds each crumb's distance and scales them to the segment's distance, building crumbs first if
 * none are held.
 */
package com.ralrevio.support.segments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.share.CruxStravaLiveSegment;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdCrumbDefn;
import com.ralrevio.support.routes.StdCrumbDefnImplem;
import com.ralrevio.support.routes.factory.StravaFactory;
import com.ralrevio.support.share.StravaLiveSegment;

import java.util.List;

public class StdSegmentStrava extends StdSegmentBase {
    @NonNull
    private static final Logger L = new Logger("StdSegmentStrava");

    public StdSegmentStrava(@NonNull StdSegmentDao dao) {
        super(dao);
    }
    @NonNull
    @Override
    @WorkerThread
    public StdCrumbDefn buildStdCrumbDefn(@NonNull Context ctx) {
        // Both builders call loadOrFetch, and this check keeps them off the main thread.
        ThreadChecker.assertWorker();
        final Array<StdCrumb> crumbs = new Array<>();
        final StravaLiveSegment stravaLiveSegment = StravaLiveSegment.loadOrFetch(ctx, getStdSegmentId().getProviderId());
        if (stravaLiveSegment != null) {
            stravaLiveSegment.loopPoints(new CruxStravaLiveSegment.CruxStravaLiveSegmentLoopPointsCallback() {
                @Override
                public void onPoint(@NonNull Integer index, @NonNull Double lat, @NonNull Double lng, @Nullable Double alt) {
                    crumbs.add(new StdCrumb(lat, lng));
                    if (alt != null) {
                        // Elevation goes on the crumb at the callback's index, which is the one
                        // just added only while indexes arrive as 0, 1, 2 and so on; when the
                        // lookup yields null the mismatch is logged and the elevation dropped.
                        StdCrumb stdCrumb = crumbs.get(index);
                        if (stdCrumb == null) {
                            L.e("onValue crumb count mismatch", index, crumbs.size());
                        } else {
                            stdCrumb.setElevationM(alt);
                        }
                    }
                }
            });
        } else {
            L.i("buildStdCrumbDefn using locations from polyline");
            // Fallback path: crumbs come only from the DAO's stored polyline, so they carry no
            // elevation.
            crumbs.addAll(StravaFactory.crumbsFromPolyline(getDao().getPolyLine("")));
        }

        // Runs on either path so every crumb's distance is set before the definition is built.
        calculateDistances(crumbs);
        return new StdCrumbDefnImplem(getStdCrumbId(), crumbs);
    }

    @NonNull
    @Override
    @WorkerThread
    public StdSegmentProgressTracker loadStdSegmentProgressTracker(@NonNull Context ctx) {
        ThreadChecker.assertWorker();
        final long upTimeMs = TimePeriod.upTimeMs();
        final StdSegmentProgressTracker progressTracker = new StdSegmentProgressTracker(getStdSegmentId().getProviderId());

        final StravaLiveSegment stravaLiveSegment = StravaLiveSegment.loadOrFetch(ctx, getStdSegmentId().getProviderId());
        if (stravaLiveSegment != null) {
            stravaLiveSegment.loopPointEfforts(new CruxStravaLiveSegment.CruxStravaLiveSegmentLoopPointEffortsCallback() {
                @Override
                public void onPointEffort(@NonNull Integer index, int effortType, @NonNull Integer timeSec) {
                    StdSegmentEffortType stdEffortType = getStdSegmentEffortType(effortType);
                    L.d("onPointEffort stdEffortType: ", stdEffortType, "effortType: ", effortType, " index: ", index, " timeS: ", timeSec);
                    if (stdEffortType == null) {
                        L.d("effort type not supported");
                    } else {
                        // Only effort types mapped by getStdSegmentEffortType are recorded; others
                        // are skipped after logging.
                        progressTracker.addTimeSec(stdEffortType, index, timeSec);
                    }
                }
            });
        }

        ReadOnlyArray<StdCrumb> crumbs = getStdCrumbs();
        if (crumbs.isEmpty()) {
            L.d("loadStdSegmentProgressTracker crumbs is empty");
            // If the base holds no crumbs yet they are rebuilt here, which repeats the
            // live-segment load.
            crumbs = buildStdCrumbDefn(ctx).getStdCrumbs();
        }

        final int crumbCount = crumbs.size();
        for (int i = 0; i < crumbCount; i++) {
            StdCrumb stdCrumb = crumbs.get(i);
            if (stdCrumb != null) {
                // The crumb's distance is read with an empty flag mask.
                final int effortFlagMask = 0;
                double distanceM = stdCrumb.getDistanceM(effortFlagMask);
                L.d("loadStdSegmentProgressTracker distanceM: ", distanceM);
                progressTracker.addAllDistanceM(i, distanceM);
            }
        }
        // Called after every crumb distance is added, passing the segment's distance from
        // getDistanceM.
        progressTracker.scaleDistances(getDistanceM());
        L.v("loadStdSegmentProgressTracker took", TimePeriod.upTimeElapsed(upTimeMs), "ms", progressTracker);
        return progressTracker;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Distances are cumulative along the list: the first crumb gets 0 and each later one adds the
     * straight-line gap to its predecessor. With gaps of 100 m and 50 m, three crumbs become 0,
     * 100 and 150. An empty list is left untouched.
     */
    public static void calculateDistances(@NonNull List<StdCrumb> crumbs) {
        StdCrumb previous = null;
        double distanceTotal = 0;
        for (StdCrumb crumb : crumbs) {
            if (previous == null) {
                crumb.setDistanceM(0);
            } else {
                distanceTotal += GeoLocation.distanceBetweenM(previous.getGeoLocation(), crumb.getGeoLocation());
                crumb.setDistanceM(distanceTotal);
            }
            previous = crumb;
        }
    }

    @Nullable
    public StdSegmentEffortType getStdSegmentEffortType(int stravaSegmentEffortType) {
        // Codes 5 and 6 both map to KOM, 7 to PR and 12 to LAST; any other code gives null, which
        // callers treat as unsupported.
        switch (stravaSegmentEffortType) {
            case 5:
            case 6:
                return StdSegmentEffortType.KOM;
            case 7:
                return StdSegmentEffortType.PR;
            case 12:
                return StdSegmentEffortType.LAST;
            default:
                return null;
        }
    }
}
