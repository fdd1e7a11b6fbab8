/*
 * Holds one route: its provider identity and metadata, its crumbs with cumulative distances, its
 * course points and sectors, and a filtered elevation profile. Builder collects the values.
 * setStdCrumbs can compute running distances and always feeds crumb elevations through a
 * CruxRouteElevFilter. setCoursePoints can snap course points onto crumbs that already carry
 * distances, so crumbs should be set first. build() fills in a missing total distance and may
 * append an ARRIVE point before creating the route. query loads a stored route through
 * LocalRouteStore and converts it on the AsyncTask thread pool, and two routes are equal when they
 * share provider type and provider id.
 */
package com.ralrevio.support.routes.model;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.route.CruxRouteElevFilter;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdCrumbDefn;
import com.ralrevio.support.routes.StdCrumbId;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.StdRouteTaskFromRouteSummary;
import com.ralrevio.support.routes.StdRouteTaskResult;
import com.ralrevio.support.routes.StdRouteType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Immutable route built by {@link Builder}.
 */
public class RouteImplem implements StdCrumbDefn, Route {

    /**
     * One logger tag shared by the builder, the route's own methods and the static query.
     */
    private static final Logger L = new Logger("RouteImplem");

    /**
     * Receives the outcome of query: null when the store has no route, the routes folder is
     * unavailable, or the conversion task yields no route.
     */
    @FunctionalInterface
    public interface RouteImplemCallback {

        void onComplete(@Nullable RouteImplem route);

    }

    @FunctionalInterface
    public interface BuilderCallback {

        void onBuilder(@NonNull Builder builder);

    }

    @NonNull
    private final String name;

    @NonNull
    private final StdRouteProviderType providerType;

    @NonNull
    private final String providerId;

    @NonNull
    private final StdRouteFileType stdRouteFileType;

    @NonNull
    private final String description;

    /**
     * Crux workout type copied from the builder, where it defaults to 0, and returned by
     * getCruxWorkoutType.
     */
    private final int type;

    @NonNull
    private final StdRouteType routeType;

    private final boolean starred;

    @NonNull
    private final Distance distance;

    @Nullable
    private final Distance elevationGain;

    @Nullable
    private final GeoLocation startLocation;

    @NonNull
    private final Date providerUpdatedAt;

    @Nullable
    private final String summaryPolyline;

    /**
     * Wrapped in a ReadOnlyArray by the constructor, and also handed out as that wrapper by
     * getStdCrumbs.
     */
    @NonNull
    private final ReadOnlyArray<StdCrumb> crumbs;

    @NonNull
    private final List<CoursePoint> coursePoints;

    @NonNull
    private final List<CourseSector> courseSectors;

    /**
     * Pairs of (distance in metres, elevation in metres) emitted by the elevation filter in
     * Builder.setStdCrumbs. Routes made by build() always get a list here, possibly empty.
     */
    @Nullable
    private final List<PairNonNull<Float, Float>> filteredElevation;

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTION
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static class Builder {

        @NonNull
        private StdRouteProviderType providerType;

        @NonNull
        private String name;

        @NonNull
        private String providerId;

        @NonNull
        private StdRouteFileType stdRouteFileType;

        /**
         * Defaults to an empty string, so the route's description is never null.
         */
        @NonNull
        private String description = "";

        private int mCruxWorkoutType = 0;

        @NonNull
        private StdRouteType stdRouteType = StdRouteType.ROUTE_ID;

        private boolean starred;

        @Nullable
        private Distance distance;

        @Nullable
        private Distance elevationGain;

        @Nullable
        private GeoLocation startLocation;

        @Nullable
        private String summaryPolyline;

        /**
         * Defaults to the moment the builder was created unless setProviderUpdatedAt replaces it.
         */
        @NonNull
        private Date providerUpdatedAt = new Date();

        /**
         * Builder-owned crumb list. setStdCrumbs replaces its contents, and the course point
         * snapping and build() read it.
         */
        @NonNull
        private final List<StdCrumb> crumbs = new ArrayList<>();

        @NonNull
        private final List<CoursePoint> coursePoints = new ArrayList<>();

        @NonNull
        private final List<CourseSector> courseSectors = new ArrayList<>();

        /**
         * Refilled from scratch on every setStdCrumbs call, so it always matches the most recent
         * crumb list.
         */
        @NonNull
        private final List<PairNonNull<Float, Float>> filteredElevations = new ArrayList<>();

        /**
         * Takes only the identity values. A total distance must later come from setDistance, from
         * setStdCrumbs with calculateDistances, or from the crumbs inside build(), or build()
         * fails.
         */
        public Builder(@NonNull StdRouteProviderType providerType, @NonNull String name,
                @NonNull String providerId, @NonNull StdRouteFileType stdRouteFileType) {
            this.providerType = providerType;
            this.name = name;
            this.providerId = providerId;
            this.stdRouteFileType = stdRouteFileType;
        }

        @NonNull
        public String getProviderId() {
            return providerId;
        }

        public Builder setName(@NonNull String name) {
            this.name = name;
            return this;
        }

        /**
         * Returns void, unlike most setters, so it cannot be chained.
         */
        public void setProviderId(@NonNull String providerId) {
            this.providerId = providerId;
        }

        public void setStarred(boolean starred) {
            this.starred = starred;
        }

        public Builder setStartLocation(@NonNull GeoLocation startLocation) {
            this.startLocation = startLocation;
            return this;
        }

        public Builder setDistance(@NonNull Distance distance) {
            this.distance = distance;
            return this;
        }

        public Builder setDescription(@NonNull String description) {
            this.description = description;
            return this;
        }

        public Builder setCruxWorkoutType(int cruxWorkoutType) {
            this.mCruxWorkoutType = cruxWorkoutType;
            return this;
        }

        public Builder setStdRouteType(@NonNull StdRouteType stdRouteType) {
            this.stdRouteType = stdRouteType;
            return this;
        }

        public Builder setSummaryPolyline(@NonNull String summaryPolyline) {
            this.summaryPolyline = summaryPolyline;
            return this;
        }

        public Builder setProviderUpdatedAt(@NonNull Date providerUpdatedAt) {
            this.providerUpdatedAt = providerUpdatedAt;
            return this;
        }

        public Builder setElevationGain(@NonNull Distance elevationGain) {
            this.elevationGain = elevationGain;
            return this;
        }

        /**
         * Replaces the course points with the caller's objects. With calculateDistances set, those
         * same objects are then moved and given distances by snapping them onto the current
         * crumbs, so call setStdCrumbs beforehand.
         */
        public void setCoursePoints(@NonNull List<CoursePoint> coursePoints,
                boolean calculateDistances) {
            L.v("setCoursePoints", coursePoints.size(),
                    "calculateDistances=" + calculateDistances);
            this.coursePoints.clear();
            this.coursePoints.addAll(coursePoints);

            if (calculateDistances) {
                calculateCoarsePointDistances();
            }
        }

        public Builder setCourseSectors(@NonNull List<CourseSector> courseSectors) {
            this.courseSectors.clear();
            this.courseSectors.addAll(courseSectors);

            return this;
        }

        /**
         * Walks the crumbs once and matches course points strictly in order. A point waits until
         * some crumb comes within 20 m, takes that crumb's distance and location, and then the
         * next point is tried. For example, with points A and B, and crumbs c0 (0 m, 50 m from A),
         * c1 (100 m, 5 m from A) and c2 (200 m, 3 m from B), A gets 100 m and B gets 200 m. A
         * point that no later crumb approaches stays unmatched, and so does every point after it.
         */
        private void calculateCoarsePointDistances() {
            final int coursePtCount = coursePoints.size();
            final int crumbCount = crumbs.size();

            if (coursePtCount >= 2 && crumbCount >= 2) {
                int coursePointIndex = 0;

                CoursePoint coursePoint = coursePoints.get(coursePointIndex);
                // Location.distanceBetween writes the metre distance into results[0]; the
                // one-element array is reused for every crumb.
                float[] results = new float[1];

                // Snap each course point, in order, to the first crumb within 20m of it
                for (StdCrumb crumb : crumbs) {
                    double crumbLat = crumb.getLatDeg();
                    double crumbLon = crumb.getLonDeg();

                    GeoLocation coursePointLoc = coursePoint.getLocation();
                    Location.distanceBetween(crumbLat, crumbLon, coursePointLoc.getLatDeg(),
                            coursePointLoc.getLonDeg(), results);

                    // Snapping radius of 20 metres between the crumb and the current course point.
                    if (results[0] < 20) {
                        double distanceM = crumb.getDistanceM(0);

                        coursePoint.setDistanceM(distanceM);
                        coursePoint.setLocation(crumb.getGeoLocation());

                        // Once all points are matched the index stops advancing but the last point
                        // stays current, so any later crumb within 20 m moves it again.
                        if (++coursePointIndex < coursePtCount) {
                            coursePoint = coursePoints.get(coursePointIndex);
                        }
                    }
                }
            } else {
                // With fewer than two course points or fewer than two crumbs, nothing is snapped
                // and the course points keep their own distances.
                L.w("calculateCoarsePointDistances not enough points coursePtCount=" +
                        coursePtCount,
                        "crumbCount=" + crumbCount);
            }
        }

        /**
         * Replaces the crumbs, rebuilds the filtered elevation profile and, when
         * calculateDistances is set, rewrites every crumb's distance and the builder's total
         * distance.
         */
        public void setStdCrumbs(@NonNull List<StdCrumb> crumbs, boolean calculateDistances) {
            L.v("setStdCrumbs", crumbs.size(), "calculateDistances=" + calculateDistances);

            this.crumbs.clear();
            this.crumbs.addAll(crumbs);

            // The first crumb's location overrides any earlier setStartLocation. A later
            // setStartLocation call overrides it in turn.
            if (crumbs.size() > 0) {
                this.startLocation = crumbs.get(0).getGeoLocation();
            }

            filteredElevations.clear();
            // Each point the filter emits through onElevation is narrowed to floats and appended
            // to filteredElevations.
            CruxRouteElevFilter elevFilter = new CruxRouteElevFilter() {
                @Override
                protected void onElevation(double distM, double elevM) {
                    PairNonNull<Float, Float> pair = new PairNonNull<>((float) distM, (float) elevM);
                    filteredElevations.add(pair);
                }
            };

            StdCrumb prevCrumb = null;
            double totalDistanceM = 0;

            final int size = crumbs.size();

            for (int index = 0; index < size; index++) {
                StdCrumb crumb = crumbs.get(index);
                // Null entries are skipped entirely. They get no distance and add no length, and
                // the first non-null crumb becomes the zero point.
                if (crumb == null)
                    continue;

                // When false, the crumbs' existing distances are used both for the elevation
                // filter and later by build().
                if (calculateDistances) {
                    if (prevCrumb == null) {
                        crumb.setDistanceM(0);
                    } else {
                        GeoLocation prevLoc = prevCrumb.getGeoLocation();

                        GeoLocation loc = crumb.getGeoLocation();
                        // Distances accumulate along the track. Three crumbs spaced 100 m apart
                        // get 0, 100 and 200 m.
                        totalDistanceM += GeoLocation.distanceBetweenM(prevLoc, loc);

                        crumb.setDistanceM(totalDistanceM);
                    }

                    prevCrumb = crumb;
                }

                // Only crumbs with elevation reach the filter. The last-point flag is true only
                // when the final list entry itself has elevation.
                if (crumb.hasElevation()) {
                    double distanceM = crumb.getDistanceM(0);
                    double elevationM = crumb.getElevationM(0);

                    elevFilter.addPoint((float) distanceM, (float) elevationM,
                            index == size - 1);
                }
            }

            // The computed length always replaces the total distance. The warning fires when an
            // earlier setDistance value differs from it by exact double comparison.
            if (calculateDistances) {
                if (distance != null && distance.asM() != totalDistanceM) {
                    L.w("calculateDistances ", totalDistanceM, ", != this.distance",
                            distance.asM(), "this might cause nav issues");
                }
                distance = Distance.fromM(totalDistanceM);
            }
        }

        /**
         * Returns null only when no total distance was set and there are no crumbs to derive one
         * from.
         */
        @Nullable
        public RouteImplem build() {

            final int size = crumbs.size();

            if (distance == null) {
                if (size > 0) {
                    L.i("distance not set, using last value from distances");
                    // Uses the last crumb's stored distance as the route length, which is the
                    // computed total if setStdCrumbs calculated distances.
                    distance = Distance.fromM(crumbs.get(size - 1).getDistanceM(0));
                } else {
                    L.e("build failed, no distances");
                    return null;
                }
            }

            // Makes sure the route ends in a course point. If the last point lies more than 10 m,
            // by route distance, from the last crumb, an ARRIVE point is appended at that crumb.
            // For example, a route ending at 5000 m whose last point sits at 4985 m gets an ARRIVE
            // point at 5000 m, while one at 4995 m does not.
            if (coursePoints.size() > 0 && size > 0) {
                CoursePoint lastCoursePoint = coursePoints.get(coursePoints.size() - 1);

                StdCrumb lastCrumb = crumbs.get(size - 1);
                GeoLocation geoLoc = lastCrumb.getGeoLocation();
                double distanceM = lastCrumb.getDistanceM(0);

                if (Math.abs(lastCoursePoint.getDistanceM() - distanceM) > 10) {
                    L.i("build Adding last ARRIVE course point");
                    CoursePoint coursePoint = new CoursePoint(CoursePoint.Type.ARRIVE, geoLoc, distanceM,
                            null, null, null);
                    // Appends to the builder's own list, which the new route also receives.
                    coursePoints.add(coursePoint);
                }
            }

            // The route receives the builder's course point, sector and elevation lists
            // themselves, while the crumbs are wrapped in the constructor.
            return new RouteImplem(name, description, providerType, providerUpdatedAt, providerId,
                    stdRouteFileType, mCruxWorkoutType, stdRouteType, starred, distance,
                    elevationGain, startLocation, summaryPolyline, crumbs, coursePoints, courseSectors, filteredElevations);
        }

    }

    /**
     * Protected constructor used by Builder.build(). It stores every value as given, apart from
     * wrapping the crumb list.
     */
    protected RouteImplem(@NonNull String name,
            @NonNull String description,
            @NonNull StdRouteProviderType providerType,
            @NonNull Date providerUpdatedAt,
            @NonNull String providerId,
            @NonNull StdRouteFileType stdRouteFileType,
            int type,
            @NonNull StdRouteType routeType,
            boolean starred,
            @NonNull Distance distance,
            @Nullable Distance elevationGain,
            @Nullable GeoLocation startLocation,
            @Nullable String summaryPolyline,
            @NonNull List<StdCrumb> crumbs,
            @NonNull List<CoursePoint> coursePoints,
            @NonNull List<CourseSector> courseSectors,
            @Nullable List<PairNonNull<Float, Float>> filteredElevation) {
        this.name = name;
        this.providerType = providerType;
        this.providerId = providerId;
        this.stdRouteFileType = stdRouteFileType;
        this.description = description;
        this.type = type;
        this.routeType = routeType;
        this.starred = starred;
        this.distance = distance;
        this.elevationGain = elevationGain;
        this.startLocation = startLocation;
        this.providerUpdatedAt = providerUpdatedAt;
        this.summaryPolyline = summaryPolyline;
        this.crumbs = new ReadOnlyArray<>(crumbs);
        this.coursePoints = coursePoints;
        this.courseSectors = courseSectors;
        this.filteredElevation = filteredElevation;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // StdCrumbList
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getStdCrumbCount() {
        return crumbs.size();
    }

    @Override
    @NonNull
    public StdCrumb getStdCrumb(int index) {
        // The getNonNull lookup matches the @NonNull contract of getStdCrumb.
        return crumbs.getNonNull(index);
    }

    @Nullable
    public PairNonNull<Float, Float> getFilteredElevation(int index) {
        // The index must be below getFilteredElevationsCount(). With no list, null is returned for
        // any index.
        return filteredElevation != null ? filteredElevation.get(index) : null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // RouteSummary
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public StdCrumbId getStdCrumbId() {
        // Derives the crumb id from the provider-based route id, so it follows the same identity
        // as equals.
        return StdCrumbId.fromStdRouteId(getStdRouteId());
    }

    @Override
    public boolean isStarred() {
        return starred;
    }

    @Override
    @NonNull
    public Distance getDistance() {
        return distance;
    }

    @Override
    public boolean hasElevations() {
        // Scans crumbs in order and stops at the first one with elevation. An empty route has
        // none.
        if (crumbs.isEmpty()) return false;

        for (int index = 0, size = crumbs.size(); index < size; index++) {
            StdCrumb crumb = crumbs.getNonNull(index);
            if (crumb.hasElevation())
                return true;
        }
        return false;
    }

    @NonNull
    public List<CoursePoint> getCoursePoints() {
        // Returns a new list on each call, so adding or removing items leaves the route's list
        // unchanged, but the CoursePoint objects in it are the same instances.
        return new ArrayList<>(coursePoints);
    }

    @NonNull
    public List<CourseSector> getCourseSectors() {
        // Same copying rule as getCoursePoints: a fresh list holding the route's CourseSector
        // instances.
        return new ArrayList<>(courseSectors);
    }

    @Override
    @NonNull
    public StdRouteFileType getStdRouteFileType() {
        return stdRouteFileType;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Route
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable
    public Distance getElevationGain() {
        return elevationGain;
    }

    @Override
    @NonNull
    public String getName() {
        return name;
    }

    @Override
    @NonNull
    public String getDescription() {
        return description;
    }

    @Override
    public int getCruxWorkoutType() {
        return type;
    }

    @Override
    @NonNull
    public StdRouteType getStdRouteType() {
        return routeType;
    }

    @Override
    @NonNull
    public StdRouteProviderType getStdRouteProviderType() {
        return providerType;
    }

    @Override
    @NonNull
    public String getProviderId() {
        return providerId;
    }

    @Override
    @Nullable
    public GeoLocation getStartLocation() {
        return startLocation;
    }

    @Override
    @Nullable
    public String getSummaryPolyline() {
        return summaryPolyline;
    }

    @Override
    @NonNull
    public ReadOnlyArray<StdCrumb> getStdCrumbs() {
        return crumbs;
    }

    /**
     * True for every route made by build(), even when no crumb had elevation and the list is
     * empty.
     */
    public boolean hasFilteredElevations() {
        return filteredElevation != null;
    }

    public int getFilteredElevationsCount() {
        return (filteredElevation != null) ? filteredElevation.size() : 0;
    }

    @Override
    @NonNull
    public Date getProviderUpdatedAt() {
        return providerUpdatedAt;
    }

    @Override
    public String toString() {
        return "RouteImplem [" + getStdRouteId() + " " + getName() + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the provider type plus provider id alone. Name, crumbs and the other fields
        // are ignored.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RouteImplem that = (RouteImplem) o;

        if (providerType != that.providerType)
            return false;
        return providerId.equals(that.providerId);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals with the usual multiplier of 31, keeping hashCode
        // consistent with equality.
        int result = providerType.hashCode();
        result = 31 * result + providerId.hashCode();
        return result;
    }

    @NonNull
    @Override
    public StdRouteId getStdRouteId() {
        // Builds a new id object on each call from the provider type and provider id.
        return new StdRouteId(getStdRouteProviderType(), getProviderId());
    }

    /**
     * Two asynchronous steps: first look the route up in LocalRouteStore, then convert the stored
     * route into a RouteImplem with a background task. The callback is invoked once, with null on
     * any failure.
     */
    public static void query(@NonNull StdRouteId routeId, @NonNull final RouteImplemCallback callback) {
        // ////////////////////////////////////////////////////////////////////////////////////////
        // Query LocalRouteStore for local ParseRoute
        // ////////////////////////////////////////////////////////////////////////////////////////

        L.i(">> LocalRouteStore queryAsync in query");

        LocalRouteStore.queryAsync(routeId, new LocalRouteStore.QueryCallback() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onComplete(@Nullable final ParseRoute route) {
                L.ie(route != null, "<< LocalRouteStore queryAsync in query", ToString.ok(route != null));

                if (route == null) {
                    callback.onComplete(null);

                } else {

                    // ////////////////////////////////////////////////////////////////////////////////////////
                    // Convert ParseRoute to RouteImplem
                    // ////////////////////////////////////////////////////////////////////////////////////////

                    File routesFolder = StdFileManager.get().getRoutesFolder();
                    // Without a routes folder the conversion task cannot run, so the query ends
                    // with null.
                    if (routesFolder == null) {
                        L.e("query FS error");
                        callback.onComplete(null);

                    } else {
                        L.i(">> StdRouteTaskFromParseRoute executeOnExecutor in query");

                        StdRouteTaskFromRouteSummary task = new StdRouteTaskFromRouteSummary(route,
                                routesFolder, false) {
                            @Override
                            protected void onComplete(@NonNull StdRouteTaskResult result) {
                                // The task result may hold no route; that null is passed to the
                                // caller unchanged.
                                RouteImplem routeImplem = result.getRoute();
                                L.ve(routeImplem != null,
                                        "<< StdRouteTaskFromParseRoute onComplete in query",
                                        ToString.ok(routeImplem != null),
                                        result);
                                callback.onComplete(routeImplem);
                            }
                        };

                        // Runs on the shared AsyncTask thread pool rather than the default serial
                        // executor, so it can run in parallel with other tasks.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

}
