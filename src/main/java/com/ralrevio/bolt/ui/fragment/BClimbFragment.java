/*
 * Plots elevation against distance as two lines: a planned line built from the selected route's
 * filtered elevations or crumbs, and a user line built from the session's distance and elevation
 * history or from progress along the route. initLines fills both lines once and refreshGraph
 * appends the newest user position. Zoom changes, content-view changes and line rebuilds set the
 * shared mGraphStale flag, and refreshGraph re-fits the axes and resets the flag only when it is
 * set. The session listener is started in onStart and stopped in onStop. While it runs, a session
 * START clears the user line and calls initLines again.
 */
package com.ralrevio.bolt.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.routes.BNavigationInfo;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.ui.pages.BZoomItem3;
import com.ralrevio.bolt.ui.view.graph.BGraphViewUserPlanned;
import com.ralrevio.bolt.ui.view.graph.BGraphViewUserPlannedZoomMode;
import com.ralrevio.bolt.ui.view.graph.BPoint;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdValueHistory;
import com.ralrevio.support.stdworkout.StdWorkoutId;

/**
 * Climb Graph Page
 * <p>
 * Always has a user line.
 * <p>
 * Has a planned line if course is loaded.
 */
public class BClimbFragment extends BGraphFragment {

    @NonNull
    private static final Logger L = new Logger("BClimbFragment");

    /**
     * Picks the notification top offset in pixels from the content view's id. Ids 1–3 and 101–102
     * use the height of zp_item1, and ids 4–5 and 103–105 add zp_item3's height to it. Id 0, an
     * unrecognised id or a missing view fall back to the base class value, and the last two also
     * log an error.
     */
    @Override
    public int getNotifTopPx() {
        View view = getContentView();
        if (view != null) {
            switch (view.getId()) {
                case 0:
                    return super.getNotifTopPx();

                case 1:
                case 2:
                case 3: {
                    BZoomItem3 item1 = view.findViewById(R.id.zp_item1);
                    return item1.getHeight();
                }

                case 4:
                case 5: {
                    BZoomItem3 item1 = view.findViewById(R.id.zp_item1);
                    BZoomItem3 item3 = view.findViewById(R.id.zp_item3);
                    return item1.getHeight() + item3.getHeight();
                }

                case 101:
                case 102: {
                    BZoomItem3 item1 = view.findViewById(R.id.zp_item1);
                    return item1.getHeight();
                }

                case 103:
                case 104:
                case 105: {
                    BZoomItem3 item1 = view.findViewById(R.id.zp_item1);
                    BZoomItem3 item3 = view.findViewById(R.id.zp_item3);
                    return item1.getHeight() + item3.getHeight();
                }

                default:
                    L.e("getNotifTopPx unexpected view id", view.getId());
                    return super.getNotifTopPx();
            }
        } else {
            L.e("getNotifTopPx no view, using default");
            return super.getNotifTopPx();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The listener is registered here and unregistered in onStop, so session START events only
     * rebuild the lines between these two calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        mStdSessionManagerListener.start(getActivityNonNull());
    }

    @Override
    public void onStop() {
        super.onStop();
        mStdSessionManagerListener.stop();
    }

    // @formatter:off
    private boolean mGraphStale = true;

    /**
     * On START, the user line from the earlier session is cleared before initLines runs. initLines
     * returns at once while the user line has any points, so without the clear nothing would be
     * rebuilt. Every other event is ignored.
     */
    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId workoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            switch (event) {
                case START:
                    L.d("<< StdSessionManager onSessionEvent", event);
                    clearUserLine();
                    initLines();
                    break;

                default:
                    break;
            }
        }
    };
    // @formatter:on
    //
    // BGraphFragment Implementation
    //
    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    protected String getPrefsName() {
        return "BClimbFragment";
    }

    /**
     * Maps the number of definitions to display to a maximum zoom level. Counts 0–3 map to
     * themselves, 4–5 to 4, and 6, 7 or any other value, including negatives, to 5.
     */
    @Override
    protected int getMaxZoomLevel() {
        final int defnCountToDisplay = getDefnCountToDisplay();
        switch (defnCountToDisplay) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
            case 5:
                return 4;
            case 6:
            case 7:
                return 5;
            default:
                return 5;
        }
    }

    /**
     * The user-only window is the starting mode, and initLines moves to a planned mode once route
     * points exist.
     */
    @Override
    protected int getDefaultZoomMode() {
        return BGraphViewUserPlannedZoomMode.USER_WINDOW;
    }

    /**
     * Sets the width of the visible distance window in metres: 2000 for metric users, otherwise
     * 3218.69 (two miles). Other thresholds scale with it. 0.3 of it (600 m metric) limits
     * pre-route history in initLines, and 0.875 of it (1750 m metric) must be passed before
     * USER_ALL zoom is allowed.
     */
    @Override
    protected float getSpanX() {
        return StdCfgManager.get().isUserMetric_SpeedDistance() ? 2000 : 3218.69f; // 2km : 2mi
    }

    /**
     * Sets the height of the visible elevation window in metres: 200 for metric users, otherwise
     * 182.88 m, which is 600 feet.
     */
    @Override
    protected float getSpanY() {
        return StdCfgManager.get().isUserMetric_Elevation() ? 200 : 182.88f; // 600'
    }

    @Override
    protected void initGraph(@NonNull BGraphViewUserPlanned graphView) {
        graphView.setGrid(getGrid());
    }

    /**
     * Returns false only when a route selection is still in progress, and then adds no points. If
     * the user line already has points, it returns true without changing anything. Otherwise it
     * fills the lines, forces a zoom mode that suits them and marks the graph stale.
     */
    @Override
    protected boolean initLines() {
        L.v("initLines");

        if (getUserLineLength() > 0) {
            L.i("initLines user line already initialised");
            return true; // Already init'd
        }

        // With only planned points present, the lines are left as they are and just the zoom is
        // corrected to a mode that includes the plan.
        if (getPlannedLineLength() > 0) {
            if (!BGraphViewUserPlannedZoomMode.isPlanIncluded(getZoomMode())) {
                setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_WINDOW);
            }
            L.d("initLines called with planned points");
            return true;
        } else if (BRouteManager.get().isSelectRouteInProgress()) {
            L.i("initLines route is loading, delay loading graph data");
            return false;
        }

        //
        // First check for a route
        //

        final BRouteManager routeManager = BRouteManager.get();
        final RouteImplem routeImplem = routeManager.getSelectedRoute();

        // With a selected route, the planned line gets every route elevation sample. The user line
        // gets the samples up to the user's current progress, and that progress comes from the
        // navigation info when it exists.
        if (routeImplem != null) {
            final BNavigationInfo navigationInfo = routeManager.getNavigationInfo();

            Integer userCrumbIdx = null;
            Distance userDistance = null;

            // Near the route start (less than 0.3 of the span along it), session history recorded
            // before joining the route is drawn to the left of x = 0, so the climb leading up to
            // the route is visible.
            if (navigationInfo != null) {
                final double navDistance = navigationInfo.getDistanceFromStart().asMeters();
                if (navDistance < (getSpanX() * 0.3f)) {
                    // Close to the route start, so add the session's user data before it
                    L.v("initLines pre-route user data needed");

                    final PairNonNull<Array<BPoint>, BPoint> userPoints = getSessionUserPoints();
                    final Array<BPoint> array = userPoints.first;
                    final BPoint lastUserPoint = userPoints.second;
                    // getSessionUserPoints returns (0, 0) as the last point when there is no
                    // history or its final sample is unknown, so this check skips pre-route data
                    // in those cases.
                    if (lastUserPoint.x > 0) {
                        final float navDistanceMeters = (float) navDistance;

                        final int count = array.size();
                        for (int i = 0; i < count; i++) {
                            final BPoint userPoint = array.get(i);
                            // Drops points more than 0.3 span behind the latest one. For example,
                            // with the last point at 5000 m and a 2000 m span, a point at 4300 m
                            // is below 4400 m and is skipped.
                            if (userPoint.x < (lastUserPoint.x - (getSpanX() * 0.3f))) {
                                // Ignore any points that are further back that can max be plotted
                                continue;
                            }

                            // Both branches give (userPoint.x - lastUserPoint.x) +
                            // navDistanceMeters, which is the point's position relative to the
                            // route start. For example, with the last point at 5000 m and the user
                            // 100 m along the route, a point at 4500 m lands at -400.
                            final float pointDistanceInOrder;
                            if (navDistanceMeters < 0) {
                                // navDistance -ve
                                pointDistanceInOrder = (userPoint.x - lastUserPoint.x) - Math.abs(navDistanceMeters);
                            } else {
                                // navDistance +ve
                                pointDistanceInOrder = (userPoint.x - lastUserPoint.x) + Math.abs(navDistanceMeters);
                            }
                            // Stops at the first point that would fall past the route start (x >
                            // 0). The route samples added below cover the line from there on.
                            if (pointDistanceInOrder > 0) {
                                break;
                            }

                            final BPoint offsetUserPoint = new BPoint(pointDistanceInOrder, userPoint.y);
                            addUserLinePoint(offsetUserPoint);
                        }
                    }

                } else {
                    L.v("initLines pre-route user data not needed");
                }

                // Progress is taken only when the navigation state is non-zero. With state 0,
                // userCrumbIdx and userDistance stay null, and no route samples are copied onto
                // the user line.
                if (navigationInfo.getState() != 0) {
                    userCrumbIdx = navigationInfo.getNextLocationIndex();
                    userDistance = navigationInfo.getDistanceFromStart();
                }
            }

            // Filtered elevations are (distance, elevation) pairs, and null entries are skipped.
            // Samples at or before the user's distance also go on the user line: with userDistance
            // at 1500 m, samples at 0, 1000 and 1500 m are copied but 2000 m is not.
            if (routeImplem.hasFilteredElevations()) {
                final int max = routeImplem.getFilteredElevationsCount();
                for (int i = 0; i < max; i++) {
                    final PairNonNull<Float, Float> filteredElevation = routeImplem.getFilteredElevation(i);
                    if (filteredElevation != null) {
                        final BPoint point = new BPoint(filteredElevation.first, filteredElevation.second);
                        addPlannedLinePoint(point);

                        if ((userDistance != null) && (filteredElevation.first <= userDistance.asM())) {
                            addUserLinePoint(point);
                        }
                    }
                }
            } else {
                // Has crumbs only
                final int max = routeImplem.getStdCrumbCount();
                // Each crumb gives a point from its getDistanceM(0) distance and its location's
                // elevation. Crumbs with an index up to and including userCrumbIdx are also drawn
                // as travelled on the user line.
                for (int i = 0; i < max; i++) {
                    final StdCrumb stdCrumb = routeImplem.getStdCrumb(i);

                    final GeoLocation geoLocation = stdCrumb.getGeoLocation();
                    final double distanceM = stdCrumb.getDistanceM(0);

                    final BPoint point = new BPoint((float) distanceM, (float) geoLocation.getElevM());
                    addPlannedLinePoint(point);

                    if ((userCrumbIdx != null) && (i <= userCrumbIdx)) {
                        addUserLinePoint(point);
                    }
                }
            }

            if (!BGraphViewUserPlannedZoomMode.isPlanIncluded(getZoomMode())) {
                setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_WINDOW);
            }
            L.v("initLines", getPlannedLineLength(), "route points added");

        } else {
            // Without a route, the user line is the whole session history and there is no planned
            // line.
            final PairNonNull<Array<BPoint>, BPoint> userPoints = getSessionUserPoints();
            final Array<BPoint> array = userPoints.first;

            final int count = array.size();
            for (int i = 0; i < count; i++) {
                final BPoint userPoint = array.get(i);
                if (userPoint != null) {
                    addUserLinePoint(userPoint);
                }
            }

            // A mode outside the user-only family becomes USER_WINDOW. A user-only mode also falls
            // back to USER_WINDOW when isUserAllAllowed fails, which happens when too little
            // distance has been covered to fill the span.
            if (!BGraphViewUserPlannedZoomMode.isUserOnly(getZoomMode())) {
                setZoomMode(BGraphViewUserPlannedZoomMode.USER_WINDOW);

            } else if (!isUserAllAllowed(getSpanX())) {
                setZoomMode(BGraphViewUserPlannedZoomMode.USER_WINDOW);
            }
        }

        // Marks the graph stale so the next refreshGraph fits the axes to the new lines.
        mGraphStale = true;
        return true;
    }

    /**
     * Pairs the distance and elevation histories index by index, up to the shorter history's
     * length, into (distance, elevation) points. Any index where either value is unknown is
     * skipped. The second element is the point at the final index, or (0, 0) when either history
     * is missing or that final sample is unknown, even if earlier points exist.
     */
    @NonNull
    private PairNonNull<Array<BPoint>, BPoint> getSessionUserPoints() {
        final StdSessionManager sessionManager = StdSessionManager.get();
        final StdValueHistory elevHistory = sessionManager.getValueHistory(BApplication.ELEVATION_HIST);
        final StdValueHistory distHistory = sessionManager.getValueHistory(BApplication.DISTANCE_HIST);

        final Array<BPoint> ret = new Array<>();
        BPoint lastUserPoint = new BPoint(0, 0);

        if ((elevHistory != null) && (distHistory != null)) {

            final int maxPoints = Math.min(elevHistory.size(), distHistory.size());

            for (int i = 0; i < maxPoints; i++) {
                final StdValue elevationValue = elevHistory.get(i);
                final StdValue distanceValue = distHistory.get(i);

                if (elevationValue.isKnown() && distanceValue.isKnown()) {
                    final Double distanceM = distanceValue.getValue();
                    final Double elevationM = elevationValue.getValue();

                    final BPoint userPoint = new BPoint(distanceM.floatValue(), elevationM.floatValue());
                    ret.add(userPoint);

                    if (i == (maxPoints - 1)) {
                        lastUserPoint = userPoint;
                    }
                }
            }
        }

        return new PairNonNull<>(ret, lastUserPoint);
    }

    /**
     * With a route, zooming in steps PLANNED_ALL → PLANNED_REMAINING → PLANNED_SOON →
     * PLANNED_WINDOW. Without one, it steps USER_ALL → USER_WINDOW. A mode from the wrong family
     * is logged and reset to that family's window. It returns true only when the mode changed,
     * after marking the graph stale and refreshing. A mode not listed in the matching switch
     * leaves everything unchanged.
     */
    @Override
    protected boolean onGraphZoomIn() {
        final int zoomMode = getZoomMode();
        final boolean hasSelectedRoute = BRouteManager.get().hasSelectedRoute();

        boolean didZoomIn = false;

        if (hasSelectedRoute) {
            //
            // ROUTE
            //
            switch (zoomMode) {
                case BGraphViewUserPlannedZoomMode.USER_WINDOW:
                case BGraphViewUserPlannedZoomMode.USER_ALL:
                    L.e("onGraphZoomIn", zoomMode, "unexpected");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_WINDOW);
                    didZoomIn = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_WINDOW:
                    L.v("onGraphZoomIn", zoomMode, "already at min");
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_SOON:
                    L.v("onGraphZoomIn", zoomMode, "goto PLANNED_WINDOW");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_WINDOW);
                    didZoomIn = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_REMAINING:
                    L.v("onGraphZoomIn", zoomMode, "goto PLANNED_SOON");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_SOON);
                    didZoomIn = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_ALL:
                    L.v("onGraphZoomIn", zoomMode, "goto PLANNED_REMAINING");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_REMAINING);
                    didZoomIn = true;
                    break;
            }

        } else {
            //
            // NO ROUTE
            //
            switch (zoomMode) {
                case BGraphViewUserPlannedZoomMode.USER_WINDOW:
                    L.v("onGraphZoomIn", zoomMode, "already at min");
                    break;

                case BGraphViewUserPlannedZoomMode.USER_ALL:
                    L.v("onGraphZoomIn", zoomMode, "goto USER_WINDOW");
                    setZoomMode(BGraphViewUserPlannedZoomMode.USER_WINDOW);
                    didZoomIn = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_WINDOW:
                case BGraphViewUserPlannedZoomMode.PLANNED_SOON:
                case BGraphViewUserPlannedZoomMode.PLANNED_REMAINING:
                case BGraphViewUserPlannedZoomMode.PLANNED_ALL:
                    L.e("onGraphZoomIn", zoomMode, "unexpected");
                    setZoomMode(BGraphViewUserPlannedZoomMode.USER_WINDOW);
                    didZoomIn = true;
                    break;
            }
        }

        if (didZoomIn) {
            mGraphStale = true;
            refreshView("onGraphZoomIn");
        }

        return didZoomIn;
    }

    /**
     * Mirrors onGraphZoomIn in the opposite direction. The exception is USER_WINDOW → USER_ALL,
     * which happens only when isUserAllAllowed holds and otherwise leaves the mode as it is.
     */
    @Override
    protected void onGraphZoomOut() {
        final int zoomMode = getZoomMode();
        final boolean hasSelectedRoute = BRouteManager.get().hasSelectedRoute();

        boolean didZoomOut = false;

        if (hasSelectedRoute) {
            //
            // ROUTE
            //
            switch (zoomMode) {
                case BGraphViewUserPlannedZoomMode.USER_WINDOW:
                case BGraphViewUserPlannedZoomMode.USER_ALL:
                    L.e("onGraphZoomOut", zoomMode, "unexpected");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_WINDOW);
                    didZoomOut = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_WINDOW:
                    L.v("onGraphZoomOut", zoomMode, "goto PLANNED_SOON");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_SOON);
                    didZoomOut = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_SOON:
                    L.v("onGraphZoomOut", zoomMode, "goto PLANNED_REMAINING");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_REMAINING);
                    didZoomOut = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_REMAINING:
                    L.v("onGraphZoomOut", zoomMode, "goto PLANNED_ALL");
                    setZoomMode(BGraphViewUserPlannedZoomMode.PLANNED_ALL);
                    didZoomOut = true;
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_ALL:
                    L.v("onGraphZoomOut", zoomMode, "already at max");
                    break;
            }

        } else {
            //
            // NO ROUTE
            //
            switch (zoomMode) {
                case BGraphViewUserPlannedZoomMode.USER_WINDOW:
                    if (isUserAllAllowed(getSpanX())) {
                        L.v("onGraphZoomOut", zoomMode, "goto USER_ALL");
                        setZoomMode(BGraphViewUserPlannedZoomMode.USER_ALL);
                        didZoomOut = true;
                    } else {
                        L.v("onGraphZoomOut", zoomMode, "USER_ALL not allowed");
                    }
                    break;

                case BGraphViewUserPlannedZoomMode.USER_ALL:
                    L.v("onGraphZoomOut", zoomMode, "already at max");
                    break;

                case BGraphViewUserPlannedZoomMode.PLANNED_WINDOW:
                case BGraphViewUserPlannedZoomMode.PLANNED_SOON:
                case BGraphViewUserPlannedZoomMode.PLANNED_REMAINING:
                case BGraphViewUserPlannedZoomMode.PLANNED_ALL:
                    L.e("onGraphZoomIn", zoomMode, "unexpected");
                    setZoomMode(BGraphViewUserPlannedZoomMode.USER_WINDOW);
                    didZoomOut = true;
                    break;
            }
        }

        if (didZoomOut) {
            mGraphStale = true;
            refreshView("onGraphZoomOut");
        }
    }

    /**
     * A new user point is computed only when the session is live or the user line has no last
     * point. On a route, x is the distance from the route start. In navigation state 0 with
     * PLANNED_WINDOW, the elevation is the session's current value, falling back to the navigation
     * user location. In other cases it is the navigation's last elevation, falling back to the
     * route location. Without a route, x is the session distance (0 if unknown), and no point is
     * made if elevation is unknown.
     */
    @Override
    protected void refreshGraph(@NonNull BGraphViewUserPlanned graphView) {
        BPoint lastUserPointN = getUserPointN();

        BPoint newUserPoint = null;

        final StdSessionManager sessionManager = StdSessionManager.get();
        if (sessionManager.isLive() || (lastUserPointN == null)) {
            final float spanKm = getSpanX();
            L.d("refreshGraph x span: ", spanKm);

            final BRouteManager routeManager = BRouteManager.get();
            final BNavigationInfo navigationInfo = routeManager.getNavigationInfo();

            if (navigationInfo != null) {
                // On a route

                final int navState = navigationInfo.getState();
                final int zoomMode = getZoomMode();

                if ((navState == 0) && (zoomMode == BGraphViewUserPlannedZoomMode.PLANNED_WINDOW)) {
                    final StdValue.Known userElevationValue = StdApp.getValue(CruxDefn.ELEVATION).asKnown(false);
                    final float userElevationM = (userElevationValue != null) ? userElevationValue.getValue().floatValue() : (float) navigationInfo.getUserLocation().getElevM();
                    final float userPlannedDistanceM = (float) navigationInfo.getDistanceFromStart().asMeters();
                    final BPoint userRoutePoint = new BPoint(userPlannedDistanceM, userElevationM);
                    newUserPoint = userRoutePoint;

                } else {
                    final float userPlannedDistanceM = (float) navigationInfo.getDistanceFromStart().asMeters();
                    final float userElevationM = (navigationInfo.getLastElevation() != null) ? navigationInfo.getLastElevation().floatValue() : (float) navigationInfo.getRouteLocation().getElevM();
                    final BPoint userRoutePoint = new BPoint(userPlannedDistanceM, userElevationM);
                    newUserPoint = userRoutePoint;
                }

            } else {
                // Not a route
                final StdValue.Known userElevationValue = StdApp.getValue(CruxDefn.ELEVATION).asKnown(false);
                if (userElevationValue != null) {
                    final float userElevation = userElevationValue.getValue().floatValue();

                    final StdValue.Known userDistanceValue = StdApp.getValue(CruxDefn.DISTANCE).asKnown(false);
                    if (userDistanceValue != null) {
                        final float userDistance = userDistanceValue.getValue().floatValue();
                        final BPoint userPoint = new BPoint(userDistance, userElevation);
                        newUserPoint = userPoint;
                    } else {
                        final BPoint userPoint = new BPoint(0, userElevation);
                        newUserPoint = userPoint;
                    }
                }

            }
        }

        // A redraw is forced only when the user has moved more than 10 m forward, or when there is
        // no earlier point. For example, a last point at 1000 m with a new one at 1008 m gives no
        // redraw, but 1011 m does. Moving backwards never triggers it.
        if ((newUserPoint != null) && ((lastUserPointN == null) || (newUserPoint.x - lastUserPointN.x) > 10)) {
            L.v("refreshGraph user moved past threshold, updateGraph");
            mGraphStale = true;
        }

        // The new point is appended and the marker moved only when stale. Smaller moves therefore
        // add nothing to the line unless something else marked the graph stale.
        if (mGraphStale) {
            L.v("refreshGraph updateGraph");

            if (newUserPoint != null) {
                addUserLinePoint(newUserPoint);
                graphView.setUserMarkerPoint(newUserPoint, 3f);
            }

            final int zoomMode = getZoomMode();

            graphView.adjustAxis(getZoomMode());

            L.v("refreshGraph", zoomMode, "X=" + graphView.getXAxis(), "Y=" + graphView.getYAxis());

            mGraphStale = false;
        }
    }

    /**
     * A new content view needs its axes fitted again, so the graph is marked stale.
     */
    @Override
    protected void setContentView(@Nullable View contentView, @NonNull String from) {
        super.setContentView(contentView, from);
        mGraphStale = true;
    }

    /**
     * Returns true once the last user point is past 0.875 of the span, for example beyond 1750 m
     * with the 2000 m metric span. It returns false when the user line has no points.
     */
    private boolean isUserAllAllowed(float spanX) {
        final BPoint point = getUserPointN();
        return ((point != null) && (point.x > (spanX * 0.875f)));
    }

    /**
     * Stores the page index in the arguments under "pageId".
     */
    @NonNull
    public static BClimbFragment create(int pageIdx) {
        BClimbFragment fragment = new BClimbFragment();
        Bundle args = new Bundle();
        args.putInt("pageId", pageIdx);
        fragment.setArguments(args);
        return fragment;
    }

}
