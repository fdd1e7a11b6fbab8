/*
 * A page showing one training plan: header, asynchronously set description and planned graph,
 * scrolled with the up/down buttons. The plan is identified by its file path in the arguments and
 * loaded in onCreate. mPlan stays null if the path or plan is missing, and each later entry point
 * checks for that. The footer offers back, select or end depending on whether this plan is
 * currently selected, plus a scale button showing the saved percentage. A StdPlanManager listener,
 * active between onStart and onStop, leaves for the next-workout page once a plan that was
 * selected at creation stops being selected.
 */
package com.ralrevio.bolt.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.plan.BPlanManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextViewML;
import com.ralrevio.bolt.ui.view.BPlanHeaderView;
import com.ralrevio.bolt.ui.view.graph.BGraphViewUserPlanned;
import com.ralrevio.bolt.ui.view.graph.BPlanGraphUtils;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdworkout.StdSessionManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class BPlanDetailsFragment extends BBaseFragment {
    @NonNull
    private final static Logger L = new Logger("BPlanDetailsFragment");

    private ScrollView mScrollView;
    private LinearLayout mLinearLayout;
    /**
     * Scroll offset tracked by this class in steps of 50 px, starting at 0. It is never read back
     * from the ScrollView.
     */
    private int mScroll;

    private CruxPlan mPlan;
    /**
     * Snapshot taken only in onCreate; later selection changes do not update it.
     */
    private boolean mPlanIsSelected;
    /**
     * Cancel flag returned by setTextAsync; setting it to true in onPause stops the pending
     * description text.
     */
    private AtomicBoolean mDescriptionSetTextCancelHandle;

    /**
     * Only the plan's file path and the suggested flag are stored. The plan itself is reloaded
     * through StdPlanManager.getPlan in onCreate.
     */
    @NonNull
    public static BPlanDetailsFragment create(@NonNull CruxPlan plan, boolean isSuggested) {
        BPlanDetailsFragment bPlanDetailsFragment = new BPlanDetailsFragment();

        Bundle args = new Bundle();
        args.putString("path", plan.getFile().getPath());
        args.putBoolean("isSuggested", isSuggested);
        bPlanDetailsFragment.setArguments(args);

        return bPlanDetailsFragment;
    }

    /**
     * Checks the live selection on every call, so the middle button is END while this plan is
     * selected and SELECT otherwise. Without a plan, only BACK is offered.
     */
    @Override
    public @NonNull BFooterView.FooterInfo getFooterInfo() {
        if (mPlan == null) {
            L.e("getFooterInfo no plan");
            return new BFooterView.FooterInfo(BFooterView.FooterAction.BACK, BFooterView.FooterAction.NONE,
                    BFooterView.FooterAction.NONE);
        }

        CruxPlan selectedPlan = StdPlanManager.get().getSelectedPlan();
        if (selectedPlan != null && mPlan.getCruxPlanId().equals(selectedPlan.getCruxPlanId())) {
            return new BFooterView.FooterInfo(BFooterView.FooterAction.BACK, BFooterView.FooterAction.END,
                    mScaleFooterAction);
        } else {
            return new BFooterView.FooterInfo(BFooterView.FooterAction.BACK, BFooterView.FooterAction.SELECT,
                    mScaleFooterAction);
        }
    }

    /**
     * Footer button that shows the plan's saved scale as text. For example, 80 is shown as "80%",
     * and pressing it opens the scale page.
     */
    @NonNull
    private BFooterView.IFooterAction mScaleFooterAction = new BFooterView.IFooterAction() {
        @Override
        public @NonNull
        BFooterView.FooterAction getFooterAction() {
            return BFooterView.FooterAction._100PERCENT;
        }

        @Override
        public @NonNull
        Object getFooterText() {
            if (mPlan == null) {
                L.e("getFooterText no plan");
                return "";
            }

            // Show a TextView with left aligned "N%"
            int scalePercent = BPlanManager.get().getScalePercent(mPlan.getCruxPlanId());
            // A negative stored value is logged and shown as "100%".
            if (scalePercent < 0) {
                L.e("getFooterText invalid scalePercent", scalePercent);
                return "100%";
            }

            return scalePercent + "%";
        }
    };

    @Override
    public @NonNull BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.PLAN_DETAILS, 0);
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    //
    // BBaseFragment
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing path or unknown plan leaves mPlan null. The view still inflates, but without
        // plan content.
        String path = getArgumentsNonNull().getString("path");
        if (path == null) {
            L.e("onCreate no path arg");
            return;
        }

        StdPlanManager manager = StdPlanManager.get();
        mPlan = manager.getPlan(new File(path));
        if (mPlan == null) {
            L.e("onCreate no plan", path);
            return;
        }

        // Decides whether the selection listener will react later: only plans selected at creation
        // trigger the leave-page behaviour.
        mPlanIsSelected = manager.isSelected(mPlan.getCruxPlanId());

        L.d("onCreate", mPlan, "selected=" + mPlanIsSelected);
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        long timeMs = TimePeriod.upTimeMs();

        final View container = View.inflate(getActivityNonNull(), R.layout.plan_details_fragment, null);

        mScrollView = (ScrollView) container.findViewById(R.id.bpdf_scroll);
        mLinearLayout = (LinearLayout) container.findViewById(R.id.bpdf_content);

        BPlanHeaderView header = (BPlanHeaderView) container.findViewById(R.id.bpdf_header);
        BTextViewML description = (BTextViewML) container.findViewById(R.id.bpdf_description);
        BGraphViewUserPlanned graph = (BGraphViewUserPlanned) container.findViewById(R.id.bpdf_graph);

        View titleBar = container.findViewById(R.id.bpdf_titlebar);
        // Set before the plan check so the suggested title bar follows the argument even when no
        // plan loaded.
        boolean isSuggested = getArgumentsNonNull().getBoolean("isSuggested");
        titleBar.setVisibility(isSuggested ? View.VISIBLE : View.GONE);

        if (mPlan == null) {
            L.e("onCreateContentView no plan");
            return container;
        }

        header.refreshView(mPlan, false);

        String planDescription = mPlan.getDescription();
        if (planDescription != null) {
            // The "LOADING…" string is shown until the text is set; there is no call when the plan
            // has no description.
            mDescriptionSetTextCancelHandle = description.setTextAsync(planDescription, getStringNonNull(R.string.LOADING_ellipsis));
        }

        BPlanGraphUtils.initGraph(getActivityNonNull(), graph, mPlan);

        L.v("onCreateContentView took", TimePeriod.upTimeElapsedMs(timeMs), "ms");

        return container;
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        // Without a plan, only BACK is handled; every other action returns false.
        if (mPlan == null && footerAction != BFooterView.FooterAction.BACK) {
            L.e("onFooterAction no plan");
            return false;
        }

        switch (footerAction) {
            case BACK:
                getParent().popFragment();
                return true;

            // During a live session the user is asked to confirm through a notification; otherwise
            // the plan is deselected at once.
            case END:
                if (StdSessionManager.get().isLive()) {
                    BNotifManager.get().notifyConfirmEndPlan();
                } else {
                    StdPlanManager.get().deselectPlan();
                }
                return true;

            case _100PERCENT:
                getParent().showPlanScaleFragment(mPlan.getCruxPlanId());
                return true;

            // Selects the plan at its saved scale percentage. The live page opens only from the
            // callback, and only if selection succeeded.
            case SELECT:
                L.d(">> StdPlanManager selectPlanAsync in onFooterAction");

                BPlanManager manager = BPlanManager.get();
                int scalePercent = manager.getScalePercent(mPlan.getCruxPlanId());

                manager.selectPlanAsync(mPlan, scalePercent, new CruxPlanManager.CruxPlanManagerSelectPlanCallback() {
                    @Override
                    public void onComplete(@NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult cruxPlanManagerSelectPlanResult) {
                        boolean success = cruxPlanManagerSelectPlanResult.success();
                        L.d(success, "<< StdPlanManager selectPlanAsync onComplete in onFooterAction", cruxPlanManagerSelectPlanResult);
                        if (success) {
                            getParent().showPlanLivePage();
                        }
                    }
                });
                return true;

        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshView("OnResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels description loading that is still running when the page pauses.
        if (mDescriptionSetTextCancelHandle != null) {
            mDescriptionSetTextCancelHandle.set(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mStdPlanManagerListener.start(getActivityNonNull());
    }

    @Override
    public void onStop() {
        super.onStop();
        mStdPlanManagerListener.stop();
    }

    /**
     * Reacts only when this plan was selected at creation and the manager no longer reports it as
     * selected.
     */
    @NonNull
    private final StdPlanManager.Listener mStdPlanManagerListener = new StdPlanManager.Listener() {
        @Override
        protected void onSelectedPlanChanged() {
            L.d("<< StdPlanManager onSelectedPlanChanged");

            if (mPlan == null) {
                L.e("onSelectedPlanChanged no plan");
                return;
            }

            if (mPlanIsSelected) {
                if (!StdPlanManager.get().isSelected(mPlan.getCruxPlanId())) {
                    L.d("onSelectedPlanChanged plan is no longer selected", mPlan);
                    getParent().showNextWorkoutPage();
                }
            }
        }
    };

    /**
     * Stops once mScroll reaches 0. For example, from 100 a press goes to 50, then to 0, then the
     * next press does nothing.
     */
    @Override
    public void onUpButtonPressed() {
        if (mScroll == 0) {
            L.v("onUpButtonPressed already at top");
            return;
        }

        mScroll -= 50;
        L.v("onUpButtonPressed", mScroll);
        mScrollView.scrollTo(0, mScroll);
    }

    /**
     * Refuses a step that would pass the content height minus 200. For a 400 px content the limit
     * is 200: from 150 a press scrolls to 200, and from 200 the next press stops, since 250 > 200.
     */
    @Override
    public void onDownButtonPressed() {
        if ((mScroll + 50) > (mLinearLayout.getHeight() - 200)) {
            L.i("onDownButtonPressed already at bottom");
            return;
        }

        mScroll += 50;
        L.v("onDownButtonPressed", mScroll);
        mScrollView.scrollTo(0, mScroll);
    }
}
