package com.ralrevio.support.stdworkout;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.Collections;
import java.util.Comparator;

/**
 * A Fragment which lists the current workout values of each CruxDataType.
 */
public class StdWorkoutValuesFragment extends StdListFragment {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutValuesFragment");

    @NonNull
    private final Array<CruxDataType> mItems = new Array<>();

    /**
     * An optional filter to limit the display to data types whose names start with the entered
     * text.
     */
    private EditText mFilterView;

    /**
     * Refreshes the floating menu after every session event so the play/pause icon from
     * getFloatingButtonIconId can follow the new workout state. It is only registered between
     * onStart and onStop.
     */
    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId id, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            super.onSessionEvent(id, event, intentTag);
            updateStdFloatingMenu(true);
        }
    };

    /**
     * Refresh all visible elements
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the item list on resume so it is filled on first display. refreshView(true)
        // reads mFilterView, so getTitleView must already have created it.
        refreshView(true);
    }

    /**
     * Start listening to the StdSessionManager so we can be notified of session changes
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivityNonNull();
        // Paired with stop() in onStop, so session events reach this fragment only while it is
        // started.
        mStdSessionManagerListener.start(activity);
    }

    /**
     * Stop listening to the StdSessionManager so we are no longer notified of session changes
     */
    @Override
    public void onStop() {
        super.onStop();
        mStdSessionManagerListener.stop();
    }

    /**
     * Creates the view holder for a list item.
     *
     * @param context
     * @param parent
     * @param viewType
     * @return
     */
    @NonNull
    @Override
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(context);
    }

    /**
     * Updates the content of the view holder to display the specified list item.
     *
     * @param holder StdRecyclerViewHolder to update
     * @param position list item to display.
     */
    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int position) {
        // position indexes mItems, which changes only in refreshView(true), followed by
        // notifyDataSetChanged.
        L.v("onItemPopulate", position);
        ((MyViewHolder) holder).onItemPopulate(mItems.get(position));
    }

    /**
     * @return The number of list items.
     */
    @Override
    protected int getItemCount() {
        return mItems.size();
    }

    /**
     * @return The layout id used to inflate this fragment.
     */
    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    /**
     * Build a custom view within the view title.
     */
    @Nullable
    @Override
    protected View getTitleView() {
        // Creates a new EditText on every call and replaces mFilterView, so any earlier filter
        // text is lost.
        mFilterView = new EditText(getActivityNonNull());
        mFilterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds, filters and re-sorts the whole item list.
                refreshView(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return mFilterView;
    }

    /**
     * @return The icon resource to use for the floating button icon.
     */
    @Override
    protected int getFloatingButtonIconId() {
        // Null means no workout exists. That case shows the play icon, the same as a paused
        // workout.
        Boolean isRecording = StdSessionManager.get().getWorkoutState();

        if ((isRecording != null) && isRecording)
            return R.drawable.ic_pause_white_48px;

        return R.drawable.ic_play_arrow_white_48px;
    }

    /**
     * The floating button has been clicked. Respond based on the current StdSessionManager state.
     */
    @Override
    protected void onFloatingButtonClicked() {
        StdSessionManager stdMgr = StdSessionManager.get();
        Boolean isRecording = stdMgr.getWorkoutState();
        // Null starts a new workout, false resumes a paused one, and true pauses a recording one.
        if (isRecording == null) {
            stdMgr.startWorkout();
        } else if (isRecording == false) {
            stdMgr.resumeWorkout();
        } else {
            stdMgr.pauseWorkout();
        }
    }

    /**
     * Refresh the display at a regular interval (for changing values).
     */
    @Override
    protected void onPoll() {
        super.onPoll();
        // Only values change between polls, not the set of data types, so the items are rebound
        // without being rebuilt.
        refreshView(false);
    }

    /**
     * Rebuild the view, and notify listener of this change when items have changed.
     *
     * @param updateItems set true to trigger a rebuild of the display items.
     */
    private void refreshView(boolean updateItems) {
        L.v("refreshView", updateItems);

        if (updateItems) {
            mItems.clear();
            // The filter is a case-sensitive prefix match on the enum constant name. An empty
            // filter keeps every type, and "A" keeps only names that begin with uppercase A.
            final String filter = mFilterView.getText().toString();
            for (CruxDataType cruxDataType : CruxDataType.VALUES) {
                if (filter.isEmpty() || cruxDataType.name().startsWith(filter))
                    mItems.add(cruxDataType);
            }
            // Sorting by name makes the list alphabetical regardless of the order of
            // CruxDataType.VALUES.
            Collections.sort(mItems, new Comparator<CruxDataType>() {
                @Override
                public int compare(@NonNull CruxDataType o1, @NonNull CruxDataType o2) {
                    return o1.name().compareTo(o2.name());
                }
            });
        }
        // Always notifies, even without a rebuild, so visible rows re-read the current workout
        // values.
        notifyDataSetChanged();
    }

    /**
     * View holder displaying the values of a single CruxDataType.
     */
    private class MyViewHolder extends StdRecyclerView.StdRecyclerViewHolder {

        @NonNull
        TextView line1;

        @NonNull
        TextView title1;
        @NonNull
        TextView title2;
        @NonNull
        TextView title3;
        @NonNull
        TextView value1;
        @NonNull
        TextView value2;
        @NonNull
        TextView value3;

        MyViewHolder(@NonNull Context context) {
            // Inflated with no parent, so the XML root's layout params are not applied. That is
            // why params are set explicitly below.
            super(LayoutInflater.from(context).inflate(R.layout.std_workout_values_fragment_item, null), null);

            View view = getItemView();

            // Provide item layout parameters so the list view can measure the size of the displayed
            // items for respective alignment decisions.
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            line1 = (TextView) view.findViewById(R.id.swvfi_line1);
            title1 = (TextView) view.findViewById(R.id.swvfi_title1);
            title2 = (TextView) view.findViewById(R.id.swvfi_title2);
            title3 = (TextView) view.findViewById(R.id.swvfi_title3);
            value1 = (TextView) view.findViewById(R.id.swvfi_value1);
            value2 = (TextView) view.findViewById(R.id.swvfi_value2);
            value3 = (TextView) view.findViewById(R.id.swvfi_value3);
        }

        /**
         * Update the list item view elements accordingly.
         */
        void onItemPopulate(@NonNull CruxDataType cruxDataType) {
            // A failure reading or formatting any value is logged instead of thrown. The row is
            // then left partly filled.
            try {
                StdFormatter fmt = StdFormatter.get();

                line1.setText(cruxDataType.name());

                // Holders are reused across rows. Accum rows fill only two pairs, so all six
                // fields are cleared first to drop text left from a previous row.
                title1.setText("");
                title2.setText("");
                title3.setText("");
                value1.setText("");
                value2.setText("");
                value3.setText("");

                // Accumulating types show the workout total and its rate over time. All other
                // types show the instant value, the workout average and the min/max.
                if (cruxDataType.isAccum()) {
                    title1.setText("Accum");
                    CruxDefn defn = CruxDefn.overWorkout(cruxDataType, CruxAvgType.ACCUM);
                    value1.setText(StdApp.getValue(defn).fmtValue(fmt));

                    title2.setText("dy/dt");
                    CruxDefn defn2 = CruxDefn.overWorkout(cruxDataType, CruxAvgType.ACCUM_OVER_TIME);
                    value2.setText(StdApp.getValue(defn2).fmtValue(fmt));
                } else {
                    title1.setText("Now");
                    CruxDefn defn = CruxDefn.instant(cruxDataType);
                    value1.setText(StdApp.getValue(defn).fmtValue(fmt));

                    title2.setText("Avg");
                    CruxDefn defn2 = CruxDefn.overWorkout(cruxDataType, CruxAvgType.AVG);
                    value2.setText(StdApp.getValue(defn2).fmtValue(fmt));

                    title3.setText("Min/Max");
                    CruxDefn defnMin = CruxDefn.overWorkout(cruxDataType, CruxAvgType.MIN);
                    String txtMin = StdApp.getValue(defnMin).fmtValue(fmt);
                    CruxDefn defnMax = CruxDefn.overWorkout(cruxDataType, CruxAvgType.MAX);
                    String txtMax = StdApp.getValue(defnMax).fmtValue(fmt);

                    // Shown as "min/max", for example "12/45".
                    value3.setText(txtMin + "/" + txtMax);
                }
            } catch (Throwable e) {
                L.w("onItemPopulate Throwable", e);
            }
        }
    }

}
