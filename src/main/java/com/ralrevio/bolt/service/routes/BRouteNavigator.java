/*
 * Matches successive user location fixes to a route and classifies each as not started, on route,
 * on route at an unexpected place, off route or finished. setUserLocation passes each fix with the
 * last result to nextNavigationInfo, then shifts that result into a one-step history that
 * undoLastUserLocation can restore; both fields are guarded by the ML lock. Matching scans route
 * segments from one behind the last matched index and snaps the fix onto each segment with a ruler
 * calibrated at the route's start latitude. A wrong-location match turns into on route after more
 * than 100 m of travel that does not move away from the route.
 */
package com.ralrevio.bolt.service.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralrevio.bolt.service.routes.BNavigationInfo.BNavigationState;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.gps.CheapRuler;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.RouteImplem;

/*
This class tries to match user location to route location the intent is to tell the user if he's
off or on the route, and if they're on the route, where are they.
It tries to find the route entry that's closest and in the same direction as the user.
 */
public class BRouteNavigator {

    /**
     * Distance in metres within which a fix counts as near the route or as at the finish.
     */
    private static final double ON_ROUTE_THESHOLD_DISTANCE = 25.5;

    @NonNull
    private static final Logger L = new Logger("BRouteNavigator");

    private static class MustLock {
        @Nullable private BNavigationInfo navigationInfo = null;
        @Nullable private BNavigationInfo previousNavigationInfo = null;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final RouteImplem mRoute;

    @NonNull
    private final CheapRuler mCheapRuler;

    public BRouteNavigator(@NonNull RouteImplem route) {

        mRoute = route;

        final GeoLocation loc = mRoute.getStartLocation();

        // The ruler is calibrated at the start latitude, or at latitude 0 when the route has no
        // start location.
        if (loc == null) {
            mCheapRuler = new CheapRuler(0);
        } else {
            mCheapRuler = new CheapRuler(loc.getLatDeg());
        }
    }

    @NonNull
    public BNavigationInfo setUserLocation(long timeMs, @NonNull GeoLocation userLocation) {

        final long startUptime = TimePeriod.upTimeMs();

        BNavigationInfo navigationInfo;

        synchronized (ML) {
            navigationInfo = nextNavigationInfo(timeMs, userLocation, mRoute, ML.navigationInfo);
            ML.previousNavigationInfo = ML.navigationInfo;
            ML.navigationInfo = navigationInfo;

        }

        L.v("setUserLocation took", TimePeriod.upTimeElapsedMs(startUptime), "ms");

        return navigationInfo;
    }

    @Nullable
    public BNavigationInfo undoLastUserLocation() {
        // Restores only one step: previous is left unchanged, so repeated calls return the same
        // info.
        synchronized (ML) {
            ML.navigationInfo = ML.previousNavigationInfo;
            return ML.navigationInfo;
        }
    }

    @Nullable
    public BNavigationInfo getNavigationInfo() {
        synchronized (ML) {
            return ML.navigationInfo;
        }
    }

    @NonNull
    public RouteImplem getRoute() {
        return this.mRoute;
    }

    @NonNull
    private BNavigationInfo nextNavigationInfo(long timeMs,
                                               @NonNull GeoLocation userLocation,
                                               @NonNull RouteImplem route,
                                               @Nullable BNavigationInfo previousNavInfo) {
        int nn = route.getStdCrumbCount();

        GeoLocation ll = null;

        // Base info starts with previous location, length along route, etc..
        // We'll use those to figure out what the next navigation state will be.
        BNavigationInfo baseInfo = previousNavInfo;
        // Without a previous result, a NOT_STARTED base at the first crumb is built whose user
        // location is this same fix, so the first heading is measured from the fix to itself.
        if (baseInfo == null) {
            StdCrumb first = route.getStdCrumb(0);
            ll = first.getGeoLocation();

            int nind = 0;
            BNavigationInfo.Builder builder =
                    new BNavigationInfo.Builder(route, timeMs, BNavigationState.NOT_STARTED,
                            BNavigationState.NOT_STARTED, userLocation, ll, nind, null);

            baseInfo = builder.build();
        }

        // Explanation about matching. We start one entry behind the last point.
        // This is to handle cases where route backtracks.
        int start = Math.max(0, baseInfo.getNextLocationIndex() - 1);
        int type = Integer.MAX_VALUE;
        int nearestind = 0;
        double angle = Double.MAX_VALUE;
        double mindist = Double.MAX_VALUE;
        double thresh = ON_ROUTE_THESHOLD_DISTANCE;
        double locDist = baseInfo.getDistanceFromStart().asMeters();
        CheapRuler cheapRuler = mCheapRuler;

        boolean lookedIntoAFuture = false;
        for (int i = 0; i < nn - 1; i++) {
            // Starting at start, the scan covers segments from start up to nn − 2 and stops before
            // wrapping, so segments behind start are never examined.
            int ind = (start + i) % nn;
            // stop once the second index would wrap around
            if (ind == nn - 1) {
                break;
            }
            int nxtInd = ind + 1;

            boolean atEnd = nxtInd == (nn - 1);

            StdCrumb currLoc = route.getStdCrumb(ind);
            StdCrumb nextLoc = route.getStdCrumb(nxtInd);

            GeoLocation geo1 = currLoc.getGeoLocation();
            GeoLocation geo2 = nextLoc.getGeoLocation();

            // The user's heading is the bearing from the previous fix to this one, compared with
            // each segment's bearing as a plain absolute difference.
            double userA = cheapRuler.bearing(baseInfo.getUserLocation(), userLocation);
            double locA = cheapRuler.bearing(geo1, geo2);

            double newAngle = Math.abs(userA - locA);

            double dist = cheapRuler.distance(userLocation, geo1);

            // Along-route distance this fix would have from this segment: the crumb's cumulative
            // distance plus the distance to it; lapdist is how far ahead of the previous position
            // that puts it.
            double newLocDist = currLoc.getDistanceM(0) + dist;

            double lapdist = newLocDist - locDist;

            // test for finished
            if(atEnd) {
                if(cheapRuler.distance(userLocation, geo2) < ON_ROUTE_THESHOLD_DISTANCE) {
                    type = BNavigationState.FINISHED;
                    break;
                }
            }

            // test minimum distance
            Pair<GeoLocation, Double> crownSnapped = cheapRuler.shortestDistance(userLocation,geo1,geo2);

            // Keeps the closest snapped segment; on an exact distance tie, the segment better
            // aligned with the user's heading wins. nearestind is the segment's end crumb.
            if (crownSnapped.second < mindist) {
                mindist = crownSnapped.second;
                nearestind = nxtInd;

                ll = crownSnapped.first;
                angle = newAngle;

            } else if (newAngle < angle && crownSnapped.second <= mindist) {
                mindist = crownSnapped.second;
                nearestind = nxtInd;

                ll = crownSnapped.first;
                angle = newAngle;
            }

            // The on-route decision is made once, at the first segment more than 250 m ahead of
            // the previous position or at the last segment. It needs the nearest match so far to
            // be within the threshold and not behind the previous next index; otherwise the scan
            // goes on to find the nearest segment overall.
            if (!lookedIntoAFuture && (lapdist > 250 || atEnd)) {
                lookedIntoAFuture = true;
                if (mindist < thresh && nearestind >= baseInfo.getNextLocationIndex()) {
                    type = BNavigationState.ON_ROUTE;
                    break;
                }
            }

        }

        int bestind = 0;
        // When the scan decided nothing: near the route means wrong location; otherwise the state
        // stays not started if the user never started, and is off route if they had.
        if (type == Integer.MAX_VALUE) {
            if (mindist < ON_ROUTE_THESHOLD_DISTANCE) {
                type = BNavigationState.ON_ROUTE_WRONG_LOCATION;
                bestind = nearestind;
            } else if (baseInfo.getState() == BNavigationState.NOT_STARTED) {
                type = BNavigationState.NOT_STARTED;
            } else {
                type = BNavigationState.OFF_ROUTE;
            }
        }

        int state = type;
        double routeDistanceF = 0;

        // Accumulated distance grows only while the state repeats. E.g. 60 m already accumulated
        // in wrong location plus a 50 m step gives 110 m, which promotes to ON_ROUTE if the
        // nearest index is not behind the recorded one and the user is not moving away from that
        // crumb; if either check fails, it resets to zero.
        if (state != baseInfo.getState()) {
            routeDistanceF = 0;
        } else {
            double bb = userLocation.distanceToM(baseInfo.getUserLocation());
            double accumulatedDist = bb + baseInfo.getDistanceOnRouteWrongLocation().asMeters();
            if (state == BNavigationState.ON_ROUTE_WRONG_LOCATION) {

                StdCrumb loc = route.getStdCrumb(bestind);
                GeoLocation currentroutePoint = loc.getGeoLocation();

                if (bestind >= baseInfo.getOnRouteWrongNextLocationIndex()) {
                    // make sure we're still getting closer to the route..
                    // not getting further away from it at least...
                    if (!(userLocation.distanceToM(currentroutePoint) > baseInfo.getUserLocation()
                            .distanceToM(currentroutePoint))) {

                        if (accumulatedDist > 100) {
                            state = BNavigationState.ON_ROUTE;
                        } else {
                            routeDistanceF = accumulatedDist;
                        }
                    }
                }
            } else {
                routeDistanceF = accumulatedDist;
            }
        }

        // Any result other than on route keeps the previous route location and next index, so
        // progress along the route advances only on an on-route match.
        if (state != BNavigationState.ON_ROUTE) {
            ll = baseInfo.getRouteLocation();
            nearestind = baseInfo.getNextLocationIndex();
        }

        BNavigationInfo.Builder builder =
                new BNavigationInfo.Builder(route, timeMs, state, baseInfo.getState(),
                        userLocation, ll, nearestind, null);

        builder.setDistanceOnState(Distance.fromMeters(routeDistanceF));
        // bestind is nonzero only when the scan fell back to a wrong-location match, and it is
        // what the next call compares its nearest index against.
        builder.setOnRouteWrongNextLocationIndex(bestind);

        BNavigationInfo navigationInfo = builder.build();

        return navigationInfo;
    }

}
