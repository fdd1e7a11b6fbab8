/*
 * Drives a workout-history card that shows one lap at a time. populateView copies the laps from
 * the base card, wires the previous/next buttons, six data-type tabs and a lap graph, then calls
 * refreshView. Every later interaction (an arrow click, a tab click or a lap picked in the graph)
 * changes mCurrentLapIndex or mCurrentLapDataType and calls refreshView again. refreshView decides
 * tab visibility from the whole workout and fills five title/value rows from the selected lap. The
 * graph receives the lap list once and is told the selected index and data type on each refresh,
 * and populateView must run before any other path because it fills mViewHelper and mHeaders.
 */
package com.ralrevio.support.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.view.StdListViewTitle;
import com.ralrevio.support.view.StdTabViewItem;
import com.ralrevio.support.view.ViewHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Laps.
 */
public class StdWorkoutDetailsCardLap extends StdWorkoutDetailsCard {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutDetailsCardLap");

    /**
     * Wraps the root view passed to populateView and stays null until then; every view lookup in
     * this class goes through it.
     */
    @Nullable
    private ViewHelper mViewHelper;

    /**
     * Local copy of the card's laps, refilled on each populateView; indexes here match the indexes
     * the graph view reports and is given.
     */
    @NonNull
    private final Array<StdPeriod> mLaps = new Array<>();

    /**
     * Index into mLaps of the lap shown; the click guards keep it between 0 and mLaps.size() - 1,
     * and the graph's selection callback sets it directly.
     */
    private int mCurrentLapIndex = 0;

    /**
     * Selected tab; the same int is the index into mHeaders and the tag stored on that tab, so the
     * three must stay in step.
     */
    @StdWorkoutDetailsCardLapDataType.StdWorkoutDetailsCardLapDataTypeEnum
    private int mCurrentLapDataType = StdWorkoutDetailsCardLapDataType.TIME;

    /**
     * Six slots, one per data-type constant 0..5; adding a data type means enlarging this array
     * and wiring the new tab in populateView.
     */
    @NonNull
    private StdTabViewItem[] mHeaders = new StdTabViewItem[6];

    /**
     * Called by the graph when a lap bar is chosen; unlike the arrow buttons it requests no
     * auto-scroll and only redraws.
     */
    @NonNull
    private final StdWorkoutDetailsCardLapGraphView.OnLapSelectionListener mOnLapSelectionListener =
            new StdWorkoutDetailsCardLapGraphView.OnLapSelectionListener() {
                @Override
                public void onLapSelected(int lapIndex) {
                    mCurrentLapIndex = lapIndex;
                    refreshView();
                }
            };

    @NonNull
    private final View.OnClickListener mOnClickListenerNextLap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNextLapClick();
        }
    };

    @NonNull
    private final View.OnClickListener mOnClickListenerPrevLap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPreviousLapClick();
        }
    };

    @NonNull
    private final View.OnClickListener mOnClickListenerTab = new View.OnClickListener() {

        @Override
        public void onClick(@NonNull View v) {
            // Only the tabs registered in populateView carry a tag, and it is their Integer
            // data-type constant, which the cast below unboxes.
            final Object tag = v.getTag();

            mCurrentLapDataType = (Integer) tag;
            refreshView();

        }
    };

    public StdWorkoutDetailsCardLap(
            @NonNull Parent parent,
            @NonNull StdWorkoutDetailsCardType cardType
    ) {
        super(parent, cardType);
    }

    @Override
    public void populateView(@NonNull View view) {
        // Recreated on each populate so that lookups target the view currently bound.
        mViewHelper = new ViewHelper(view);

        final StdWorkoutDetailsCardType cardType = getCardType();

        StdListViewTitle swdcl_title = (StdListViewTitle) view.findViewById(R.id.swdcl_title);
        swdcl_title.setCardType(cardType);

        // Cleared first so that repeated populates do not append duplicates of the same laps.
        mLaps.clear();
        mLaps.addAll(getLaps());

        mViewHelper.setOnClickListener(R.id.swdcl_nextLap, mOnClickListenerNextLap);
        mViewHelper.setOnClickListener(R.id.swdcl_prevLap, mOnClickListenerPrevLap);

        // Each tab is stored at its constant's index and tagged with that same constant; the tab
        // listener and the highlight loop in refreshView read both back.
        mHeaders[StdWorkoutDetailsCardLapDataType.TIME] =
                (StdTabViewItem) mViewHelper.findNonNull(R.id.swdcl_tabs_time);
        mHeaders[StdWorkoutDetailsCardLapDataType.TIME].setTag(StdWorkoutDetailsCardLapDataType.TIME);
        mHeaders[StdWorkoutDetailsCardLapDataType.TIME].setOnClickListener(mOnClickListenerTab);

        mHeaders[StdWorkoutDetailsCardLapDataType.DISTANCE] =
                (StdTabViewItem) mViewHelper.findNonNull(R.id.swdcl_tabs_distance);
        mHeaders[StdWorkoutDetailsCardLapDataType.DISTANCE].setTag(StdWorkoutDetailsCardLapDataType.DISTANCE);
        mHeaders[StdWorkoutDetailsCardLapDataType.DISTANCE].setOnClickListener(mOnClickListenerTab);

        mHeaders[StdWorkoutDetailsCardLapDataType.SPEED] =
                (StdTabViewItem) mViewHelper.findNonNull(R.id.swdcl_tabs_speed);
        mHeaders[StdWorkoutDetailsCardLapDataType.SPEED].setTag(StdWorkoutDetailsCardLapDataType.SPEED);
        mHeaders[StdWorkoutDetailsCardLapDataType.SPEED].setOnClickListener(mOnClickListenerTab);

        mHeaders[StdWorkoutDetailsCardLapDataType.CADENCE] =
                (StdTabViewItem) mViewHelper.findNonNull(R.id.swdcl_tabs_cadence);
        mHeaders[StdWorkoutDetailsCardLapDataType.CADENCE].setTag(StdWorkoutDetailsCardLapDataType.CADENCE);
        mHeaders[StdWorkoutDetailsCardLapDataType.CADENCE].setOnClickListener(mOnClickListenerTab);

        mHeaders[StdWorkoutDetailsCardLapDataType.HR] =
                (StdTabViewItem) mViewHelper.findNonNull(R.id.swdcl_tabs_hr);
        mHeaders[StdWorkoutDetailsCardLapDataType.HR].setTag(StdWorkoutDetailsCardLapDataType.HR);
        mHeaders[StdWorkoutDetailsCardLapDataType.HR].setOnClickListener(mOnClickListenerTab);

        mHeaders[StdWorkoutDetailsCardLapDataType.POWER] =
                (StdTabViewItem) mViewHelper.findNonNull(R.id.swdcl_tabs_power);
        mHeaders[StdWorkoutDetailsCardLapDataType.POWER].setTag(StdWorkoutDetailsCardLapDataType.POWER);
        mHeaders[StdWorkoutDetailsCardLapDataType.POWER].setOnClickListener(mOnClickListenerTab);

        StdWorkoutDetailsCardLapGraphView graphView =
                (StdWorkoutDetailsCardLapGraphView) mViewHelper.findNonNull(R.id.swdcl_lapgraph);
        graphView.setOnLapSelectionListener(mOnLapSelectionListener);
        // Hands the graph the same list instance used here, so its lap indexes line up with
        // mCurrentLapIndex.
        graphView.populateView(mLaps);

        // Draws the first state; the selected lap and data type keep their values across
        // repopulation and start at lap 0 and TIME.
        refreshView();
    }

    /**
     * Asks the graph to scroll to the given lap, but only when there are more than five laps. With
     * five or fewer laps no scroll is requested, and nothing happens when the card has no context.
     */
    private void autoScrollToLap(int lapIndex) {
        if (mLaps.size() <= 5) return;

        StdWorkoutDetailsCardLapGraphView graphView =
                (StdWorkoutDetailsCardLapGraphView) mViewHelper.findNonNull(R.id.swdcl_lapgraph);
        Context context = getContext();
        if (context != null) {
            graphView.autoScrollToPosition(context, lapIndex);
        }
    }

    /**
     * Moves one lap forward. With no laps lastLapIndex is -1, so the bound check below logs and
     * returns; at the last lap it also returns and leaves the index unchanged.
     */
    private void onNextLapClick() {
        if (mLaps.isEmpty()) {
            L.e("onNextLapClick no laps");
        }
        int lastLapIndex = mLaps.size() - 1;
        if (mCurrentLapIndex >= lastLapIndex) {
            L.e("onNextLapClick unexpected");
            return;
        }

        mCurrentLapIndex++;
        autoScrollToLap(mCurrentLapIndex);
        refreshView();
    }

    /**
     * Mirror of onNextLapClick that refuses to go below index 0; because the index starts at 0
     * this also stops an empty list.
     */
    private void onPreviousLapClick() {
        if (mLaps.isEmpty()) {
            L.e("onPreviousLapClick no laps");
        }
        if (mCurrentLapIndex == 0) {
            L.e("onPreviousLapClick unexpected");
            return;
        }
        mCurrentLapIndex--;
        autoScrollToLap(mCurrentLapIndex);

        refreshView();
    }

    /**
     * Repaints the whole card from the current state; the lint suppression covers String.format
     * being called without a Locale for the heart-rate and calorie strings.
     */
    @SuppressLint("DefaultLocale")
    private void refreshView() {

        final StdPeriod workout = getWorkout();
        // Without a workout nothing is updated, including tab highlights and arrows.
        if (workout == null) {
            L.e("refreshView no workout");
            return;
        }

        // Needs all six slots filled by populateView; the int is boxed, so equals compares it
        // against the Integer tags.
        for (StdTabViewItem tab : mHeaders) {
            tab.setHighlighted(tab.getTag().equals(mCurrentLapDataType));
        }

        // -1 is the fallback, so a return of exactly -1 means the workout lacks that channel; tab
        // visibility comes from the whole workout, not the current lap.
        boolean hasDistance = workout.getValue(
                CruxDataType.DISTANCE, CruxAvgType.LAST, -1.0) != -1;
        boolean hasCadence = workout.getValue(
                CruxDataType.CADENCE, CruxAvgType.LAST, -1.0) != -1;
        boolean hasHR = workout.getValue(
                CruxDataType.HEARTRATE, CruxAvgType.LAST, -1.0) != -1;
        boolean hasPower = workout.getValue(
                CruxDataType.POWER, CruxAvgType.LAST, -1.0) != -1;

        // The speed tab has no flag of its own and appears or hides with the distance tab.
        if (hasDistance) {
            mViewHelper.setVisible(
                    R.id.swdcl_tabs_distance,
                    R.id.swdcl_tabs_speed
            );
        } else {
            mViewHelper.setGone(
                    R.id.swdcl_tabs_distance,
                    R.id.swdcl_tabs_speed
            );
        }

        if (hasCadence) {
            mViewHelper.setVisible(R.id.swdcl_tabs_cadence);
        } else {
            mViewHelper.setGone(R.id.swdcl_tabs_cadence);
        }

        if (hasHR) {
            mViewHelper.setVisible(R.id.swdcl_tabs_hr);
        } else {
            mViewHelper.setGone(R.id.swdcl_tabs_hr);
        }

        if (hasPower) {
            mViewHelper.setVisible(R.id.swdcl_tabs_power);
        } else {
            mViewHelper.setGone(R.id.swdcl_tabs_power);
        }

        // The tab bar is removed only when TIME would be the sole visible tab.
        if (hasDistance || hasCadence || hasHR || hasPower) {
            mViewHelper.setVisible(R.id.swdcl_tabs);
        } else {
            mViewHelper.setGone(R.id.swdcl_tabs);
        }

        // A null lap stops the refresh after the tabs are updated but before the graph, rows and
        // arrows are touched.
        final StdPeriod lap = mLaps.get(mCurrentLapIndex);

        if (lap == null) {
            L.e("refreshView current lap is null");
            return;
        }

        StdWorkoutDetailsCardLapGraphView graphView =
                (StdWorkoutDetailsCardLapGraphView) mViewHelper.findNonNull(R.id.swdcl_lapgraph);

        // The graph gets both the index and the data type, so its bars follow the same selection
        // as the rows.
        graphView.refreshView(mCurrentLapIndex, mCurrentLapDataType);

        final StdFormatter fmt = StdApp.getManager(StdFormatter.class);
        final TextView item0Title = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item0_title);
        final TextView item1Title = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item1_title);
        final TextView item2Title = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item2_title);
        final TextView item3Title = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item3_title);
        final TextView item4Title = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item4_title);
        final TextView item0Value = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item0_value);
        final TextView item1Value = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item1_value);
        final TextView item2Value = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item2_value);
        final TextView item3Value = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item3_value);
        final TextView item4Value = (TextView) mViewHelper.findNonNull(R.id.swdcl_data_item4_value);

        // English fallback used only when no context or resources exist; the lap number is
        // 1-based, e.g. index 2 gives "Lap 3".
        String lapString = "Lap";
        Context context = getContext();
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                lapString = resources.getString(R.string.history_lap_lap);
            }
        }
        String lapTitle = lapString + " " + (mCurrentLapIndex + 1);
        // Accumulated durations are cast to long before formatting, which drops any fractional
        // part.
        String durationString = fmt.fmtDuration((long) lap.getValue(
                CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0));
        String pausedDurationString = fmt.fmtDuration((long) lap.getValue(
                CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, 0));
        // Missing channels fall back to 0.0 here, unlike the -1 probes above, so a lap without
        // distance shows a formatted zero.
        String distanceString = fmt.format(CruxDataType.DISTANCE,
                lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0),
                null,
                "[v]");
        String ascentString = fmt.format(CruxDataType.ASCENT,
                lap.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0.0),
                null,
                "[v]");
        // The heart-rate value is scaled by 60 before display, e.g. 2.5 becomes "150"; a zero or
        // missing average shows "NA" instead of "0".
        double avgHR = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0) * 60;
        String avgHRString = String.format("%.0f", avgHR);
        if ( avgHR <= 0 ) {
            avgHRString = "NA";
        }
        // The average is distance with ACCUM_OVER_TIME formatted as SPEED, while the maximum reads
        // the SPEED channel directly; cadence and power below follow the same pattern with REVS
        // and WORK.
        String avgSpeedString = fmt.format(CruxDataType.SPEED,
                lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0),
                null,
                "[v]");
        String maxSpeedString = fmt.format(CruxDataType.SPEED,
                lap.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0),
                null,
                "[v]");
        double maxHR = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX, 0) * 60;
        String maxHRString = String.format("%.0f", maxHR);
        if ( maxHR <= 0 ) {
            maxHRString = "NA";
        }
        // Calories are rounded to whole numbers, e.g. 152.6 gives "153 CAL"; zero or below shows
        // "NA".
        double calories = lap.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0);
        String caloriesString = String.format("%.0f CAL", calories);
        if ( calories <= 0 ) {
            caloriesString = "NA";
        }
        String avgCadenceString = fmt.format(CruxDataType.CADENCE,
                lap.getValue(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, 0.0),
                null,
                "[v]");
        String maxCadenceString = fmt.format(CruxDataType.CADENCE,
                lap.getValue(CruxDataType.CADENCE, CruxAvgType.MAX, 0.0),
                null,
                "[v]");
        String avgPowerString = fmt.format(CruxDataType.POWER,
                lap.getValue(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME, 0.0),
                null,
                "[v]");
        String maxPowerString = fmt.format(CruxDataType.POWER,
                lap.getValue(CruxDataType.POWER, CruxAvgType.MAX, 0.0),
                null,
                "[v]");
        // Normalized power reads the lap's LAST value of POWER_BIKE_NP rather than an
        // accumulation.
        String normPowerString = fmt.format(CruxDataType.POWER_BIKE_NP,
                lap.getValue(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, 0.0),
                null,
                "[v]");

        // Rows 0 and 1 are the same for every tab: the lap title with active duration, then
        // distance.
        item0Title.setText(lapTitle);
        item0Value.setText(durationString);
        item1Title.setText(R.string.history_lap_distance);
        item1Value.setText(distanceString);

        // Rows 2 and 3 are hidden with setInvisible rather than setGone, so they keep their space
        // and row 4 stays in place; a hidden row keeps whatever text it last had.
        switch (mCurrentLapDataType) {

            case StdWorkoutDetailsCardLapDataType.CADENCE:
                mViewHelper.setVisible(R.id.swdcl_data_item2);
                mViewHelper.setVisible(R.id.swdcl_data_item3);

                item2Title.setText(R.string.history_lap_average);
                item2Value.setText(avgCadenceString);
                item3Title.setText(R.string.history_lap_max);
                item3Value.setText(maxCadenceString);
                item4Title.setText(R.string.history_lap_ascent);
                item4Value.setText(ascentString);
                break;
            // Distance has no average/max pair, so only row 4 is filled.
            case StdWorkoutDetailsCardLapDataType.DISTANCE:
                mViewHelper.setInvisible(R.id.swdcl_data_item2);
                mViewHelper.setInvisible(R.id.swdcl_data_item3);

                item4Title.setText(R.string.history_lap_ascent);
                item4Value.setText(ascentString);
                break;
            case StdWorkoutDetailsCardLapDataType.HR:
                mViewHelper.setVisible(R.id.swdcl_data_item2);
                mViewHelper.setVisible(R.id.swdcl_data_item3);

                item2Title.setText(R.string.history_lap_average);
                item2Value.setText(avgHRString);
                item3Title.setText(R.string.history_lap_max);
                item3Value.setText(maxHRString);
                item4Title.setText(R.string.history_lap_calories);
                item4Value.setText(caloriesString);
                break;
            case StdWorkoutDetailsCardLapDataType.POWER:
                mViewHelper.setVisible(R.id.swdcl_data_item2);
                mViewHelper.setVisible(R.id.swdcl_data_item3);

                item2Title.setText(R.string.history_lap_average);
                item2Value.setText(avgPowerString);
                item3Title.setText(R.string.history_lap_max);
                item3Value.setText(maxPowerString);
                item4Title.setText(R.string.history_lap_normalized);
                item4Value.setText(normPowerString);
                break;
            case StdWorkoutDetailsCardLapDataType.SPEED:
                mViewHelper.setVisible(R.id.swdcl_data_item2);
                mViewHelper.setVisible(R.id.swdcl_data_item3);

                item2Title.setText(R.string.history_lap_average);
                item2Value.setText(avgSpeedString);
                item3Title.setText(R.string.history_lap_max);
                item3Value.setText(maxSpeedString);
                item4Title.setText(R.string.history_lap_ascent);
                item4Value.setText(ascentString);
                break;

            // Time puts the paused duration in row 2 and hides row 3.
            case StdWorkoutDetailsCardLapDataType.TIME:
                mViewHelper.setVisible(R.id.swdcl_data_item2);
                mViewHelper.setInvisible(R.id.swdcl_data_item3);

                item2Title.setText(R.string.history_lap_paused);
                item2Value.setText(pausedDurationString);
                item4Title.setText(R.string.history_lap_ascent);
                item4Value.setText(ascentString);
                break;

        }

        // The arrows hide at the ends, matching the guards in the click handlers; with a single
        // lap both are hidden.
        if (mCurrentLapIndex == 0) {
            mViewHelper.setInvisible(R.id.swdcl_prevLap);
        } else {
            mViewHelper.setVisible(R.id.swdcl_prevLap);
        }
        if (mCurrentLapIndex == (mLaps.size() - 1)) {
            mViewHelper.setInvisible(R.id.swdcl_nextLap);
        } else {
            mViewHelper.setVisible(R.id.swdcl_nextLap);
        }

    }

    /**
     * Integer constants for the tabs; the values also serve as indexes into mHeaders and as the
     * tags on the tab views, so they must stay distinct within 0..5.
     */
    public static class StdWorkoutDetailsCardLapDataType {
        public static final int TIME = 0;
        public static final int DISTANCE = 1;
        public static final int SPEED = 2;
        public static final int CADENCE = 3;
        public static final int HR = 4;
        public static final int POWER = 5;

        /**
         * Source-only annotation that lets lint check that fields and parameters marked with it
         * hold one of these six values.
         */
        @IntDef({
                TIME,
                DISTANCE,
                SPEED,
                CADENCE,
                HR,
                POWER,
        })
        @Retention(RetentionPolicy.SOURCE)
        @interface StdWorkoutDetailsCardLapDataTypeEnum {
        }
    }

}
