/*
 * Builds a menu whose items Adapter.recreateItems rebuilds from the current sort mode and
 * StdPlanManager's plans, with the sync and sort rows always first. Each row brings its own footer
 * and handles its own footer actions: SYNC starts a sync of all providers, SORT moves to the next
 * sort mode and rebuilds the list, SELECT opens a plan's details. The plan manager listener runs
 * between onStart and onStop, and while running it rebuilds the list when plans load or a sync
 * completes.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.plans.BPlanSortMode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.support.net.StdSyncProvider;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdworkout.StdFormatter;

/**
 * The list of planned workouts: a sync row, a sort row, then StdPlanManager's plans under the
 * section headers of the sort mode. SELECT on a plan opens its details.
 */
public class BPlanListFragment extends BMenuFragment {

    @NonNull
    private static final Logger L = new Logger("BPlanListFragment");

    /**
     * Footers of the sync row and the sort row: only the middle or the right action is offered.
     */
    @NonNull
    private static final FooterInfo FI_SYNC = new FooterInfo(FooterAction.NONE, FooterAction.SYNC, FooterAction.NONE);

    @NonNull
    private static final FooterInfo FI_SORT = new FooterInfo(FooterAction.NONE, FooterAction.NONE, FooterAction.SORT);

    /**
     * Read from the "sortMode" argument in onCreate.
     */
    @NonNull
    private BPlanSortMode mSortMode = BPlanSortMode.SCHEDULE;

    @NonNull
    private final BMenuItemSync mSyncItem = new BMenuItemSync() {

        @Override
        protected long getLastSyncTimeMs() {
            // Both values come from the plan manager's sync manager, so this row reports plan
            // syncs only.
            return StdPlanManager.get().getSyncManager().getLastSyncTimeMs();
        }

        @Nullable
        @Override
        protected Object getSyncingProviderName() {
            StdSyncProvider provider = StdPlanManager.get().getSyncManager().getSyncingProvider();
            // null when no plan provider is syncing.
            return provider != null ? provider.getNameId() : null;
        }

        @NonNull
        @Override
        protected BWifiWakeLock getWakeLock() {
            return BWifiWakeLock.PLANS;
        }

        @NonNull
        @Override
        protected FooterInfo getFooterInfo() {
            return FI_SYNC;
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case SYNC:
                    // Local providers at once, network providers once Wi-Fi connects.
                    StdPlanManager.get().syncAllProvidersAsync(null, null);
                    return true;
            }
            // Other actions return false and are left to the caller.
            return false;
        }
    };

    @NonNull
    private final BMenuItemLR mSortModeItem = new BMenuItemLR(R.string.SORT, "") {

        @NonNull
        @Override
        protected FooterInfo getFooterInfo() {
            return FI_SORT;
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case SORT:
                    // Cycles through the modes in getNext order; refreshItems(true, ...) then
                    // rebuilds all items, so the plans come back grouped and ordered by the new
                    // mode.
                    mSortMode = mSortMode.getNext();
                    refreshItems(true, "sort " + mSortMode);
                    return true;
            }
            return false;
        }

        @Override
        protected Object getRight() {
            // The current mode's name shows on the row's right, so it changes with each SORT once
            // the list is rebuilt.
            return mSortMode.getNameId();
        }
    };

    @NonNull
    private final StdPlanManager.Listener mStdPlanManagerListener = new StdPlanManager.Listener() {

        @Override
        protected void onPlansListLoaded() {
            L.d("<< StdPlanManager onPlansListLoaded");
            // Rebuilds so plans loaded after the page opened appear.
            refreshItems(true, "onPlansListLoaded");
        }

        @Override
        protected void onPlansSyncComplete() {
            L.d("<< StdPlanManager onPlansSyncComplete");
            // Rebuilds so plans added or changed by the sync appear.
            refreshItems(true, "onPlansSyncComplete");
        }
    };

    private class PlanItem extends BMenuItemLR {

        @NonNull
        private final CruxPlan mPlan;

        PlanItem(@NonNull CruxPlan plan) {
            // The plan name on the left, its duration formatted from ms on the right.
            super(plan.getNameNonNull(), StdFormatter.get().fmtDuration(plan.getDurationMs(true)));
            mPlan = plan;
        }

        @NonNull
        @Override
        protected FooterInfo getFooterInfo() {
            return FI_SELECT;
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case SELECT:
                    // Opens the details of the plan this row was built with, as held since the
                    // last rebuild.
                    getParent().showPlanDetailsFragment(mPlan, false);
                    return true;
            }
            return false;
        }

        /**
         * Plans are equal by id, so the selection survives the list being rebuilt.
         */
        @Override
        public boolean equals(Object o) {
            // Two items are equal when their plans' ids are equal, whatever the rest of the plan
            // data; any other object, null included, is unequal.
            return o instanceof PlanItem && ((PlanItem) o).mPlan.getCruxPlanId().equals(mPlan.getCruxPlanId());
        }

        @Override
        public int hashCode() {
            // From the same id as equals, so equal items hash alike.
            return mPlan.getCruxPlanId().hashCode();
        }

        @Override
        public String toString() {
            return "PlanItem [" + mPlan + "]";
        }
    }

    private class Adapter extends BMenuAdapter {

        Adapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            // Cleared first, so each rebuild starts from an empty list and never repeats rows.
            clear();
            add(mSyncItem);
            add(mSortModeItem);
            // Pairs are section headers (title, icon), the rest plans.
            for (Object object : mSortMode.getSortedPlansWithTitles(getContext())) {
                if (object instanceof PairNonNull) {
                    // Only the pair's first member, the title, is used for the header.
                    add(new BMenuItemHeader(((PairNonNull<?, ?>) object).first));
                } else if (object instanceof CruxPlan) {
                    // Objects of any other type are skipped.
                    add(new PlanItem((CruxPlan) object));
                }
            }
        }
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument reads as code 0, which fromCode maps to a mode or, failing that, to
        // SCHEDULE.
        mSortMode = BPlanSortMode.fromCode(getArgumentsNonNull().getInt("sortMode", 0), BPlanSortMode.SCHEDULE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        // Paired with stop in onStop, so plan events only rebuild the list while the fragment is
        // started.
        mStdPlanManagerListener.start(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        mStdPlanManagerListener.stop();
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.PLAN_LIST, 0);
    }

    @Override
    protected boolean isLeftFooterBack() {
        // true makes the left footer a back action; FI_SYNC and FI_SORT leave their left action
        // NONE.
        return true;
    }

    /**
     * @param sortModeCode a BPlanSortMode code; unknown codes sort by SCHEDULE
     */
    @NonNull
    public static Fragment create(int sortModeCode) {
        BPlanListFragment fragment = new BPlanListFragment();

        Bundle args = new Bundle();
        // Read back in onCreate.
        args.putInt("sortMode", sortModeCode);

        fragment.setArguments(args);

        return fragment;
    }
}
