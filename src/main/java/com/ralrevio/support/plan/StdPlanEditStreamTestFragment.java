/*
 * Edits the intervals of one stream of the plan editor held by the host activity. The stream index
 * arrives in the arguments written by create. onCreate resolves the stream editor once and asks
 * the parent to close the fragment if the index does not resolve. Each row is an interval from the
 * mIntervals snapshot: a swipe deletes it, a drag moves it and a click asks the parent to open the
 * interval editor. The menu adds an interval or deletes the stream. Every change goes through
 * mCruxPlanStreamEditor and is followed by refreshView(true) so positions match the editor again.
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
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.plan.editor.CruxPlanStreamEditor;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.List;

public class StdPlanEditStreamTestFragment extends StdListFragment {

    @NonNull
    private static final Logger L = new Logger("StdPlanEditStreamTestFragment");

    /**
     * Read from the arguments in onCreate; it is -1 when the key is absent.
     */
    private int mStreamIndex;

    /**
     * Null when the index did not resolve; refreshView and onAddIntervalSelected check for this.
     */
    private CruxPlanStreamEditor mCruxPlanStreamEditor;

    @NonNull
    private ReadOnlyArray<CruxPlanIntervalEditor> mIntervals = new ReadOnlyArray<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getArgumentsNonNull();
        // create always stores this key, so -1 appears only for an instance built some other way.
        mStreamIndex = b.getInt("streamIndex", -1);

        mCruxPlanStreamEditor = getCruxPlanEditor().getStream(mStreamIndex);

        if (mCruxPlanStreamEditor == null) {
            L.e("onCreate no stream", mStreamIndex);
            toastShort("getStream FAILED");
            // onCreate carries on after requesting the close, so later calls rely on the null
            // checks on the stream editor.
            getParent().closeStdPlanEditStreamTestFragment();
        }
    }

    @Override
    public void onPause() {
        L.v("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        L.v("onResume");
        super.onResume();
        // Reloading on resume picks up changes made in the interval editor.
        refreshView(true);
    }

    @Override
    protected int getFloatingButtonIconId() {
        return R.drawable.ic_chevron_right_white_48dp;
    }

    @Override
    protected int getItemCount() {
        return mIntervals.size();
    }

    @Nullable
    @Override
    protected List<StdFloatingMenuButton.StdFloatingMenuOption> getStdFloatingMenuOptions() {
        final Array<StdFloatingMenuButton.StdFloatingMenuOption> o = new Array<>();
        // The tags are the Integer values switched on in onFloatingMenuOptionSelected.
        o.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("Add interval").setTag(0));
        o.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("Delete stream").setTag(1));
        return o;
    }

    @Override
    protected void onFloatingMenuOptionSelected(int index, @NonNull StdFloatingMenuButton.StdFloatingMenuOption option) {
        switch ((Integer) ((StdFloatingMenuButton.StdFloatingMenuOptionSimple) option).getTag()) {
            case 0:
                onAddIntervalSelected();
                break;
            case 1:
                onDeleteStreamSelected();
                break;
        }
    }

    @Override
    protected boolean isItemSwipeEnabled() {
        // Enables swipe, which onItemSwiped handles as a delete.
        return true;
    }

    @NonNull
    @Override
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context c, @NonNull ViewGroup vg, int vt) {
        // The layout wraps a StdListViewItem next to a drag handle, and the handle view is given
        // to the holder as its second argument.
        final View v = LayoutInflater.from(c).inflate(R.layout.std_listview_item_with_drag, vg, false);
        final View drag = v.findViewById(R.id.slviwd_drag);
        return new StdRecyclerView.StdRecyclerViewHolder(v, drag);
    }

    @Override
    protected void onItemMoved(int from, int to) {
        // Row positions equal interval indices, so from and to are passed through unchanged and
        // the snapshot is then reloaded.
        mCruxPlanStreamEditor.moveInterval(from, to);
        refreshView(true);
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder h, int position) {
        final View v = h.getItemView();
        // The list item is the slviwd_item child of the inflated layout, not its root view.
        final StdListViewItem slvi = (StdListViewItem) v.findViewById(R.id.slviwd_item);
        populateIntervalView(slvi, position);
    }

    @Override
    protected void onItemSwiped(int position) {
        // Reloading after the delete shifts the later rows down by one so their positions match
        // the editor again.
        mCruxPlanStreamEditor.deleteInterval(position);
        refreshView(true);
    }

    void refreshView(boolean reload) {
        // This guards the case where onCreate found no stream.
        if (mCruxPlanStreamEditor == null) return;
        if (reload) mIntervals = mCruxPlanStreamEditor.getIntervals();
        notifyDataSetChanged();
    }

    //
    // PRIVATE
    //

    @NonNull
    private CruxPlanEditor getCruxPlanEditor() {
        return getParent().getCruxPlanEditor();
    }

    @NonNull
    private Parent getParent() {
        final Activity activity = getActivityNotFinished();
        if (activity instanceof Parent) {
            return (Parent) activity;
        } else {
            L.e("getParent no parent");
            return new Parent() {
                @NonNull
                @Override
                public CruxPlanEditor getCruxPlanEditor() {
                    return new CruxPlanEditor();
                }

                @Override
                public void closeStdPlanEditStreamTestFragment() {
                    // Nop
                }

                @Override
                public void launchStdPlanEditIntervalTestFragment(int streamIndex, int intervalIndex) {
                    // Nop
                }
            };
        }
    }

    private void onAddIntervalSelected() {
        if (mCruxPlanStreamEditor == null) return;

        final CruxPlanIntervalEditor interval = mCruxPlanStreamEditor.addInterval();
        if (interval == null) {
            toastShort("addInterval FAILED");
        } else {
            // The name uses the count after the add: with 2 intervals, adding one gives "Interval
            // 3".
            interval.setName("Interval " + mCruxPlanStreamEditor.getIntervalCount());
            refreshView(true);
        }
    }

    private void onDeleteStreamSelected() {
        // On success the fragment closes, since its stream index no longer refers to this stream.
        if (getCruxPlanEditor().deleteSteam(mStreamIndex)) {
            getParent().closeStdPlanEditStreamTestFragment();
        } else {
            toastShort("deleteSteam FAILED");
            L.e("onDeleteStreamSelected deleteSteam FAILED");
        }
    }

    private void populateIntervalView(@NonNull StdListViewItem slvi, final int index) {
        // A null entry is logged and the row is left unpopulated.
        final CruxPlanIntervalEditor interval = mIntervals.get(index);
        if (interval == null) {
            L.e("populateIntervalView no interval", index);
            return;
        }

        slvi.setModeLaunch();

        final String name = interval.getName();

        if (name != null) {
            slvi.setLine1(name, false);
        } else {
            // The fallback label is 1-based, so index 0 shows "Interval 1".
            slvi.setLine1("Interval " + (index + 1), false);
        }

        slvi.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem slvi) {
                // index is captured at bind time, and mStreamIndex is read when the click happens.
                getParent().launchStdPlanEditIntervalTestFragment(mStreamIndex, index);
            }
        });
    }

    //
    // HELPERS
    //

    @NonNull
    public static StdPlanEditStreamTestFragment create(int streamIndex) {
        // Android keeps fragment arguments across recreation, so onCreate can read the index again
        // after a restore.
        final StdPlanEditStreamTestFragment f = new StdPlanEditStreamTestFragment();

        final Bundle b = new Bundle();
        b.putInt("streamIndex", streamIndex);

        f.setArguments(b);
        return f;
    }

    /**
     * The host activity implements this to supply the shared editor and handle navigation.
     */
    public interface Parent {

        @NonNull
        CruxPlanEditor getCruxPlanEditor();

        void launchStdPlanEditIntervalTestFragment(int streamIndex, int intervalIndex);

        void closeStdPlanEditStreamTestFragment();
    }
}
