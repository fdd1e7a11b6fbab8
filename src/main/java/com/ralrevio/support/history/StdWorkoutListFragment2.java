/*
 * Shows stored workouts as one list grouped by week, with a heading row per week that totals the
 * count, active duration and distance of the workouts under it. refreshItems flattens the query
 * result into mItems as heading and workout rows, and the recycler callbacks read that list by
 * position. Listeners are started in onStart and stopped in onStop: workout and metric-config
 * changes rebuild the list, while transfer and live-state changes only rebind rows.
 * Pull-to-refresh starts a transfer, and onPoll keeps the refreshing indicator in step with it.
 * Tapping a row opens its details or offers rename, delete or resync.
 */
package com.ralrevio.support.history;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;
import com.ralrevio.support.view.UserRequest;

import java.io.File;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("unused")
public class StdWorkoutListFragment2 extends StdListFragment {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutListFragment2");

    /**
     * Heading and workout rows in display order, so a recycler position is an index here;
     * refreshItems clears and refills it, and nothing else adds to it.
     */
    @NonNull
    private final Array<Item> mItems = new Array<>();

    //
    // Listeners
    //

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull StdCfgManager.StdCfgType type, String tag) {
            // Only the four METRIC_* types rebuild the list; every other config type falls through
            // and is ignored. This path calls refreshItems directly, so unlike refreshView it does
            // not update the pull-to-refresh indicator.
            switch (type) {
                case METRIC_ELEVATION:
                case METRIC_TEMPERATURE:
                case METRIC_WEIGHT:
                case METRIC_SPEED_DISTANCE:
                    L.i("<< StdCfgManager onCfgChanged", appToken, profileId, type);
                    refreshItems();
                    break;
            }
        }
    };

    @NonNull
    private final StdPeriodDao.Listener mStdPeriodDaoListener = new StdPeriodDao.Listener() {
        @Override
        protected void onWorkoutChanged(@NonNull StdWorkoutId stdWorkoutId) {
            L.i("<< StdPeriodDao onWorkoutChanged", stdWorkoutId);
            // A changed or deleted workout can change which rows exist and the week totals, so the
            // items are rebuilt rather than just rebound.
            refreshView(true);
        }

        @Override
        protected void onWorkoutDeleted(@NonNull StdWorkoutId stdWorkoutId) {
            L.i("<< StdPeriodDao onWorkoutDeleted", stdWorkoutId);
            refreshView(true);
        }
    };

    @NonNull
    private final StdWorkoutTransferStateManager.Listener mStdWorkoutTransferStateManagerListener = new StdWorkoutTransferStateManager.Listener() {
        @Override
        protected void onTransferProgressChanged(@NonNull StdWorkoutId stdWorkoutId, int progressPercent) {
            L.v("<< StdWorkoutTransferStateManager onTransferProgressChanged", stdWorkoutId, progressPercent);
            // Transfer progress does not affect the rows built by refreshItems, so a rebind is
            // enough; each WorkoutItem reads the current transfer state when it is populated.
            refreshView(false);
        }

        @Override
        protected void onTransferStateChanged(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutTransferStateManager.StdWorkoutTransferState transferState) {
            L.i("<< StdWorkoutTransferStateManager onTransferStateChanged", stdWorkoutId, transferState);
            refreshView(false);
        }
    };

    @NonNull
    private final StdWorkoutLiveStateManager.Listener mStdWorkoutLiveStateManagerListener = new StdWorkoutLiveStateManager.Listener() {
        @Override
        protected void onLiveWorkoutState(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveState liveState, @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveSource liveSource) {
            L.i("<< StdWorkoutLiveStateManager onLiveWorkoutState", stdWorkoutId, liveSource);
            // Rebinds rows so each WorkoutItem re-reads its live state; the item list itself,
            // including which live workouts were skipped, is not rebuilt here.
            refreshView(false);
        }

        @Override
        protected void onNotLive(@NonNull StdWorkoutId stdWorkoutId) {
            L.i("<< StdWorkoutLiveStateManager onNotLive", stdWorkoutId);
            refreshView(false);
        }
    };

    //
    // StdListFragment
    //

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Measures only the base class's view creation, for the log.
        long upTimeMs = TimePeriod.upTimeMs();
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        L.i("onCreateView took", TimePeriod.upTimeElapsedMs(upTimeMs), "ms");
        return ret;
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();
        // The listeners are stopped between onStop and onStart, so changes made in that window are
        // missed; rebuilding on every resume picks them up.
        refreshView(true);
    }

    @Override
    public void onStart() {
        L.i("onStart");
        super.onStart();

        Activity activity = getActivityNonNull();

        // Each start here is paired with a stop in onStop, so the listeners are only active while
        // the fragment is started.
        mStdWorkoutTransferStateManagerListener.start(activity);
        mStdWorkoutLiveStateManagerListener.start(activity);
        mStdPeriodDaoListener.start(activity);
        mStdCfgManagerListener.start(activity);
    }

    @Override
    public void onStop() {
        L.i("onStop");
        super.onStop();

        mStdWorkoutTransferStateManagerListener.stop();
        mStdWorkoutLiveStateManagerListener.stop();
        mStdPeriodDaoListener.stop();
        mStdCfgManagerListener.stop();
    }

    @Nullable
    @Override
    protected View getEmptyView() {
        // A new text view is built on each call, showing the No_Workouts string.
        StdTextView textView = new StdTextView(getActivityNonNull());
        textView.setText(R.string.No_Workouts);
        return textView;
    }

    @Override
    protected int getItemCount() {
        return mItems.size();
    }

    @Override
    protected int getItemViewType(int position) {
        // A null item is logged and reported as type 0, so a heading view is created for that
        // position.
        Item item = mItems.get(position);
        if (item == null) {
            L.e("getItemViewType no item", position);
            return 0;
        } else {
            return item.getItemViewType();
        }
    }

    @NonNull
    @Override
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // The view types match Item.getItemViewType: 0 for a heading, 1 for a workout; any other
        // value asserts and gets a plain StdListViewItem so a holder is still returned.
        switch (viewType) {
            case 0: // StdWorkoutListTitle
                StdWorkoutListTitle view0 = new StdWorkoutListTitle(context);
                view0.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new StdRecyclerView.StdRecyclerViewHolder(view0, null);
            case 1: // StdWorkoutListItem
                StdWorkoutListItem view1 = new StdWorkoutListItem(context);
                view1.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new StdRecyclerView.StdRecyclerViewHolder(view1, null);
            default:
                Logger.assert_(viewType);
                return new StdRecyclerView.StdRecyclerViewHolder(new StdListViewItem(context), null);
        }
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int position) {
        // Binding is delegated to the row's Item; a null item is logged and the holder keeps
        // whatever it showed before.
        Item item = mItems.get(position);

        if (item == null) {
            L.e("onItemPopulate no item", position);
        } else {
            item.onItemPopulate(holder);
        }
    }

    @Override
    protected void onPoll() {
        super.onPoll();
        // Polling keeps the indicator tied to whether a transfer is running, so it clears when a
        // transfer ends even without a listener event.
        setPullToRefreshing(StdWorkoutTransferStateManager.get().isTransferInProgress());
    }

    @Override
    protected int isPullToRefreshEnabled() {
        return 60_000;
    }

    @Override
    protected boolean onPullToRefresh() {
        L.i("onPullToRefresh");
        // Returns whether startTransfer accepted the request; a refused request is logged.
        boolean requested = StdWorkoutTransferStateManager.get().startTransfer();
        L.ie(requested, "onPullToRefresh startTransfer", ToString.ok(requested));
        return requested;
    }

    //
    // StdWorkoutList
    //

    /**
     * Refresh the pull-to-refresh state and the list.
     *
     * @param forceFullRefresh true to rebuild the items, false to only notify that the data changed
     */
    private void refreshView(boolean forceFullRefresh) {
        // The indicator is updated on every call, whichever branch follows.
        setPullToRefreshing(StdWorkoutTransferStateManager.get().isTransferInProgress());
        if (forceFullRefresh) {
            refreshItems();
        } else {
            notifyDataSetChanged();
        }
    }

    private void refreshItems() {
        final long upTimeMs = TimePeriod.upTimeMs();
        L.v("refreshItems");

        // Clearing first means an empty query leaves no rows, and the early notify below shows the
        // empty view.
        mItems.clear();
        List<StdPeriodDao> workouts = StdPeriodDao.queryWorkoutsForList();

        if (workouts.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        TimeInstant now = TimeInstant.now();
        // The first heading is always the current week, flagged isThisWeek, even if the newest
        // workout is older: with now in week 10 and the first workout in week 8, the list starts
        // with a week 10 heading of zero workouts, then a week 8 heading. It is also kept when
        // every workout is skipped as live.
        TitleItem titleItem = new TitleItem(true, now.getWeekOfYear(), now.getYear());
        mItems.add(titleItem);

        for (StdPeriodDao dao : workouts) {
            final StdWorkoutId workout = dao.getStdWorkoutId();
            // Live workouts are skipped unless a subclass overrides isShowLiveWorkout.
            if (isShowLiveWorkout() || !StdWorkoutLiveStateManager.get().isLive(workout)) {
                final TimeInstant timeInstant = dao.getStartTime();

                int weekOfYear = timeInstant.getWeekOfYear();
                // A new heading starts only when the week number differs from the current
                // heading's, so grouping relies on workouts of one week arriving next to each
                // other; a week that reappears later gets a second heading.
                if (titleItem.week != weekOfYear) {
                    titleItem = new TitleItem(false, weekOfYear, timeInstant.getYear());
                    mItems.add(titleItem);
                }

                // Missing values count as 0.0; the cast drops any fraction of a millisecond.
                long durationMs = (long) dao.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0.0);
                double distanceM = dao.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
                // Totals go to the most recent heading, which is the one shown above this workout.
                titleItem.addWorkout(durationMs, distanceM);

                mItems.add(new WorkoutItem(dao));

            } else {
                L.v("refreshItems ignoring live workout", workout);
            }
        }

        notifyDataSetChanged();
        L.v("refreshItems took", TimePeriod.upTimeElapsedMs(upTimeMs), "ms");

    }

    /**
     * Subclass hook; by default, live workouts are left out of the list.
     */
    protected boolean isShowLiveWorkout() {
        return false;
    }

    //
    // Items
    //

    private abstract class Item {

        /**
         * Binds this row's data to a holder created for its view type.
         */
        abstract void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder);

        /**
         * @return 0 for a title, 1 for a workout
         */
        abstract int getItemViewType();

    }

    /**
     * Week heading row; refreshItems fills its totals through addWorkout while it walks the
     * workouts of that week.
     */
    private class TitleItem extends Item {

        final boolean isThisWeek;

        final int week;

        /**
         * Holds either a string resource id or a built String, hence Object.
         */
        @NonNull
        final Object weekName;

        int workoutCount = 0;

        long durationMs = 0;

        /**
         * Kept as whole metres: addWorkout's compound add casts each sum back to long, so adding
         * 1500.7 twice from 0 gives 1500, then 3000.
         */
        long distanceM = 0;

        public TitleItem(boolean isThisWeek, int week, int year) {
            this.isThisWeek = isThisWeek;
            this.week = week;

            // The label is worked out against the time at construction, not at display.
            Calendar calendar = TimeInstant.now().asCalandar();

            int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
            int lastWeek = currentWeek - 1;
            int currentYear = calendar.get(Calendar.YEAR);
            int lastYear = currentYear - 1;

            // Week number and year both matter here, so the same week number in an earlier year is
            // not labelled THIS_WEEK.
            if ((week == currentWeek) && (year == currentYear)) {
                weekName = R.string.THIS_WEEK;
            } else if ((week == lastWeek) && (year == currentYear)) {
                weekName = R.string.LAST_WEEK;
            } else if ((currentWeek == 1) && (year == lastYear) && (week == getLastWeekInYear())) {
                weekName = R.string.LAST_WEEK;
            } else {
                // Any other week gets a Monday-to-Sunday range label built from a fresh calendar
                // set to that year and week.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.WEEK_OF_YEAR, week);

                // Rewind to the start of the week
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String start = TimeInstant.fromCalendar(cal).format("d MMM");

                // Move to the end of the week
                cal.add(Calendar.DAY_OF_WEEK, 6);
                weekName = start + " - " + TimeInstant.fromCalendar(cal).format("d MMM");
            }
        }

        void addWorkout(long durationMs, double distanceM) {
            workoutCount++;
            this.durationMs += durationMs;
            this.distanceM += distanceM;
        }

        @Override
        void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder) {
            StdWorkoutListTitle title = (StdWorkoutListTitle) holder.getItemView();
            title.setValues(isThisWeek, weekName, workoutCount, durationMs, distanceM);
        }

        @Override
        public int getItemViewType() {
            return 0;
        }
    }

    /**
     * Week of year of 30 December in the current calendar year, as the default Calendar's week
     * rules give it.
     */
    private static int getLastWeekInYear() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DATE, 30);
        // use data for the week of the year from calendar
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Row for one workout; its live and transfer state are looked up on each bind, not stored.
     */
    private class WorkoutItem extends Item {

        @NonNull
        final StdPeriodDao workout;

        WorkoutItem(@NonNull StdPeriodDao workout) {
            this.workout = workout;
        }

        @Override
        void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder) {

            final View itemView = holder.getItemView();

            StdWorkoutId stdWorkoutId = workout.getStdWorkoutId();

            StdWorkoutLiveStateManager.StdWorkoutLiveState liveState = StdWorkoutLiveStateManager.get().getLiveState(stdWorkoutId);
            // This two-argument call is given COMPLETE, while onWorkoutClick uses the one-argument
            // form and checks for null.
            StdWorkoutTransferStateManager.StdWorkoutTransferState transferState = StdWorkoutTransferStateManager.get().getTransferState(stdWorkoutId, StdWorkoutTransferStateManager.StdWorkoutTransferState.COMPLETE);

            StdWorkoutListItem stdWorkoutListItem = (StdWorkoutListItem) itemView;
            stdWorkoutListItem.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            stdWorkoutListItem.refreshView(workout, liveState, transferState);

            // Click listeners are set on every bind because recycled views may be bound to a
            // different workout.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWorkoutClick(workout);
                }
            });

            // When disabled, no long-click listener is set here, so a recycled view keeps any
            // listener it already had.
            if (isWorkoutLongClickEnabled()) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        onWorkoutLongClick(workout);
                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemViewType() {
            return 1;
        }

    }

    /**
     * A failed transfer leads to the options menu; otherwise the FIT folder and a FIT file for
     * this device and workout must exist to open the details screen. A missing file shows a toast
     * and retries the transfer.
     */
    protected void onWorkoutClick(@NonNull StdPeriodDao workout) {
        Activity activity = getActivityNonNull();
        StdWorkoutTransferStateManager.StdWorkoutTransferState transferState = StdWorkoutTransferStateManager.get().getTransferState(workout.getStdWorkoutId());
        L.i("onItemClick", workout, "transferState=" + transferState);

        // A null state, meaning no transfer state was returned, is handled like a state that has
        // not failed.
        if ((transferState != null) && transferState.failed()) {
            requestRenameDeleteOrResync(workout);

        } else {
            File fitFolder = StdFileManager.get().getFitFolder();
            if (fitFolder == null) {
                L.e("onItemClick getFitFolder() FAILED");
                toastShort(R.string.toast_msg_fit_not_found);
                return;
            }

            StdFitFile fitFile = StdFitFile.queryFirst(fitFolder, workout.getDeviceId(), workout.getWorkoutId());

            if (fitFile != null) {
                StdWorkoutDetailsActivity.launch(activity, workout.getStdWorkoutId());
            } else {
                L.e("onItemClick FIT not found", workout);
                toastShort(R.string.toast_msg_fit_not_found);
                StdWorkoutTransferStateManager.get().retryTransfer(workout.getStdWorkoutId());
            }
        }
    }

    private void onWorkoutLongClick(@NonNull final StdPeriodDao workout) {
        L.i("onWorkoutLongClick", workout);
        requestRenameDeleteOrResync(workout);
    }

    protected boolean isWorkoutLongClickEnabled() {
        return true;
    }

    // ===========================================================================
    //  User Requests
    // ===========================================================================

    private void requestRenameDeleteOrResync(@NonNull final StdPeriodDao workout) {
        // Uses the workout's name, or the string id for its workout type when it has none, hence
        // Object.
        Object title = workout.getName();
        if (title == null) {
            title = CruxWorkoutTypeUtils.getStringId(workout.getCruxWorkoutType());
        }

        // Each option carries a tag 0, 1 or 2 that picks the action, since the resync option is
        // only present for transferred workouts and list positions would shift.
        final Array<UserRequest.Option> options = new Array<>();
        options.add(new UserRequest.Option(0, R.string.Rename, 0));
        options.add(new UserRequest.Option(0, R.string.Delete_Forever, 1));
        if (StdWorkoutTransferStateManager.get().isTransferred(workout.getStdWorkoutId())) {
            options.add(new UserRequest.Option(0, R.string.Delete_And_Sync_Again, 2));
        }

        UserRequest.requestOptions(getActivityNonNull(), 0, title, options, new UserRequest.OptionListener() {
            @Override
            public void onOptionSelected(int idx) {
                UserRequest.Option option = options.get(idx);
                switch ((Integer) option.getTag()) {
                    case 0:
                        StdWorkoutUserRequest.requestWorkoutRename(getActivityNonNull(), workout);
                        break;
                    case 1:
                        // Deletion runs only after the user confirms.
                        UserRequest.confirm(getActivityNonNull(), 0, R.string.DELETE_WORKOUT, R.string.are_you_sure_del_workout, new UserRequest.ConfirmationListener() {
                            @Override
                            protected void onConfirmation() {
                                workout.delete(true);
                            }
                        });
                        break;
                    case 2:
                        StdWorkoutTransferStateManager.get().retryTransfer(workout.getStdWorkoutId());
                        break;
                }
            }
        });
    }
}
