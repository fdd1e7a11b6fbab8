/*
 * Shows a graph page during a planned workout: the selected plan's points are drawn as a planned
 * line, the user's line from BPlanManager is laid over it, and limit lines depend on the plan's
 * primary action type. onCreate captures the selected plan into mPlan, which initGraph, initLines
 * and the footer handler all test before use. When the plan is missing, those methods log and
 * either return or move to the next workout page. Zoom in and out step between modes 3, 4 and 5.
 * The zoom steps, initLines, setContentView and refreshGraph set mAdjustAxisRequired, so the next
 * refreshGraph re-fits the axes once and then clears the flag.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.plan.BPlanManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BZoomItem3;
import com.ralrevio.bolt.ui.view.graph.BGraphViewUserPlanned;
import com.ralrevio.bolt.ui.view.graph.BGrid;
import com.ralrevio.bolt.ui.view.graph.BLimitLine;
import com.ralrevio.bolt.ui.view.graph.BLine;
import com.ralrevio.bolt.ui.view.graph.BPlanGraphUtils;
import com.ralrevio.bolt.ui.view.graph.BPoint;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdworkout.StdSessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Page displayed during planned workout
 */
public class BPlanLiveFragment extends BGraphFragment {

    @NonNull
    private static final Logger L = new Logger("BPlanLiveFragment");

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_GOTO = new BFooterView.FooterInfo(BFooterView.FooterAction.PLAN,
            BFooterView.FooterAction.PLAN_GOTO, BFooterView.FooterAction.PAGE);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_PAUSE = new BFooterView.FooterInfo(BFooterView.FooterAction.PLAN,
            BFooterView.FooterAction.PAUSE, BFooterView.FooterAction.PAGE);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_RESUME = new BFooterView.FooterInfo(BFooterView.FooterAction.PLAN,
            BFooterView.FooterAction.RESUME, BFooterView.FooterAction.PAGE);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_START = new BFooterView.FooterInfo(BFooterView.FooterAction.PLAN,
            BFooterView.FooterAction.START, BFooterView.FooterAction.PAGE);

    /**
     * Null when no plan was selected at onCreate; initGraph, initLines and onFooterAction check it
     * before use.
     */
    private CruxPlan mPlan;  // plan that is active
    /**
     * Starts true so the first refreshGraph fits the axes. Any change to data, zoom mode or
     * content page sets it again, and refreshGraph calls adjustAxis once before clearing it.
     */
    private boolean mAdjustAxisRequired = true;

    /**
     * Session and plan both live gives GOTO. A live session alone gives PAUSE while it is active
     * and RESUME otherwise. In every other case the middle action is START, whether or not the
     * plan is live.
     */
    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        StdSessionManager sessionManager = StdSessionManager.get();
        boolean sessionLive = sessionManager.isLive();
        boolean planLive = StdPlanManager.get().isLive();

        if (sessionLive && planLive) {
            return FOOTER_INFO_GOTO;
        } else if (sessionLive) {
            if (sessionManager.isLiveActive()) {
                return FOOTER_INFO_PAUSE;
            } else {
                return FOOTER_INFO_RESUME;
            }
        } else if (planLive) {
            return FOOTER_INFO_START;
        } else {
            return FOOTER_INFO_START;
        }
    }

    /**
     * Reads the current height of the cp_graph view in the content view, which onFooterAction
     * passes to the plan go-to page; it falls back to 100 when no content view is set.
     */
    public int getGraphHeightPx() {
        View view = getContentView();
        if (view == null) {
            L.e("getGraphHeightPx no view");
            return 100;
        }

        BGraphViewUserPlanned graphView = (BGraphViewUserPlanned) view.findViewById(R.id.cp_graph);
        return graphView.getHeight();
    }

    /**
     * Returns the combined height of the zp_item views shown in the current content view, chosen
     * by that view's id. Ids 0 and unknown ids use the superclass value.
     */
    @Override
    public int getNotifTopPx() {
        View view = getContentView();

        if (view == null) {
            L.e("getNotifTopPx no view, using default");
            return super.getNotifTopPx();
        }

        int id = view.getId();
        switch (id) {
            case 0:
                return super.getNotifTopPx();

            // These layouts have one top item, so its height alone is returned.
            case 1:
            case 2:
            case 3:
            case 101:
            case 102:
                BZoomItem3 item1 = (BZoomItem3) view.findViewById(R.id.zp_item1);
                return item1.getHeight();

            // These layouts stack two items, so their heights add up; for example, 60 and 40 give
            // 100.
            case 4:
            case 5:
            case 103:
            case 104:
            case 105:

                BZoomItem3 item1_ = (BZoomItem3) view.findViewById(R.id.zp_item1);
                BZoomItem3 item3_ = (BZoomItem3) view.findViewById(R.id.zp_item3);
                return item1_.getHeight() + item3_.getHeight();

            default:
                L.e("getNotifTopPx unexpected view id", id);
                return super.getNotifTopPx();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StdPlanManager stdPlanManager = StdPlanManager.get();

        // Self terminate if no selected plan

        mPlan = stdPlanManager.getSelectedPlan();
        // mPlan stays null on this path, which is why the graph, line and footer methods all test
        // it.
        if (mPlan == null) {
            L.e("onCreate no plan");
            getParent().showNextWorkoutPage();
        }
    }

    /**
     * Both plan actions report the action as handled even when mPlan is null; other actions go to
     * the superclass.
     */
    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case PLAN_GOTO:
                if (mPlan != null) {
                    // The graph's height is read at the moment of the press and passed along with
                    // the plan id.
                    int graphHeightPx = getGraphHeightPx();
                    getParent().showPlanGoToFragment(mPlan.getCruxPlanId(), graphHeightPx);
                }
                return true;

            case PLAN:
                if (mPlan != null) {
                    getParent().showPlanDetailsFragment(mPlan, false);
                    // Opening the plan details also calls invalidateLines and clears the drawn
                    // planned line.
                    invalidateLines();
                    clearPlannedLine();
                }
                return true;

            default:
                return super.onFooterAction(footerAction);
        }
    }

    /**
     * Sets the LED mode override back to 0, replacing the value 2 that onResume may have set.
     */
    @Override
    public void onPause() {
        super.onPause();
        BACfgManager.get().setLedModeOverride(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        BACfgManager acfgManager = BACfgManager.get();
        // The override is only applied when plan LEDs are enabled in the config.
        if (acfgManager.isPlansLedEnabled()) {
            acfgManager.setLedModeOverride(2);
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Inflates one banner layout for each key from 1 to 5, the same range getMaxZoomLevel returns.
     * initViews runs on all of them before the map is returned.
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    protected final Map<Integer, View> createBannerZoomViews(@NonNull LayoutInflater inflater) {
        Map<Integer, View> views = new HashMap<>();
        views.put(1, inflater.inflate(R.layout.plan_page_1_banner, null));
        views.put(2, inflater.inflate(R.layout.plan_page_2_banner, null));
        views.put(3, inflater.inflate(R.layout.plan_page_3_banner, null));
        views.put(4, inflater.inflate(R.layout.plan_page_4_banner, null));
        views.put(5, inflater.inflate(R.layout.plan_page_5_banner, null));
        initViews(views.values());
        return views;
    }

    /**
     * Builds the full-size counterparts of the banner layouts under the same keys 1 to 5, again
     * running initViews on all of them.
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    protected final Map<Integer, View> createZoomViews(@NonNull LayoutInflater inflater) {
        Map<Integer, View> views = new HashMap<>();

        views.put(1, inflater.inflate(R.layout.plan_page_1, null));

        views.put(2, inflater.inflate(R.layout.plan_page_2, null));

        views.put(3, inflater.inflate(R.layout.plan_page_3, null));

        views.put(4, inflater.inflate(R.layout.plan_page_4, null));

        views.put(5, inflater.inflate(R.layout.plan_page_5, null));

        initViews(views.values());
        return views;
    }

    @Nullable
    @Override
    protected CruxDisplayPage getCruxDisplayPage() {
        return super.getCruxDisplayPage();
    }

    /**
     * Derived Fragment can customize the grid settings.
     */
    @NonNull
    @Override
    protected BGrid getGrid() {
        // Hides the Y grid lines; initGraph builds the same grid and sets it on the view directly.
        BGrid grid = new BGrid();
        grid.setYLinesVisible(false);
        return grid;
    }

    /**
     * Derived BGraphFragment can limit the maximum zoom level.
     */
    @Override
    protected int getMaxZoomLevel() {
        // Caps zoom by how many definitions the page shows: 0 or 1 gives 1, 2 gives 2, 3 or 4
        // gives 3, 5 or 6 gives 4, and 7 or more gives 5. For example, 6 definitions allow zoom
        // level 4. A missing page config gives 1.
        CruxDisplayPage page = getCruxDisplayPage();
        if (page == null) {
            L.e("getMaxZoomLevel no page cfg");
            return 1;
        }

        int count = page.getDefnCountToDisplay(BApplication.BOLT_TYPE);

        switch (count) {
            case 0:
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
            case 4:
                return 3;

            case 5:
            case 6:
                return 4;

            case 7:
            case 8:
                return 5;

            default:
                return 5;
        }
    }

    /**
     * Derived BGraphFragment can customize the graph.
     */
    @Override
    protected void initGraph(@NonNull BGraphViewUserPlanned graphView) {
        // Without a plan, or when its primary action type is none, the graph is left with its
        // default settings.
        if (mPlan == null) {
            L.e("initGraph no plan");
            return;
        }

        CruxPlanActionType cruxActionType = mPlan.getPrimaryActionType();
        if (cruxActionType.isNone()) {
            L.w("initGraph no primaryActionType");
            return;
        }

        // The Y range starts at 0; BPlanGraphUtils derives its top from the action type and the
        // planned line's highest Y value.
        graphView.setMaxYSpan(0f,
                BPlanGraphUtils.getPlanGraphMaxY(getActivityNonNull(), cruxActionType, getPlannedLineMaxY()));

        BGrid grid = new BGrid();
        grid.setYLinesVisible(false);
        graphView.setGrid(grid);

        // Adds reference lines behind the data. Percent-FTP types get a line at 100, power types
        // one at the user's FTP, and heart-rate types one at the user's max HR. RPE types get five
        // lines at 2, 4, 6, 8 and 10; any other type gets none.
        switch (cruxActionType) {
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                graphView.addLayerToBottom(new BLimitLine(100));
                break;

            case PWR_LO:
            case PWR_HI:
                int ftp = StdCfgManager.get().getUserFtp();
                graphView.addLayerToBottom(new BLimitLine(ftp));
                break;

            case HR_LO:
            case HR_HI:
                int hrMax = StdCfgManager.get().getUserHrMax();
                graphView.addLayerToBottom(new BLimitLine(hrMax));
                break;

            case RPE_LO:
            case RPE_HI:
                graphView.addLayerToBottom(new BLimitLine(2));
                graphView.addLayerToBottom(new BLimitLine(4));
                graphView.addLayerToBottom(new BLimitLine(6));
                graphView.addLayerToBottom(new BLimitLine(8));
                graphView.addLayerToBottom(new BLimitLine(10));
                break;

            default:
                break;
        }

        // The X window is fixed at getSpanX, 480, and fixed Y is turned on after the Y span has
        // been set above.
        graphView.setXSpan(getSpanX());
        graphView.setFixedY(true);
    }

    /**
     * Populate the planned line.
     *
     * @return true == did init
     */
    @Override
    protected boolean initLines() {
        // Every path returns true, including the no-plan and no-action-type paths, which add no
        // points.
        if (mPlan == null) {
            L.e("initLines no plan");
            getParent().showNextWorkoutPage();
            return true;
        }

        CruxPlanActionType cruxActionType = mPlan.getPrimaryActionType();

        if (cruxActionType.isNone()) {
            L.e("initLines no primaryActionType");
            return true;
        }

        // The count is a double, and the int index is compared against it, so points 0 to count-1
        // are added in order; for example, a count of 3 adds points 0, 1 and 2.
        double graphPointCount = mPlan.getGraphPointCount();

        for (int i = 0; i < graphPointCount; i++) {
            addPlannedLinePoint(new BPoint(mPlan.getGraphPoint(i)));
        }

        // New planned points require the axes to be fitted again at the next refreshGraph.
        mAdjustAxisRequired = true;

        return true;
    }

    /**
     * Called when zoom in button pressed.
     *
     * @return true == did something
     */
    @Override
    protected boolean onGraphZoomIn() {
        // Without a user line from BPlanManager the page is in preview, and zooming in is refused
        // and returns false.
        BPlanManager planManager = BPlanManager.get();
        BLine userLine = planManager.getUserLine();
        boolean isPreviewMode = userLine == null;

        if (isPreviewMode) {
            L.v("onGraphZoomIn disabled in preview mode");
            return false;
        }

        boolean change = false;
        // The last planned point's x is compared with the 480 span. A plan ending at x=300 cannot
        // leave mode 5, while one ending at 600 can go from 5 to 4 and from 4 to 3.
        BPoint plannedPointN = getPlannedPointN();
        int zoomMode = getZoomMode();

        switch (zoomMode) {
            case 0:
            case 1:
            case 2:
                L.e("onGraphZoomIn", zoomMode, "unexpected");
                // Modes 0 to 2 are reset to 5, but change stays false, so there is no refresh or
                // axis refit here.
                setZoomMode(5);
                break;

            case 3: // PLANNED_SOON
                L.d("onGraphZoomIn", zoomMode, "limit reached");
                break;

            case 4: // PLANNED_REMAINING
                if (plannedPointN != null) {
                    if (plannedPointN.x >= getSpanX()) {
                        L.d("onGraphZoomIn", zoomMode, "enough planned data, goto PLANNED_SOON");
                        setZoomMode(3);
                        change = true;
                    } else {
                        L.w("onGraphZoomIn", zoomMode, "not enough planned data, goto PLANNED_ALL");
                        setZoomMode(5);
                        change = true;
                    }
                } else {
                    L.w("onGraphZoomIn", zoomMode, "no planned data");
                }
                break;

            case 5: // PLANNED_ALL
                if (plannedPointN != null) {
                    if (plannedPointN.x >= getSpanX()) {
                        L.d("onGraphZoomIn", zoomMode, "enough planned data, goto PLANNED_REMAINING");
                        setZoomMode(4);
                        change = true;
                    } else {
                        L.w("onGraphZoomIn", zoomMode, "not enough planned data");
                    }
                } else {
                    L.w("onGraphZoomIn", zoomMode, "no planned data");
                }
                break;
        }

        // Only a real mode change marks the axes for refitting and refreshes the view.
        if (change) {
            mAdjustAxisRequired = true;
            refreshView("onGraphZoomIn");
        }

        return change;
    }

    @Override
    protected void onGraphZoomOut() {
        // Mirrors onGraphZoomIn in reverse. Mode 3 goes to 4 if the last planned x reaches the 480
        // span and to 5 otherwise, 4 goes to 5, and 5 stays. Preview mode does nothing.
        BPlanManager planManager = BPlanManager.get();
        BLine userLine = planManager.getUserLine();
        boolean isPreviewMode = userLine == null;

        if (isPreviewMode) {
            L.v("onGraphZoomOut disabled in preview mode");
            return;
        }

        boolean change = false;
        int zoomMode = getZoomMode();

        switch (zoomMode) {
            case 0:
            case 1:
            case 2:
                // As in zoom in, modes 0 to 2 are reset to 5 without a refresh.
                L.e("onGraphZoomIn", zoomMode, "unexpected");
                setZoomMode(5);
                break;

            case 3: // PLANNED_SOON
                BPoint plannedPointN = getPlannedPointN();
                if (plannedPointN != null) {
                    if (plannedPointN.x >= getSpanX()) {
                        L.d("onGraphZoomOut", zoomMode, "enough data, goto PLANNED_REMAINING");
                        setZoomMode(4);
                        change = true;
                    } else {
                        L.w("onGraphZoomOut", zoomMode, "not enough data, goto PLANNED_ALL");
                        setZoomMode(5);
                        change = true;
                    }
                } else {
                    L.w("onGraphZoomOut", zoomMode, "no planned data");
                }
                break;

            case 4: // PLANNED_REMAINING
                L.d("onGraphZoomOut", zoomMode, "goto PLANNED_ALL");
                setZoomMode(5);
                change = true;
                break;

            case 5: // PLANNED_ALL
                L.d("onGraphZoomOut", zoomMode, "already at max");
                break;
        }

        if (change) {
            mAdjustAxisRequired = true;
            refreshView("onGraphZoomOut");
        }
    }

    /**
     * Refresh the graph data.
     */
    @Override
    protected void refreshGraph(@NonNull BGraphViewUserPlanned graphView) {

        // Nothing is drawn or fitted until the view holds planned data.
        if (graphView.getPlannedPointN() == null) {
            L.w("refreshGraph no planned data");
            return;
        }

        BPlanManager planManager = BPlanManager.get();
        BLine line = planManager.getUserLine();
        // Preview remains true when there is no user line, or when the user line has no points
        // yet.
        boolean isPreviewMode = true;

        if (line != null) {
            isPreviewMode = false;
            graphView.setUserLine(line);

            BPoint lastPoint = line.last();
            if (lastPoint != null) {
                // The marker sits on the newest user point.
                graphView.setUserMarkerPoint(lastPoint, 3f);
            } else {
                isPreviewMode = true;
            }

            // Set on every refresh that has a user line, so adjustAxis runs each time, not only
            // after zoom or page changes.
            mAdjustAxisRequired = true;

        } else {
            L.w("refreshGraph no user line");
        }

        if (mAdjustAxisRequired) {
            // Preview always fits mode 5, whatever zoom mode is stored.
            if (isPreviewMode) {
                graphView.adjustAxis(5);
            } else {
                graphView.adjustAxis(getZoomMode());
            }
            mAdjustAxisRequired = false;
        }
    }

    /**
     * Set the content page.
     */
    @Override
    protected void setContentView(@Nullable View contentView, @NonNull String reason) {
        // A new content page needs the axes fitted again.
        super.setContentView(contentView, reason);
        mAdjustAxisRequired = true;
    }

    /**
     * Mode 5 is also the mode refreshGraph uses for preview.
     */
    @Override
    protected int getDefaultZoomMode() {
        return 5;
    }

    @NonNull
    @Override
    protected String getPrefsName() {
        return "BPlanLiveFragment";
    }

    /**
     * The zoom handlers compare this width with the last planned point's x to decide whether modes
     * 3 and 4 are allowed.
     */
    @Override
    protected float getSpanX() {
        return 480f;
    }

    @Override
    protected float getSpanY() {
        return 0f;
    }

    @NonNull
    public static BPlanLiveFragment create(int pageId) {
        BPlanLiveFragment fragment = new BPlanLiveFragment();

        Bundle args = new Bundle();
        args.putInt("pageId", pageId);

        fragment.setArguments(args);

        return fragment;
    }
}
