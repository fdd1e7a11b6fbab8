/*
 * Shows one plan interval, or one of its sub-intervals, as an editable list inside a host activity
 * that supplies the shared CruxPlanEditor. onCreate uses the arguments packed by create to find
 * the stream, interval and optional sub-interval editors, and closes through the parent if any
 * lookup fails. The list starts with a fixed block of action-value rows read from getInterval().
 * When a whole interval is edited, draggable sub-interval rows follow, loaded by refreshView from
 * the interval editor. Row clicks, swipes, drags and floating-menu choices write straight to the
 * editors and then call refreshView; tapping a sub-interval row opens another instance of this
 * fragment for it.
 */
package com.ralrevio.support.plan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.Convert;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.plan.editor.CruxPlanStreamEditor;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.UserRequest;

import java.text.DecimalFormat;
import java.util.List;

public class StdPlanEditIntervalTestFragment extends StdListFragment {

    /**
     * Implemented by the host activity and reached through getParent, to open a nested editor, to
     * close this one, and to get the single editor every screen shares.
     */
    interface Parent {
        void launchStdPlanEditIntervalTestFragment(int streamIndex, int intervalIndex, int subIntervalIndex);

        void closeStdPlanEditIntervalTestFragment();

        @NonNull
        CruxPlanEditor getCruxPlanEditor();
    }

    /**
     * Row order for the top of the list: a position p below ACTION_TYPES.size() (14 entries) shows
     * ACTION_TYPES.get(p), and every later position is a sub-interval row offset by that size.
     */
    @NonNull
    private static final Array<CruxPlanActionType> ACTION_TYPES = new Array<>();

    static {
        ACTION_TYPES.add(CruxPlanActionType.INTERVAL_NAME);
        ACTION_TYPES.add(CruxPlanActionType.DURATION_SEC);
        ACTION_TYPES.add(CruxPlanActionType.DISTANCE_M);
        ACTION_TYPES.add(CruxPlanActionType.REPEAT);

        ACTION_TYPES.add(CruxPlanActionType.PWR_LO);
        ACTION_TYPES.add(CruxPlanActionType.PWR_HI);

        ACTION_TYPES.add(CruxPlanActionType.CAD_LO);
        ACTION_TYPES.add(CruxPlanActionType.CAD_HI);

        ACTION_TYPES.add(CruxPlanActionType.HR_LO);
        ACTION_TYPES.add(CruxPlanActionType.HR_HI);

        ACTION_TYPES.add(CruxPlanActionType.SPD_LO);
        ACTION_TYPES.add(CruxPlanActionType.SPD_HI);

        ACTION_TYPES.add(CruxPlanActionType.RPE_LO);
        ACTION_TYPES.add(CruxPlanActionType.RPE_HI);
    }

    @NonNull
    private static final Logger L = new Logger("StdPlanEditIntervalTestFragment");

    /**
     * Formats numeric action values with two decimals, e.g. 90 becomes "90.00" and 1.5 becomes
     * "1.50"; it is static and shared, so each use is synchronized.
     */
    @NonNull
    private static final DecimalFormat DF2 = new DecimalFormat("0.00");

    /**
     * Read from the arguments; mSubIntervalIndex stays -1 when the whole interval is edited.
     */
    private int mStreamIndex;
    private int mIntervalIndex;
    private int mSubIntervalIndex;

    private CruxPlanStreamEditor mCruxPlanStreamEditor;

    private CruxPlanIntervalEditor mCruxPlanIntervalEditor;

    /**
     * Non-null only when a sub-interval is edited; isInterval and getInterval both decide by this
     * field.
     */
    private CruxPlanIntervalEditor mCruxPlanSubIntervalEditor;

    /**
     * Snapshot of the interval's sub-intervals, used for the row count; refreshView(true) replaces
     * it, and it stays empty while a sub-interval is edited.
     */
    @NonNull
    private ReadOnlyArray<CruxPlanIntervalEditor> mSubIntervals = new ReadOnlyArray<>();

    //
    // StdFragment
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys read as -1, which the check below rejects for stream and interval but
        // accepts for the sub-interval as "edit the interval itself".
        mStreamIndex = getArgumentsNonNull().getInt("streamIndex", -1);
        mIntervalIndex = getArgumentsNonNull().getInt("intervalIndex", -1);
        mSubIntervalIndex = getArgumentsNonNull().getInt("subIntervalIndex", -1);

        if ((mStreamIndex < 0) || (mIntervalIndex < 0)) {
            L.e("onCreate bad args", mStreamIndex, mIntervalIndex, mSubIntervalIndex);
            toastShort("bad args");
            // Returning early leaves mCruxPlanIntervalEditor null, which getItemCount and
            // refreshView check so the closing fragment shows an empty list.
            getParent().closeStdPlanEditIntervalTestFragment();
            return;
        }

        mCruxPlanStreamEditor = getParent().getCruxPlanEditor().getStream(mStreamIndex);
        if (mCruxPlanStreamEditor == null) {
            L.e("onCreate no stream", mStreamIndex, mIntervalIndex, mSubIntervalIndex);
            toastShort("no stream");
            getParent().closeStdPlanEditIntervalTestFragment();
            return;
        }

        CruxPlanIntervalEditor cruxPlanIntervalEditor = mCruxPlanStreamEditor.getInterval(mIntervalIndex);
        if (cruxPlanIntervalEditor == null) {
            L.e("onCreate no interval", mStreamIndex, mIntervalIndex, mSubIntervalIndex);
            toastShort("no interval");
            getParent().closeStdPlanEditIntervalTestFragment();
            return;
        }

        mCruxPlanIntervalEditor = cruxPlanIntervalEditor;

        if (mSubIntervalIndex == -1) {
            mCruxPlanSubIntervalEditor = null; // editing interval not sub-interval
        } else {
            // A missing sub-interval closes the fragment; the field then stays null.
            mCruxPlanSubIntervalEditor = cruxPlanIntervalEditor.getSubInterval(mSubIntervalIndex);
            if (mCruxPlanSubIntervalEditor == null) {
                L.e("onCreate no sub interval", mStreamIndex, mIntervalIndex, mSubIntervalIndex);
                toastShort("no sub interval");
                getParent().closeStdPlanEditIntervalTestFragment();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the sub-interval snapshot each time the fragment comes back to the foreground,
        // e.g. after a nested editor closes.
        refreshView(true);
    }

    //
    // StdListFragment Abstracts
    //

    @Override
    protected boolean isItemSwipeEnabled() {
        return true;
    }

    @Override
    protected int getFloatingButtonIconId() {
        return R.drawable.ic_chevron_right_white_48dp;
    }

    @Override
    protected int getItemCount() {
        if (mCruxPlanIntervalEditor == null) return 0; // closing after bad args, nothing to show
        // For example, 14 action rows plus 3 sub-intervals gives 17 rows.
        return ACTION_TYPES.size() + mSubIntervals.size(); // action types & sub-intervals
    }

    @Override
    protected int getItemViewType(int position) {
        // 0 selects a plain value row and 1 a sub-interval row with a drag handle; onItemCreate
        // builds views by this type.
        return position >= ACTION_TYPES.size() ? 1 : 0;
    }

    @Nullable
    @Override
    protected List<StdFloatingMenuButton.StdFloatingMenuOption> getStdFloatingMenuOptions() {
        Array<StdFloatingMenuButton.StdFloatingMenuOption> options = new Array<>();

        // Tags identify the choice in onFloatingMenuOptionSelected: 0 adds a sub-interval, 1 and 2
        // delete what this screen edits.
        if (isInterval()) {
            options.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("Add sub-interval").setTag(0));
            options.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("Delete interval").setTag(1));
        } else {
            options.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("Delete sub-interval").setTag(2));
        }

        return options;
    }

    @Override
    protected void onFloatingMenuOptionSelected(int position, @NonNull StdFloatingMenuButton.StdFloatingMenuOption option) {
        // Relies on every option being a StdFloatingMenuOptionSimple with an Integer tag, as
        // getStdFloatingMenuOptions builds them.
        int tag = (Integer) ((StdFloatingMenuButton.StdFloatingMenuOptionSimple) option).getTag();

        switch (tag) {
            case 0:
                onAddSubIntervalSelected();
                break;
            case 1:
            // Tags 1 and 2 share one handler, which picks interval or sub-interval deletion from
            // mCruxPlanSubIntervalEditor.
            case 2:
                onDeleteIntervalSelected();
                break;
        }
    }

    @NonNull
    @Override
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            StdListViewItem stdListViewItem = new StdListViewItem(context, false);
            return new StdRecyclerView.StdRecyclerViewHolder(stdListViewItem, null);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.std_listview_item_with_drag, parent, false);
            // The second holder argument is the drag handle, so only sub-interval rows can be
            // dragged; value rows pass null.
            return new StdRecyclerView.StdRecyclerViewHolder(itemView, itemView.findViewById(R.id.slviwd_drag));
        }
    }

    @Override
    protected void onItemMoved(int fromPosition, int toPosition) {
        // Turns list positions into sub-interval indexes, e.g. with 14 action rows a move from row
        // 15 to row 17 becomes 1 to 3.
        int start = ACTION_TYPES.size();
        fromPosition -= start;
        toPosition -= start;

        L.i("onItemMoved", fromPosition, toPosition);

        if (!mCruxPlanIntervalEditor.moveSubInterval(fromPosition, toPosition)) {
            toastShort("moveSubInterval FAILED");
            L.e("onItemMoved moveSubInterval FAILED", fromPosition, toPosition);
        }

        // Reloads the snapshot whether or not the move succeeded, so the rows match the editor
        // again.
        refreshView(true);
    }

    @Override
    protected void onItemSwiped(int position) {
        // Sub-intervals follow the action type rows
        int start = ACTION_TYPES.size();
        // Swiping an action row deletes nothing; the refresh below redraws it in place.
        if (position >= start) {
            mCruxPlanIntervalEditor.deleteSubInterval(position - start);
        }
        refreshView(true);
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int position) {
        View itemView = holder.getItemView();

        int start = ACTION_TYPES.size();

        if (position < start) {
            onItemPopulateActionValue((StdListViewItem) itemView, ACTION_TYPES.get(position));
        } else {
            // Sub-interval rows wrap the list item in the drag layout, so the StdListViewItem is
            // found by id inside it.
            onItemPopulateSubInterval((StdListViewItem) itemView.findViewById(R.id.slviwd_item), position - start);
        }
    }

    /**
     * With reload true and an interval being edited, fetches a fresh sub-interval snapshot; false
     * only redraws, which is enough after value edits that leave the sub-interval list unchanged.
     */
    void refreshView(boolean reload) {
        if (mCruxPlanIntervalEditor == null) return;

        if (reload) {
            if (isInterval()) {
                mSubIntervals = mCruxPlanIntervalEditor.getSubIntervals();
                L.v("refreshView", mSubIntervals.size(), "sub-intervals");
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    private CruxPlanIntervalEditor getInterval() {
        // Action-value rows read and write this editor, so on a sub-interval screen they change
        // the sub-interval, not its parent.
        return (mCruxPlanSubIntervalEditor != null) ? mCruxPlanSubIntervalEditor : mCruxPlanIntervalEditor;
    }

    @NonNull
    private Parent getParent() {
        Activity activity = getActivityNotFinished();
        if (activity instanceof Parent) {
            return (Parent) activity;
        } else {
            // Returns an object whose launch and close do nothing and whose editor is a new empty
            // CruxPlanEditor, so callers never receive null.
            L.e("getParent no parent");
            return new Parent() {
                @NonNull
                @Override
                public CruxPlanEditor getCruxPlanEditor() {
                    return new CruxPlanEditor();
                }

                @Override
                public void launchStdPlanEditIntervalTestFragment(int streamIndex, int intervalIndex, int subIntervalIndex) {
                }

                @Override
                public void closeStdPlanEditIntervalTestFragment() {
                }
            };
        }
    }

    private boolean isInterval() {
        return mCruxPlanSubIntervalEditor == null;
    }

    private void onAddSubIntervalSelected() {
        // A null result means the editor did not add one; nothing is renamed or refreshed.
        CruxPlanIntervalEditor added = mCruxPlanIntervalEditor.addSubInterval();

        if (added == null) {
            toastShort("addSubInterval FAILED");
        } else {
            // Named from the count read after adding, so if the count is then 3 the new one is
            // "Sub-Interval 3".
            added.setName("Sub-Interval " + mCruxPlanIntervalEditor.getSubIntervalCount());
            refreshView(true);
        }
    }

    private void onDeleteIntervalSelected() {
        // An interval is deleted through the stream editor, a sub-interval through its parent
        // interval editor; the screen closes only on success, and the host's back-stack listener
        // then reloads the screen below.
        if (mCruxPlanSubIntervalEditor == null) {
            if (!mCruxPlanStreamEditor.deleteInterval(mIntervalIndex)) {
                toastShort("deleteInterval FAILED");
                L.e("onDeleteIntervalSelected deleteInterval FAILED", mIntervalIndex);
                return;
            }
        } else {
            if (!mCruxPlanIntervalEditor.deleteSubInterval(mSubIntervalIndex)) {
                toastShort("deleteSubInterval FAILED");
                L.e("onDeleteIntervalSelected deleteSubInterval FAILED", mSubIntervalIndex);
                return;
            }
        }

        getParent().closeStdPlanEditIntervalTestFragment();
    }

    private void onItemPopulateActionValue(@NonNull StdListViewItem stdListViewItem, @NonNull CruxPlanActionType actionType) {
        CruxPlanIntervalEditor interval = getInterval();

        stdListViewItem.setModeValue();
        stdListViewItem.setLine1(actionType.name(), false);

        final Double num;
        final String str;

        // Duration and distance have their own getters; every other type goes through the generic
        // numeric lookup.
        switch (actionType) {
            case DURATION_SEC:
                num = interval.getDurationSec(false);
                break;
            case DISTANCE_M:
                num = interval.getDistanceM(false);
                break;
            default:
                num = interval.getActionValueNum(actionType);
                break;
        }

        // When no number comes back, the string form of the value is shown instead.
        if (num != null) {
            final String value;
            synchronized (DF2) {
                value = DF2.format(num);
            }
            stdListViewItem.setValue(value, false);
            // Kept as the prefilled text of the edit dialog opened on click.
            str = value;
        } else {
            final String value = interval.getActionValueStr(actionType);
            stdListViewItem.setValue(value, false);
            str = value;
        }

        stdListViewItem.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem stdListViewItem) {
                UserRequest.requestText(getActivityNonNull(), 0, actionType.name(),
                        null,
                        str,
                        null, new UserRequest.TextListener() {

                            @Override
                            protected void onText(@NonNull String inputText) {
                                boolean ok;

                                // Text that converts to a number, e.g. "250", goes to the numeric
                                // setter for this type; other text goes to the string setter.
                                Double num = Convert.toDouble(inputText);
                                if (num != null) {
                                    switch (actionType) {
                                        case DURATION_SEC:
                                            ok = interval.setDurationSec(num);
                                            break;
                                        case DISTANCE_M:
                                            ok = interval.setDistanceM(num);
                                            break;
                                        default:
                                            ok = interval.setActionValue(actionType, num.doubleValue());
                                            break;
                                    }
                                } else {
                                    ok = interval.setActionValue(actionType, inputText);
                                }

                                if (!ok) {
                                    L.e("onItemPopulateActionValue setActionValue FAILED", inputText);
                                    toastShort("setActionValue FAILED " + inputText);
                                }
                                // Redraws without reloading, so a failed write shows whatever
                                // value the editor still holds.
                                refreshView(false);
                            }
                        });
            }
        });
    }

    private void onItemPopulateSubInterval(@NonNull StdListViewItem stdListViewItem, int actionIndex) {
        stdListViewItem.setModeLaunch();
        // Cleared first because holders are recycled and the early return below would otherwise
        // leave a stale value.
        stdListViewItem.setValue("");

        // actionIndex is already the sub-interval index, offset by the action rows in
        // onItemPopulate.
        CruxPlanIntervalEditor subInterval = mCruxPlanIntervalEditor.getSubInterval(actionIndex);
        if (subInterval == null) {
            L.e("onItemPopulate no sub-interval", actionIndex);
            return;
        }

        String subIntervalName = subInterval.getName();
        if (subIntervalName != null) {
            stdListViewItem.setLine1(subIntervalName, false);
        } else {
            // Unnamed sub-intervals get a 1-based label, e.g. index 0 shows "Sub-interval 1".
            stdListViewItem.setLine1("Sub-interval " + (actionIndex + 1), false);
        }

        if (isInterval()) {
            stdListViewItem.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
                @Override
                public void onClick(@NonNull StdListViewItem stdListViewItem) {
                    // Opens this same fragment with the row's index as subIntervalIndex, so the
                    // nested screen edits that sub-interval.
                    getParent().launchStdPlanEditIntervalTestFragment(mStreamIndex, mIntervalIndex, actionIndex);
                }
            });
        } else {
            // Sub-interval screens leave mSubIntervals empty, so this branch is not expected;
            // clearing the listener stops a recycled row from keeping an old click action.
            L.e("onItemPopulateSubInterval unexpected sub-sub-interval");
            stdListViewItem.setOnStdListViewItemClickListener(null);
        }
    }

    @NonNull
    public static StdPlanEditIntervalTestFragment create(int streamIndex, int intervalIndex, int subIntervalIndex) {
        StdPlanEditIntervalTestFragment fragment = new StdPlanEditIntervalTestFragment();
        Bundle args = new Bundle();
        args.putInt("streamIndex", streamIndex);
        args.putInt("intervalIndex", intervalIndex);
        args.putInt("subIntervalIndex", subIntervalIndex);
        fragment.setArguments(args);
        return fragment;
    }
}
