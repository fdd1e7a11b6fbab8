/*
 * Shows the selected live segment as an elevation graph, draws the user's progress along it, and
 * fills up to five configurable data items beside it. Most updates go through refreshView. It
 * calls the base refresh, detects a zoom-level change, and refreshes the effort-type overlay. It
 * then sets each item from the SEGMENT page config, reloads both graph lines when the selected
 * live info changes, and extends the user line up to the current distance. All zoom views share
 * the two BLine objects. While the fragment is resumed it holds an LED override, which onPause
 * clears.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BZoomItem3;
import com.ralrevio.bolt.ui.view.BSegmentVsSwitchView;
import com.ralrevio.bolt.ui.view.graph.BAxis;
import com.ralrevio.bolt.ui.view.graph.BGraphViewUserPlanned;
import com.ralrevio.bolt.ui.view.graph.BGrid;
import com.ralrevio.bolt.ui.view.graph.BLine;
import com.ralrevio.bolt.ui.view.graph.BPoint;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.segments.StdSegment;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentLiveInfo;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BSegmentLiveFragment extends BZoomFragment {

    /**
     * Both spans are in meters and give the minimum vertical range of the elevation axis. getSpanY
     * picks one from the elevation unit preference, and adjustAxis pads with half of it when the
     * terrain is flatter.
     */
    private static final float SPAN_Y_METRIC =     200f; // 200m
    private static final float SPAN_Y_US     =  182.88f; // 200yds

    @SuppressWarnings("hiding")
    @NonNull
    private static final Logger L = new Logger("BSegmentLiveFragment");

    /**
     * The live info the graph lines were last loaded from. refreshView compares it with the
     * manager's selected info to decide whether to rebuild the lines.
     */
    @Nullable
    private StdSegmentLiveInfo mSegmentLiveInfo = null;

    /**
     * Points the user has reached so far. It is always a prefix of mSegmentLine and shares the
     * same BPoint instances.
     */
    @NonNull
    private final BLine mUserLine = new BLine();

    /**
     * The full elevation profile of the segment, one point per crumb.
     */
    @NonNull
    private final BLine mSegmentLine = new BLine();
    
    /**
     * The deadline is only checked when refreshVsView runs, so the overlay disappears on the first
     * refresh after it passes, not exactly at the deadline.
     */
    private long vsViewShowUntilMs = 0; // Max time the vsView should be shown OR 0 to hide the vsView now
    
    /**
     * Passed to every item's setDefn. It reports notification visibility from the home activity
     * and returns false when there is no activity.
     */
    private final BZoomItem3.Parent mItemParent = new BZoomItem3.Parent() {
        @Override
        public boolean isNotifVisible() {
            BHomeActivity homeActivity = getHomeActivity();
            return homeActivity == null ? false : homeActivity.isNotifVisible();
        }
    };
    
    /**
     * Only the three segment settings re-evaluate the LED override. Every other setting is
     * ignored.
     */
    @NonNull
    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, 
                @NonNull BoltCfg.BBoltCfg cfg, String intentTag) {
            switch (cfg) {
                case SEGMENTS_ENABLED:
                case SEGMENTS_LEDS:
                case SEGMENTS_MUTED:
                    L.i("<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg);
                    refreshLedMode();
                    break;
            }
        }
    };
    
    @Override
    public void onStart() {
        super.onStart();
        // Starting in onStart and stopping in onStop means config callbacks only arrive while the
        // fragment is started.
        mBCfgManagerListener.start(getActivityNonNull());
    }

    @Override
    public void onStop() {
        super.onStop();
        mBCfgManagerListener.stop();
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();
        // The override is reapplied here because onPause clears it.
        refreshLedMode();
        refreshFooter("onResume");
    }
    
    @Override
    public void onPause() {
        L.i("onPause");
        super.onPause();
        BACfgManager acfgManager = BACfgManager.get();
        
        // Only the value 1 that refreshLedMode sets is cleared. Any other override value is left
        // as it is.
        if (acfgManager.getLedModeOverride() == 1) {
            L.i("onPause setLedModeOverride OFF");
            acfgManager.setLedModeOverride(0);
        }
    }

    /**
     * Only NEXT_SEGMENT_GOAL_TYPE is handled: it cycles the effort type and shows the overlay for
     * 3 s. It counts as handled even when no segment is selected, so refreshView still runs. Any
     * other action returns false.
     */
    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        L.d("onFooterAction", footerAction);
        boolean actionHandled = true;

        BSegmentManager segmentManager = BSegmentManager.get();
        
        switch (footerAction) {
        case NEXT_SEGMENT_GOAL_TYPE:
            StdSegmentLiveInfo currentLiveSegment = segmentManager.getSelectedSegmentLiveInfo();
            if (currentLiveSegment != null) {
                currentLiveSegment.selectNextEffortType();
                showVsView();
            } else {
                L.e("onFooterAction", footerAction, "currentLiveSegment null");
            }
            break;
        default:
            actionHandled =  false;
        }
        
        if (actionHandled) {
            refreshView("footer-action");
        }
        
        return actionHandled;
    }

    @Override
    @SuppressLint("InflateParams")
    @NonNull
    protected Map<Integer, View> createZoomViews(@NonNull LayoutInflater inflater) {

        // Keys 1 to 5 are the zoom levels that getMaxZoomLevel can return. Every layout must
        // contain a BGraphViewUserPlanned with id cp_graph, because initGraph casts it and uses it
        // without a null check.
        Map<Integer, View> viewIds = new HashMap<>();

        // Inflate the layout for each zoom page
        viewIds.put(1, inflater.inflate(R.layout.graph_page_1, null));
        viewIds.put(2, inflater.inflate(R.layout.graph_page_2, null));
        viewIds.put(3, inflater.inflate(R.layout.graph_page_3, null));
        viewIds.put(4, inflater.inflate(R.layout.graph_page_4, null));
        viewIds.put(5, inflater.inflate(R.layout.graph_page_5, null));

        initGraph(viewIds);

        return viewIds;
    }

    @Override
    @SuppressLint("InflateParams")
    @NonNull
    protected Map<Integer, View> createBannerZoomViews(@NonNull LayoutInflater inflater) {
        
        // These are the banner layouts, keyed by the same zoom levels 1 to 5 as createZoomViews.
        Map<Integer, View> viewIds = new HashMap<>();

        // Inflate the layout for each zoom page
        viewIds.put(1, inflater.inflate(R.layout.graph_page_1_banner, null));
        viewIds.put(2, inflater.inflate(R.layout.graph_page_2_banner, null));
        viewIds.put(3, inflater.inflate(R.layout.graph_page_3_banner, null));
        viewIds.put(4, inflater.inflate(R.layout.graph_page_4_banner, null));
        viewIds.put(5, inflater.inflate(R.layout.graph_page_5_banner, null));

        initGraph(viewIds);

        return viewIds;
    }

    /**
     * Every graph view receives the same two line objects, so one loadGraphData call updates all
     * zoom pages at once. Each view gets its own grid.
     */
    private void initGraph(@NonNull Map<Integer, View> viewIds) {
        mUserLine.setFillStrokeUser();
        mSegmentLine.setFillStrokePlanned(getActivityNonNull());

        for (View view : viewIds.values()) {
            BGraphViewUserPlanned graphView = (BGraphViewUserPlanned) view.findViewById(R.id.cp_graph);
            graphView.setBackgroundColor(Color.WHITE);
            graphView.setPlannedLine(mSegmentLine);
            graphView.setUserLine(mUserLine);
            graphView.setGrid(new BGrid());
        }
    }

    @Override
    protected int getMaxZoomLevel() {
        // Maps the number of displayed items to a zoom level; for example, 4 or 5 items give level
        // 4 and 0 items still give 1. It returns 0 only when there is no page.
        CruxDisplayPage page = getCruxDisplayPage();
        if (page == null) {
            return 0;
        }
        switch(page.getDefnCountToDisplay(BApplication.BOLT_TYPE)) {
        case 0:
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
        default:
            return 5;
        }
    }
    
    @NonNull
    public static BSegmentLiveFragment newInstance(int pageNum) {
        BSegmentLiveFragment fragment = new BSegmentLiveFragment();
        Bundle args = new Bundle();
        // The page number is stored in the argument bundle under the key "pageId".
        args.putInt("pageId", pageNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getNotifTopPx() {
        // Returns the global bottom edge, in px, of the item the notification should sit below.
        // Ids 1 to 3, 101 and 102 use item1; ids 4, 5 and 103 to 105 use item3. Id 0 and unknown
        // ids use the base value.
        View currentView = getContentView();

        if (currentView == null) {
            L.e("getNotifTopPx no view, using default");
            return super.getNotifTopPx();
        }
        
        int zoomLevel = currentView.getId();

        switch (zoomLevel) {
        case 0:
            return super.getNotifTopPx();

        case 1:
        case 2:
        case 3:
        case 101:
        case 102:
            View item1View = currentView.findViewById(R.id.zp_item1);
            Rect r = new Rect();
            item1View.getGlobalVisibleRect(r);
            return r.bottom; // px

        case 4:
        case 5:
            BZoomItem3 item3View = (BZoomItem3) currentView.findViewById(R.id.zp_item3);
            Rect r2 = new Rect();
            item3View.getGlobalVisibleRect(r2);
            return r2.bottom; // px

        case 103:
        case 104:
        case 105:
            BZoomItem3 item3View2 = (BZoomItem3) currentView.findViewById(R.id.zp_item3);
            Rect r3 = new Rect();
            item3View2.getGlobalVisibleRect(r3);
            return r3.bottom; // px
        default:
            L.e("getNotifTopPx unexpected view id", zoomLevel);
            return super.getNotifTopPx();
        }
    }

    /**
     * Rebuilds both lines from the segment's crumbs, with x from getDistanceM(0) and y from the
     * elevation. Crumbs up to and including the manager's next crumb index also go into the user
     * line; -1 adds none. For example, 5 crumbs with index 2 give 5 segment points and 3 user
     * points. It always returns true.
     */
    private boolean loadGraphData(@NonNull StdSegmentLiveInfo segmentLiveInfo) {
        L.i("loadGraphData");
        mUserLine.clear();
        mSegmentLine.clear();

        StdSegment segment = segmentLiveInfo.getSegment();
        
        int currentIndex; 

        // The index comes from the manager's selected info, not from the parameter.
        StdSegmentLiveInfo currentSegment = BSegmentManager.get().getSelectedSegmentLiveInfo();
        if (currentSegment != null) {
            currentIndex = currentSegment.getNextCrumbIndex();
        } else {
            currentIndex = -1;
        }

        int crumbCount = segment.getStdCrumbCount();

        for (int i = 0; i < crumbCount; i++) {
            StdCrumb stdCrumb = segment.getStdCrumb(i);

            GeoLocation geoLocation = stdCrumb.getGeoLocation();

            double distanceM = stdCrumb.getDistanceM(0);
            BPoint bPoint = new BPoint((float) distanceM, (float) geoLocation.getElevM());

            mSegmentLine.add(bPoint);
            
            if (i <= currentIndex) {
                mUserLine.add(bPoint);
            }
        }

        L.i("loadGraphData mSegmentLine " + mSegmentLine.size() + " points added");
        L.i("loadGraphData mUserLine " + mUserLine.size() + " points added");
        return true;
    }
    
    @Override
    public void refreshView(@Nullable String reason) {
        // Captured before the base refresh so a zoom-level change can be detected afterwards.
        View oldView = getContentView();
        
        super.refreshView(reason);

        View currentView = getContentView();

        boolean newContentView;

        // A missing view on either side is treated as a new view, so the graph gets redrawn.
        if ((oldView == null) || (currentView == null)) {
            L.i("refreshView oldView null");
            newContentView = true;
        } else {
            int oldId = oldView.getId();
            int currentId = currentView.getId();

            if (oldId == currentId) {
                newContentView = false;
            } else { // Zoom has changed to a different zoom level
                L.i("refreshView zoom level changed", oldId, currentId, "set new view");
                hideVsView();
                newContentView = true;
            }
        }

        ViewGroup contentContainer = getContentContainer();
        CruxDisplayPage pageCfg = BADisplayCfgManager.get().getCruxDisplayCfg().getPage(CruxDisplayPageType.SEGMENT);

        if (pageCfg == null) {
            L.e("refreshView no segment page found");
            return;
        }
        
        // This runs before the null-segment return, so an expired overlay is still hidden while no
        // segment is selected.
        refreshVsView();

        StdSegmentLiveInfo segmentLiveInfo = BSegmentManager.get().getSelectedSegmentLiveInfo();
        
        if (segmentLiveInfo == null) {
            // OK could be the case when not on a segment ie triggered by GPS update
            // OR could be something has gone wrong
            return;
        }

        StdSegment segment = segmentLiveInfo.getSegment();

        boolean graphDataChanged;
        // Objects.equal tolerates null, so the first non-null info always counts as a change.
        if (!Objects.equal(mSegmentLiveInfo, segmentLiveInfo)) {
            graphDataChanged = true;
            L.i("refreshView segment info changed");
            mSegmentLiveInfo = segmentLiveInfo;
        } else {
            graphDataChanged = false;
        }

        BZoomItem3[] items = new BZoomItem3[5];
        items[0] = (BZoomItem3) contentContainer.findViewById(R.id.zp_item1);
        items[1] = (BZoomItem3) contentContainer.findViewById(R.id.zp_item2);
        items[2] = (BZoomItem3) contentContainer.findViewById(R.id.zp_item3);
        items[3] = (BZoomItem3) contentContainer.findViewById(R.id.zp_item4);
        items[4] = (BZoomItem3) contentContainer.findViewById(R.id.zp_item5);

        // The loop stops at the first missing item or null definition. A layout with only zp_item1
        // and zp_item2 therefore stops at i=2, and later items are left unset.
        for (int i = 0; i < items.length; i++) {
            BZoomItem3 item = items[i];
            CruxDefnType defnType = pageCfg.getDefn(i);

            if ((item == null) || (defnType == null)) {
                break;
            }

            switch (defnType) {
                case SEGMENT_DURATION_ACTIVE:
                    item.setDefn(mItemParent, defnType, segment.getName());
                    break;
                    
                case SEGMENT_AHEAD_BEHIND_TIME:
                    // The item title follows whether the user is currently ahead of or behind the
                    // goal.
                    int titleRes = segmentLiveInfo.isAheadOfSegmentGoal() ? R.string.bdefn_segment_ahead : R.string.bdefn_segment_behind;
                    String title = getString(titleRes);
                    if (title != null) {
                        item.setDefn(mItemParent, defnType, title);
                    } else {
                        item.setDefn(mItemParent, defnType);
                    }
                    break;
                
                case SEGMENT_DURATION_TARGET:
                    if (getActivity() != null) {
                        StdSegmentEffortType selectedEffortType = segmentLiveInfo.getSelectedEffortType();
                        String segmentGoalTitle = (selectedEffortType != null) ? 
                                selectedEffortType.getString(getActivity()) : "";
                        item.setDefn(mItemParent, defnType, segmentGoalTitle);
                    } else {
                        item.setDefn(mItemParent, defnType);
                    }
                    break;
                
                case SEGMENT_DISTANCE_REMAINING:
                    // The unit label is chosen from the size of the remaining distance, as worked
                    // in getToGoTitle.
                    double togoM = segmentLiveInfo.getActualDistanceRemaining().asMeters();
                    String togoTitle = getToGoTitle(togoM);
                    item.setDefn(mItemParent, defnType, togoTitle);
                    break;
                    
                default:
                    item.setDefn(mItemParent, defnType);
                    break;
            }
        }

        BGraphViewUserPlanned graphView = (BGraphViewUserPlanned) contentContainer.findViewById(R.id.cp_graph);

        if (graphView == null) {
            Logger.assert_("refreshView unexpected null graph");
            return;
        }

        // Redrawing is forced for a new view or new data. Otherwise it happens only after enough
        // progress, checked below.
        boolean updateGraph;

        if (newContentView) {
            updateGraph = true;
        } else {
            updateGraph = false;
        }

        if (graphDataChanged) {
            // A different segment hides the overlay and replaces both lines before progress is
            // extended.
            hideVsView();
            if (loadGraphData(segmentLiveInfo)) {
                updateGraph = true;
            } else {
                L.i("refreshView data not ready");
                return;
            }
        }

        BPoint userEndPoint = mUserLine.last();
        // Progress is extended while the session is live, or once to seed an empty user line.
        boolean updateCurrentPoint = StdSessionManager.get().isLive() || (userEndPoint == null);

        BPoint currentPoint = null;

        if (updateCurrentPoint) {
            double distanceM = segmentLiveInfo.getActualDistance().asMeters();
            int ui = mUserLine.size(); // ui = user index
            int si = mSegmentLine.size(); // si = segment index

            // Appends segment points past the user line's end while their x does not exceed the
            // actual distance. With segment x of 0, 5, 12, 20 and 30, a user line of 2 points and
            // a distance of 22, it appends 12 and 20, stops at 30, and the current point becomes
            // 20.
            while (ui < si) {
                BPoint segmentPoint = mSegmentLine.getNonNull(ui);
                if (segmentPoint.x <= distanceM) {
                    mUserLine.add(segmentPoint);
                    currentPoint = segmentPoint;
                    L.v("refreshView current.x " + segmentPoint.x);
                } else {
                    break;
                }
                ui++;
            }

        }

        if (currentPoint != null) {
            // Redraws only if the marker advanced more than 10 m past the previous user end, or
            // the user line was empty. From 20 to 28 the line grows but the view is not redrawn
            // for that reason.
            if ((userEndPoint == null) || ((currentPoint.x - userEndPoint.x) > 10 /* 10m */)) {
                L.v("refreshView user moved past threshold, updateGraph");
                updateGraph = true;
            }
        }

        if (updateGraph) {
            L.v("refreshView refreshGraphView");

            // The marker moves only when this call appended a point.
            if (currentPoint != null) {
                graphView.setUserMarkerPoint(currentPoint, 3f);
            }

            adjustAxis(graphView);
            graphView.invalidate();
        }
    }

    @NonNull
    private String getToGoTitle(double togoM) {
        if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
            if ((togoM >= 1000) || (togoM <= -1000)) {
                return StdApp.getContext().getString(R.string.bdefn_togo_km);
            } else {
                return StdApp.getContext().getString(R.string.bdefn_togo_m);
            }
        } else {
            double togoFt = Distance.m_to_ft(togoM);
            if ((togoFt >= 1000) || (togoFt <= -1000)) {
                return StdApp.getContext().getString(R.string.bdefn_togo_mi);
            } else {
                return StdApp.getContext().getString(R.string.bdefn_togo_ft);
            }
        }
    }

    /**
     * Updates the LED mode.
     */
    private void refreshLedMode() {
        // Override 1 is set while segment LEDs are enabled. When they are disabled, the override
        // is cleared only if it is currently 1.
        BACfgManager acfgManager = BACfgManager.get();
        if (acfgManager.isSegmentsLedsEnabled()) {
            L.v("refreshLedMode setLedModeOverride SEGMENTS_AHEAD_BEHIND");
            acfgManager.setLedModeOverride(1);
        } else if (acfgManager.getLedModeOverride() == 1) {
            L.v("refreshLedMode setLedModeOverride OFF");
            acfgManager.setLedModeOverride(0);
        }
    }

    /**
     * This will show the vsView for the current goal type.
     * NB changing the goal type does not hide the vsView.
     */
    private void showVsView() {
        L.i("showVsView");
        // The deadline is 3000 ms after now.
        vsViewShowUntilMs = TimeInstant.nowMs() + 3000L;
        refreshVsView();
    }
    
    private void hideVsView() {
        // A deadline of 0 makes refreshVsView set the overlay to GONE straight away.
        L.i("hideVsView");
        vsViewShowUntilMs = 0L;
        refreshVsView();
    }
    
    private void refreshVsView() {
        L.i("hideVsView");
        // The overlay is visible only while an effort type is selected and the deadline is still
        // ahead. Otherwise it is set to GONE and the deadline is reset to 0, so later refreshes
        // keep it hidden.
        BSegmentVsSwitchView vsView = (BSegmentVsSwitchView) getContentContainer().findViewById(R.id.cp_segment_vs);

        if (vsView != null) {
            BSegmentManager segmentManager = BSegmentManager.get();
            StdSegmentLiveInfo segmentLiveInfo = segmentManager.getSelectedSegmentLiveInfo();
            
            StdSegmentEffortType currentEffort = null;

            if (segmentLiveInfo != null) {
                currentEffort = segmentLiveInfo.getSelectedEffortType();
            }

            if (currentEffort != null && (vsViewShowUntilMs != 0L) 
                    && ((vsViewShowUntilMs <= 0) || (TimeInstant.nowMs() < vsViewShowUntilMs))) {
                if (vsViewShowUntilMs > 0) {
                    L.i("hideVsView set VISIBLE");
                    vsView.setVisibility(View.VISIBLE);
                    vsView.bringToFront();
                    StdSegment segment = segmentLiveInfo.getSegment();
                    List<StdSegmentEffortType> efforts = segment.getAvailableEffortTypes();
                    // The view gets the effort's position and the total count; for example, the
                    // second of three effort types gives index 1 and size 3.
                    int index = efforts.indexOf(currentEffort);
                    vsView.updateData(currentEffort, index, efforts.size());
                }
            } else {
                L.i("hideVsView set GONE");
                vsView.setVisibility(View.GONE);
                vsViewShowUntilMs = 0L;
            }
        } 
    }
    
    private static float getSpanY() {
        // Both constants are in meters, so the result can be compared directly with elevations
        // taken from getElevM.
        return BCfgManager.get().isUserMetric_Elevation() ? SPAN_Y_METRIC:SPAN_Y_US;
    }

    /**
     * The x axis runs from 0 to the segment's end. The y axis pads the elevation range: with min
     * 100 and max 150 the span of 50 is under 200, so the padding is 100 and the axis is -0 to
     * 250. With min 100 and max 500 the padding is 5% (20), giving 80 to 520.
     */
    private void adjustAxis(@Nullable BGraphViewUserPlanned graphView) {
        if (graphView == null) return;

        BPoint lastUserPoint = mUserLine.last();
        BPoint firstSegmentPoint = mSegmentLine.first();

        // An empty user line alone does not stop scaling. The segment's last point is required
        // separately below.
        if ((lastUserPoint == null) && (firstSegmentPoint == null)) {
            L.e("adjustAxisRouteFit insufficient user/route data");
            return;
        }

        BAxis xAxis = graphView.getXAxis();
        BAxis yAxis = graphView.getYAxis();
        
        BPoint lastSegmentPoint = mSegmentLine.last();

        if (lastSegmentPoint == null) {
            L.e("adjustAxisRouteFit insufficient route data");
            return;
        }

        {
            float minX = 0f;
            float maxX = lastSegmentPoint.x;
            xAxis.setMin(minX);
            xAxis.setMax(maxX);
        }

        {
            float minY = mSegmentLine.getMinY();
            float maxY = mSegmentLine.getMaxY();
            float spanY = maxY - minY;
            float fudgeY = spanY < getSpanY() ? (getSpanY() / 2) : (0.05f * spanY);
            float yMin = minY - fudgeY;
            float yMax = maxY + fudgeY;
            yAxis.setMin(yMin);
            yAxis.setMax(yMax);
        }

        L.d("adjustAxis: X" + graphView.getXAxis() + " Y" + graphView.getYAxis());
    }

    @Override
    @NonNull
    public final BFooterView.FooterInfo getFooterInfo() {
        // Without a live workout or a selected segment, the footer offers START.
        StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();
        BSegmentManager segmentManager = BSegmentManager.get();
        StdSegmentLiveInfo currentLiveSegment = segmentManager.getSelectedSegmentLiveInfo();

        if ((liveWorkout == null) || (currentLiveSegment == null)) {
            return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.START,
                    BFooterView.FooterAction.PAGE);
        }

        // Middle
        int size = currentLiveSegment.getAvailableEffortTypes().size();
        // Cycling the goal is offered only when the segment has more than one effort type.
        BFooterView.FooterAction segmentGoal = size > 1 ? BFooterView.FooterAction.NEXT_SEGMENT_GOAL_TYPE
                : BFooterView.FooterAction.NONE;
        return new BFooterView.FooterInfo(BFooterView.FooterAction.SEGMENT, segmentGoal,
                BFooterView.FooterAction.PAGE);
    }

    @Override
    @NonNull
    protected Logger L() {
        // Gives the base class this fragment's logger.
        return L;
    }

}
