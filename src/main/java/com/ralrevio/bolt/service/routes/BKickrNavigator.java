/*
 * Maps a cumulative workout distance onto a route: it finds the crumb segment whose cumulative
 * distances bracket that distance, interpolates a position inside it, and derives elevation and
 * grade from the route's filtered elevation samples. setDistanceInWorkout is the single entry
 * point. It runs under a lock on ML and remembers its last result, so the next call can resume the
 * segment search near the previous match instead of from crumb 0. Distances at or below zero give
 * NOT_STARTED at the first crumb, and distances past the last crumb give FINISHED at the last one.
 */
package com.ralrevio.bolt.service.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.RouteImplem;

public class BKickrNavigator {

    @NonNull
    private static final Logger L = new Logger("BKickrNavigator");

    /**
     * Holds state that is read and written only inside synchronized (ML) blocks.
     */
    private static class MustLock {
        @Nullable private BNavigationInfo previousNavigationInfo;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final RouteImplem mRoute;

    /**
     * Cached spacing in metres between consecutive filtered elevation samples; it stays null until
     * the first two sample lookups both succeed.
     */
    private Float mFilteredDistanceDeltaM = null;

    public BKickrNavigator(@NonNull RouteImplem route) {
        mRoute = route;
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * Derives the spacing from the first two samples only, so later lookups treat every sample as
     * evenly spaced; e.g. samples at 0 m and 10 m give 10 m, and sample k is then taken to lie at
     * 10·k m.
     */
    private Float getFilteredDistanceDeltaM() {
        if (mFilteredDistanceDeltaM == null && mRoute.getFilteredElevationsCount() > 0) {
            PairNonNull<Float,Float> start = mRoute.getFilteredElevation(0);
            PairNonNull<Float,Float> end = mRoute.getFilteredElevation(1);
            if (start != null && end != null) {
                mFilteredDistanceDeltaM = end.first - start.first;
            }
        }

        return mFilteredDistanceDeltaM;
    }

    @Nullable
    public BNavigationInfo setDistanceInWorkout(long timeMs, double workoutDistanceM) {

        L.v("setDistanceInWorkout: " + workoutDistanceM);

        Angle grade = Angle.ZERO;

        synchronized (ML) {

            if (mRoute.getStdCrumbCount() == 0) {
                L.d("setWorkoutDistance route not ready", mRoute);
                return null;
            }

            int state = BNavigationInfo.BNavigationState.NOT_STARTED;
            StdCrumb cp1 = null;
            Float elevation = null;

            int i = 0;
            final int n = mRoute.getStdCrumbCount() - 1;

            // Cumulative distance of the last crumb, used as the route length for the FINISHED
            // test.
            final double lastDistance = mRoute.getStdCrumb(n).getDistanceM(0);

            if (workoutDistanceM <= 0) {
                L.d("setWorkoutDistance: negative workout distance");
                i = 0;
                cp1 = mRoute.getStdCrumb(i);
                state = BNavigationInfo.BNavigationState.NOT_STARTED;
            } else if (workoutDistanceM > lastDistance) {
                L.d("setWorkoutDistance: workout distance > than lastDistance");
                i = n;
                cp1 = mRoute.getStdCrumb(i);
                state = BNavigationInfo.BNavigationState.FINISHED;
            } else {
                // Resumes one segment behind the previous match; if the workout distance has
                // dropped below that segment's start, a resumed search could never match, so it
                // scans again from crumb 0.
                if (ML.previousNavigationInfo != null) {
                    i = Math.max(0, ML.previousNavigationInfo.getNextLocationIndex() - 1);
                    final double crownDistance = mRoute.getStdCrumb(i).getDistanceM(0);
                    if (workoutDistanceM < crownDistance) {
                        L.d("setDistanceInWorkout: workout distance is less than expected, " + "full search");
                        i = 0;
                    }
                }

                for (;
                     i < n;
                     i++) {
                    final StdCrumb c1 = mRoute.getStdCrumb(i);
                    final StdCrumb c2 = mRoute.getStdCrumb(i + 1);
                    final double cor1 = c1.getDistanceM(0);
                    final double cor2 = c2.getDistanceM(0);

                    // The bracket is half-open, so a distance equal to cor2 matches the following
                    // segment, and one exactly equal to lastDistance matches no segment and
                    // reaches the null check below.
                    if (workoutDistanceM >= cor1 && workoutDistanceM < cor2) {

                        /**
                         * Interpolate to get next location. This assumes that
                         * each segment in the route gets traversed at the same
                         * speed - not too bad an approximation.
                         */

                        final GeoLocation gl1 = c1.getGeoLocation();
                        final GeoLocation gl2 = c2.getGeoLocation();
                        final double len = gl1.distanceToM(gl2);
                        // Divides the along-route offset by the straight-line length between the
                        // two crumbs; e.g. cor1 = 100, a workout distance of 150 and len = 100
                        // give 0.5, the segment midpoint.
                        final double fract = (workoutDistanceM - cor1) / len;
                        final GeoLocation interpolatedGL = GeoLocation.geoLocationBetweenLocations(gl1, gl2, fract);
                        final StdCrumb interpolatedCrumb = new StdCrumb(interpolatedGL, true);

                        // grade computed from change in elevation between filtered points
                        // BUT check we have them first!
                        if(this.getFilteredDistanceDeltaM() != null ){
                            // Picks the sample at or before the workout distance: with 10 m
                            // spacing and 25 m, samples 2 (20 m) and 3 (30 m) are used and
                            // deltaextra is 5, so elevation is e1 plus half the rise. The grade is
                            // the rise over 10 m, clamped to ±1 before conversion. Past the
                            // second-to-last sample, elevation stays null and grade stays zero.
                            final int elevationIndex1 = (int) (workoutDistanceM / mFilteredDistanceDeltaM );
                            if (elevationIndex1 < mRoute.getFilteredElevationsCount() - 1) {
                                PairNonNull<Float, Float> e1 = mRoute.getFilteredElevation(elevationIndex1);
                                PairNonNull<Float, Float> e2 = mRoute.getFilteredElevation(elevationIndex1 + 1);
                                if (e1 != null && e2 != null) {
                                    double elevationdelta = e2.second - e1.second;
                                    double gradefraction = elevationdelta / mFilteredDistanceDeltaM ;
                                    double deltaextra = workoutDistanceM - (mFilteredDistanceDeltaM * elevationIndex1);
                                    elevation = e1.second + (float) (elevationdelta * deltaextra / mFilteredDistanceDeltaM);
                                    grade = Angle.fromPercentFraction(Math.min(1, Math.max(-1, gradefraction)));
                                }
                            }
                        } else { // uh oh, somehow we got a route without proper filtered elevation
                            L.e("setDistanceInWorkout route doesn't have filtered points");
                        }

                        cp1 = interpolatedCrumb;

                        // the next location is the end of the matched segment
                        i++;

                        state = BNavigationInfo.BNavigationState.ON_ROUTE;
                        break;
                    }
                }

                // No segment matched, so the previous result, possibly null, is returned and left
                // stored.
                if (cp1 == null) {
                    L.w("setDistanceInWorkout: Didn't find location, shouldn't happen");
                    return ML.previousNavigationInfo;
                }
            }

            final int lastState;
            if (ML.previousNavigationInfo != null) {
                lastState = ML.previousNavigationInfo.getState();
            } else {
                lastState = BNavigationInfo.BNavigationState.NOT_STARTED;
            }

            // mocked by location
            final GeoLocation cloc1 = cp1.getGeoLocation();

            // User and route location are the same interpolated point, so the distance from the
            // route is zero; for NOT_STARTED, build() replaces the route location with the route
            // start and the index with 0.
            BNavigationInfo.Builder builder = new BNavigationInfo.Builder(
                    mRoute, timeMs, state, lastState, cloc1, cloc1, i, elevation);

            builder.setRouteGrade(grade);

            BNavigationInfo navigationInfo = builder.build();

            // Mock distance from start
            navigationInfo.setDistanceFromStartMocked(Distance.fromM(workoutDistanceM));


            // Stored so the next call can resume its search from this result's next location
            // index.
            ML.previousNavigationInfo = navigationInfo;

            return navigationInfo;
        }
    }

}
