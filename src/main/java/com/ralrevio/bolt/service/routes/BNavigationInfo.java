/*
 * Snapshot of navigation progress along a route, built through the nested Builder. The constructor
 * derives everything else from the builder's state, index and locations: distance from the route
 * line, the next crumb and the distance to it, distance from start and to end, neighbouring course
 * points, the current course sector and the grade. The mocked distance from start can be set after
 * construction. It then overrides distance from start, and adjusts distance to end, in their
 * getters, without recomputing course points, sector or grade. BNavigationState lists the integer
 * states the navigators report.
 */
package com.ralrevio.bolt.service.routes;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.CourseSector;
import com.ralrevio.support.routes.model.RouteImplem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.ListIterator;

public class BNavigationInfo {

    /**
     * Plain int constants; the IntDef annotation lets lint check annotated int values against them
     * and is kept only in source.
     */
    public static class BNavigationState {
        public static final int NOT_STARTED = 0; // user is not on route and has not started
        public static final int ON_ROUTE = 1; // user is on route and has started
        public static final int ON_ROUTE_WRONG_LOCATION = 2; // user is near the route but not where expected
        public static final int OFF_ROUTE = 3; // user has gone off route
        public static final int FINISHED = 4; // user has completed route

        @IntDef(value = {NOT_STARTED, ON_ROUTE, ON_ROUTE_WRONG_LOCATION, OFF_ROUTE, FINISHED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface BNavigationStateEnum {
        }
    }

    private final long timeMs;

    private final int state;

    /**
     * Index of the crumb the user is heading towards; the constructor looks this crumb up, so it
     * must be a valid crumb index.
     */
    private final int nextLocationIndex;

    @NonNull
    private final GeoLocation userLocation;

    @NonNull
    private final GeoLocation routeLocation; // either same as userLocation or closest point on route

    // all wrong locations
    @NonNull
    private final Distance distanceOnRouteWrongLocation;

    private final int onRouteWrongNextLocationIndex; // the track position of last wrong point found

    private final int previousState;

    /**
     * Straight-line distance between the user location and the route location; zero when both are
     * the same point.
     */
    private final double distanceFromRouteM;

    @NonNull
    private final GeoLocation nextLocation;

    private final double distanceToNextLocationM;

    @Nullable
    private final Float lastElevationM;

    // TODO: Should we store the mocked read-only?
    @Nullable
    private Distance distanceFromStartMocked = null;

    @NonNull
    private final Distance distanceFromStart;

    @NonNull
    private final Distance distanceToEnd;

    @Nullable
    private final CoursePoint nextCoursePoint;

    @Nullable
    private final CoursePoint previousCoursePoint;

    @Nullable
    private final CourseSector currentCourseSector;

    @Nullable
    private final Angle routeGrade;

    private BNavigationInfo(@NonNull Builder builder) {
        timeMs = builder.timeMs;
        state = builder.state;
        nextLocationIndex = builder.nextLocationIndex;
        userLocation = builder.userLocation;
        routeLocation = builder.routeLocation;
        lastElevationM = builder.lastElevationM;


        // Only the wrong-location state keeps the builder's accumulated distance, so a navigator
        // reading it back from this info starts from zero after any other state.
        if (state == BNavigationState.ON_ROUTE_WRONG_LOCATION) {
            this.distanceOnRouteWrongLocation = builder.distanceOnState;
        } else {
            this.distanceOnRouteWrongLocation = Distance.ZERO;
        }

        this.onRouteWrongNextLocationIndex = builder.onRouteWrongNextLocationIndex;

        this.previousState = builder.previousState;

        this.distanceFromRouteM = GeoLocation.distanceBetweenM(this.userLocation, this.routeLocation);

        final StdCrumb routePoint = builder.route.getStdCrumb(nextLocationIndex);
        final GeoLocation routeLoc = routePoint.getGeoLocation();

        nextLocation = routeLoc;

        distanceToNextLocationM = GeoLocation.distanceBetweenM(userLocation, nextLocation);

        // If mocked, use the mocked values, otherwise compute the values

        if (this.distanceFromStartMocked != null) {
            this.distanceFromStart = this.distanceFromStartMocked;
        } else {
            // Distance from start is the next crumb's cumulative distance minus the straight-line
            // distance to that crumb; e.g. a crumb at 500 m that is 40 m away gives 460 m.
            this.distanceFromStart = Distance.fromMeters(
                    (routePoint.getDistanceM(0) - distanceToNextLocationM));
        }

        // Route length minus distance from start; e.g. a 1000 m route with 460 m covered gives 540
        // m.
        this.distanceToEnd = Distance.fromMeters(
                builder.route.getDistance().asMeters() - this.distanceFromStart.asMeters());

        // nextCoursePoint & previousCoursePoint
        {
            CoursePoint nextCoursePoint = null;
            CoursePoint previousCoursePoint = null;

            final List<CoursePoint> coursePoints = builder.route.getCoursePoints();
            if (!coursePoints.isEmpty()) {
                // On route, the next course point is the first in list order lying beyond the
                // current distance, and the previous one is the entry just before it. If none lies
                // beyond, both stay null. Not started points at the first course point, and every
                // other state leaves both null.
                if (state == BNavigationState.ON_ROUTE) {
                    final double distanceFromStartM = this.distanceFromStart.asMeters();
                    for (int i = 0, len = coursePoints.size(); i < len; i++) {
                        final CoursePoint coursePoint = coursePoints.get(i);
                        if (distanceFromStartM < coursePoint.getDistanceM()) {
                            nextCoursePoint = coursePoint;
                            previousCoursePoint = (i > 0) ? coursePoints.get(i - 1) : null;
                            break;
                        }
                    }
                } else if (state == BNavigationState.NOT_STARTED) {
                    nextCoursePoint = coursePoints.get(0);
                    previousCoursePoint = null;
                }
            }

            this.nextCoursePoint = nextCoursePoint;
            this.previousCoursePoint = previousCoursePoint;
        }

        // currentCourseSector
        {
            CourseSector currentCourseSector = null;
            final List<CourseSector> courseSectors = builder.route.getCourseSectors();
            if (!courseSectors.isEmpty()) {
                if (state == BNavigationState.NOT_STARTED) {
                    currentCourseSector = courseSectors.get(0);
                } else {
                    final double distanceFromStartM = this.distanceFromStart.asMeters();
                    // Walks the sectors from last to first and takes the first whose start
                    // distance is strictly below the current distance; with sectors at 0, 300 and
                    // 600 m and 460 m covered, the 300 m sector is chosen, while exactly 0 m
                    // covered matches none and leaves null.
                    for (ListIterator<CourseSector> iter = courseSectors.listIterator(courseSectors.size());
                         iter.hasPrevious(); ) {
                        final CourseSector courseSector = iter.previous();
                        if (distanceFromStartM > courseSector.getDistance().asMeters()) {
                            currentCourseSector = courseSector;
                            break;
                        }
                    }
                }
            }
            this.currentCourseSector = currentCourseSector;
        }

        // Grade
        // If we have a current course section, grab it from there. Else use passed in grade.
        if (this.currentCourseSector != null) {
            this.routeGrade = this.currentCourseSector.getGrade();
        } else {
            this.routeGrade = builder.routeGrade;
        }
    }

    public long getTimeMs() {
        return timeMs;
    }

    public double getDistanceFromRouteM() {
        return distanceFromRouteM;
    }

    /**
     * With a mocked distance, the result equals route length minus the mocked distance; e.g. route
     * 1000 m, computed 460 m and mocked 480 m give 540 + 460 − 480 = 520 m.
     */
    @NonNull
    public Distance getDistanceToEnd() {
        if (distanceFromStartMocked != null) {
            return Distance.fromMeters(distanceToEnd.asMeters() + distanceFromStart.asMeters()
                    - distanceFromStartMocked.asMeters());
        }
        return distanceToEnd;
    }

    public double getDistanceToNextLocationM() {
        return distanceToNextLocationM;
    }

    /**
     * Affects only getDistanceFromStart and getDistanceToEnd; course points, sector and grade keep
     * the values computed from the unmocked distance.
     */
    public void setDistanceFromStartMocked(@Nullable Distance distanceFromStart) {
        this.distanceFromStartMocked = distanceFromStart;
    }

    @Nullable
    public Float getLastElevation() {
        return lastElevationM;
    }

    @NonNull
    public Distance getDistanceOnRouteWrongLocation() {
        return distanceOnRouteWrongLocation;
    }

    @NonNull
    public GeoLocation getNextLocation() {
        return nextLocation;
    }

    @Nullable
    public CoursePoint getNextCoursePoint() {
        return nextCoursePoint;
    }

    @Nullable
    public CoursePoint getPreviousCoursePoint() {
        return previousCoursePoint;
    }

    @Nullable
    public CourseSector getCurrentCourseSector() {
        return currentCourseSector;
    }


    public int getNextLocationIndex() {
        return nextLocationIndex;
    }

    @NonNull
    public GeoLocation getRouteLocation() {
        return routeLocation;
    }

    public int getState() {
        return state;
    }

    public int getPreviousState() {
        return previousState;
    }

    @NonNull
    public GeoLocation getUserLocation() {
        return userLocation;
    }

    @NonNull
    public Distance getDistanceFromStart() {
        if (distanceFromStartMocked != null) {
            return distanceFromStartMocked;
        }
        return distanceFromStart;
    }

    public int getOnRouteWrongNextLocationIndex() {
        return onRouteWrongNextLocationIndex;
    }

    @Nullable
    public Angle getRouteGrade() {
        return routeGrade;
    }

    @Override
    @NonNull
    public String toString() {
        return "[BNavigationInfo] " + state + " nextIdx=" + nextLocationIndex + " " + distanceToNextLocationM +
                " " + distanceOnRouteWrongLocation;
    }

    /**
     * Collects constructor inputs. The eight-argument constructor sets the required ones, while
     * distanceOnState starts at zero, onRouteWrongNextLocationIndex at 0 and routeGrade at null
     * until their setters are called.
     */
    public static final class Builder {

        @NonNull
        private final RouteImplem route;

        @NonNull
        private GeoLocation userLocation;

        @NonNull
        private GeoLocation routeLocation; // either same as userLocation or closest point on route

        @Nullable
        private Float lastElevationM;

        @NonNull
        private Distance distanceOnState;

        @Nullable
        private Angle routeGrade;


        private long timeMs;

        private int state;

        private int nextLocationIndex;

        private int onRouteWrongNextLocationIndex;

        private int previousState;

        public Builder(@NonNull RouteImplem route,
                       long timeMs,
                       int state,
                       int previousState,
                       @NonNull GeoLocation userLocation,
                       @NonNull GeoLocation routeLocation,
                       int nextLocationIndex,
                       @Nullable Float lastElevationM) {
            this.distanceOnState = Distance.ZERO;

            this.route = route;

            this.state = state;

            this.previousState = previousState;
            this.nextLocationIndex = nextLocationIndex;

            this.userLocation = userLocation;
            this.routeLocation = routeLocation; // either same as userLocation or closest point on route

            this.timeMs = timeMs;

            this.lastElevationM = lastElevationM;
        }

        public Builder setPreviousState(int previousState) {
            this.previousState = previousState;
            return this;
        }

        public Builder setNextLocationIndex(int nextLocationIndex) {
            this.nextLocationIndex = nextLocationIndex;
            return this;
        }

        public Builder setOnRouteWrongNextLocationIndex(int onRouteWrongNextLocationIndex) {
            this.onRouteWrongNextLocationIndex = onRouteWrongNextLocationIndex;
            return this;
        }

        public Builder setUserLocation(@NonNull GeoLocation userLocation) {
            this.userLocation = userLocation;
            return this;
        }

        public Builder setRouteLocation(@NonNull GeoLocation routeLocation) {
            this.routeLocation = routeLocation;
            return this;
        }

        public Builder setDistanceOnState(@NonNull Distance distanceOnState) {
            this.distanceOnState = distanceOnState;
            return this;
        }

        public Builder setRouteGrade(@NonNull Angle routeGrade) {
            this.routeGrade = routeGrade;
            return this;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        public Builder setTimeMs(long timeMs) {
            this.timeMs = timeMs;

            return this;
        }

        @NonNull
        public BNavigationInfo build() {

            // NOT_STARTED always snaps to crumb index 0 and the route's start location, whatever
            // index or route location was passed in; this changes the builder's own fields.
            if (this.state == BNavigationState.NOT_STARTED) {
                this.setNextLocationIndex(0);
                this.setRouteLocation(this.route.getStartLocation());
            }

            return new BNavigationInfo(this);
        }
    }
}
