/*
 * Builds a workout history card that shows one metric of a workout as a line chart together with
 * up to four summary slots, each holding a value text and a units text. populateView binds the
 * title, fills the summary slots through populateSummaryData, and then does one of three things:
 * it shows the loading view while getData() is still null, it hides the chart container when the
 * graph data yields no data sets, or it passes the LineData to the chart. Chart styling runs once
 * per card instance, guarded by mChartSetup. The graph type given at construction sets the card
 * type, which workout values the summary reads, and how y-axis labels are formatted.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxUnits;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.view.StdListViewTitle;

/**
 * Card whose content is one line chart plus summary values, configured entirely by its
 * StdWorkoutDetailsCardLineGraphType.
 */
public class StdWorkoutDetailsCardLineGraph extends StdWorkoutDetailsCard {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutDetailsCardLineGraph");

    /**
     * Set on the first populateView call that has chart data, so the axis, legend and viewport
     * setup below runs only once for this card object.
     */
    private boolean mChartSetup = false;

    @Nullable
    private StdListViewTitle mTitleView;

    /**
     * Selects the summary case, hides the left axis for GEAR, and switches the axis label
     * formatting for SPEED.
     */
    @NonNull
    private final StdWorkoutDetailsCardLineGraphType mGraphType;

    /**
     * The card type passed to the parent comes from the graph type, so getCardType() later matches
     * the graph shown.
     */
    public StdWorkoutDetailsCardLineGraph(@NonNull Parent parent, @NonNull StdWorkoutDetailsCardLineGraphType graphType) {
        super(parent, graphType.getCardType());
        mGraphType = graphType;
    }

    @Override
    public void populateView(@NonNull View contentView) {
        final Context context = getContext();
        // Without a context the colors below cannot be resolved, so the method returns before
        // touching any view.
        if (context == null) {
            L.e("populateView no context");
            return;
        }

        // Assigned before populateSummaryData runs, because that method checks this field before
        // setting a title line.
        mTitleView = contentView.findViewById(R.id.swdclg_title);
        View chartContainer = contentView.findViewById(R.id.swdclg_chart_container);
        LineChart mLineChart = contentView.findViewById(R.id.swdclg_chart);

        View mLoadingView = contentView.findViewById(R.id.swdclg_loading);

        StdWorkoutDetailsCardType cardViewId = getCardType();
        mTitleView.setCardType(cardViewId);

        // Runs before the data check, so the summary slots are filled even while the graph is
        // still loading; apart from GEAR they read from the workout period, not from getData().
        populateSummaryData(contentView, mGraphType);

        StdWorkoutDetailsData data = getData();

        // A null result means the graph data has not arrived yet; the chart is left as it is and a
        // later call with data hides the loading view.
        if (data == null) {
            // Loading
            mLoadingView.setVisibility(View.VISIBLE);
            L.i("populateView no graph data yet");
            return;
        }

        mLoadingView.setVisibility(View.GONE);

        LineData lineData = data.getGraphData().createLineData(mGraphType);

        // A null LineData or one with zero data sets removes the whole chart container rather than
        // drawing an empty chart.
        if ((lineData == null) || (lineData.getDataSetCount() <= 0)) {
            L.i("populateView no graph points, hide graph");
            chartContainer.setVisibility(View.GONE);
            return;
        }

        // The flag is set before configuring, and the configuration is applied to the chart found
        // in the content view passed on this first call.
        if (!mChartSetup) {
            mChartSetup = true;

            final int backgroundColor = ContextCompat.getColor(context, R.color.std_background);
            final int foregroundColor = ContextCompat.getColor(context, R.color.std_foreground);

            // Touch is off, so the chart is a static picture; Y scaling is still enabled on the
            // chart object.
            mLineChart.setTouchEnabled(false);
            mLineChart.setScaleYEnabled(true);
            mLineChart.setDescription(null);
            mLineChart.setDrawBorders(false);
            mLineChart.setDrawGridBackground(false);
            mLineChart.setDrawingCacheBackgroundColor(backgroundColor);
            // An empty no-data text keeps the chart blank instead of showing a message if it is
            // ever drawn without data.
            mLineChart.setNoDataText("");
            mLineChart.setSoundEffectsEnabled(false);
            // Fixed offsets (left 0, top 10, right 0, bottom 0) make the chart use these values
            // instead of computing offsets from its axes and labels.
            mLineChart.setViewPortOffsets(0, 10, 0, 0);

            Legend legend = mLineChart.getLegend();
            legend.setEnabled(false);

            YAxis leftAxis = mLineChart.getAxisLeft();
            // The gear graph has no left axis labels; every other type shows them.
            leftAxis.setEnabled(mGraphType != StdWorkoutDetailsCardLineGraphType.GEAR);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            // Pinning the minimum to 0 puts a 0 label at the bottom, which IntValueFormatter turns
            // into an empty string.
            leftAxis.setAxisMinimum(0);
            leftAxis.setDrawLabels(true);
            leftAxis.setDrawTopYLabelEntry(true);
            // Four labels are requested, and the top entry is drawn as well.
            leftAxis.setLabelCount(4);
            leftAxis.setTextColor(foregroundColor);
            leftAxis.setTextSize(12);
            // Labels sit inside the plot area, which fits the zero left offset set above.
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

            leftAxis.setValueFormatter(new StdWorkoutDetailsCardLineGraph.IntValueFormatter());

            // Both the right axis and the x axis are disabled, so the left axis carries the only
            // labels on the chart.
            YAxis rightAxis = mLineChart.getAxisRight();
            rightAxis.setEnabled(false);
            rightAxis.setStartAtZero(false);

            XAxis xAxis = mLineChart.getXAxis();
            xAxis.setEnabled(false);
        }

        // New data is set on every call, even after setup has run, and invalidate forces the
        // redraw.
        mLineChart.setData(lineData);

        mLineChart.invalidate();
    }

    /**
     * Fills the four summary slots (layout, value text, units text) for the given graph type from
     * aggregates of the workout period, obtained through getValue with a data type, an aggregate
     * type and 0.
     */
    private void populateSummaryData(@NonNull View contentView, @NonNull StdWorkoutDetailsCardLineGraphType lineGraphType) {
        StdPeriod workout = getWorkout();
        // Without a workout period no slot is changed, and the title keeps the value set by
        // setCardType.
        if (workout == null) {
            L.e("populateSummaryData no workout");
            return;
        }

        View mItemLayout1 = contentView.findViewById(R.id.std_workout_details_card_layout_1);
        View mItemLayout2 = contentView.findViewById(R.id.std_workout_details_card_layout_2);
        View mItemLayout3 = contentView.findViewById(R.id.std_workout_details_card_layout_3);
        View mItemLayout4 = contentView.findViewById(R.id.std_workout_details_card_layout_4);

        TextView mItemValue1 = contentView.findViewById(R.id.std_workout_details_card_value_1);
        TextView mItemValue2 = contentView.findViewById(R.id.std_workout_details_card_value_2);
        TextView mItemValue3 = contentView.findViewById(R.id.std_workout_details_card_value_3);
        TextView mItemValue4 = contentView.findViewById(R.id.std_workout_details_card_value_4);

        TextView mItemUnits1 = contentView.findViewById(R.id.std_workout_details_card_units_1);
        TextView mItemUnits2 = contentView.findViewById(R.id.std_workout_details_card_units_2);
        TextView mItemUnits3 = contentView.findViewById(R.id.std_workout_details_card_units_3);
        TextView mItemUnits4 = contentView.findViewById(R.id.std_workout_details_card_units_4);

        final StdFormatter fmt = StdFormatter.get();

        // In each case INVISIBLE keeps a slot's space while GONE removes it from the layout, so
        // the cases that use slots 2 and 3 with INVISIBLE edges keep those two in the same
        // positions as in four-slot cases. A graph type with no case leaves the slots unchanged.
        switch (lineGraphType) {
            case SPEED: {
                int type = workout.getCruxWorkoutType();
                // Runs get pace units and other workouts get speed units, and the same units also
                // go to the axis labels through IntValueFormatter.
                int stdUnits = getStdUnitsForSpeed(type);

                if (CruxWorkoutType.isRun(type) && (mTitleView != null)) {
                    mTitleView.setLine1(R.string.history_card_title_pace_graph);
                }

                // Only slots 2 and 3 are used; 1 and 4 keep their space.
                mItemLayout1.setVisibility(View.INVISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.INVISIBLE);

                double totalDistanceValue = workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0);
                double speedMaxValue = workout.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0);

                // Both strings use the "[v]" pattern, and the units text views hold the AVERAGE
                // and MAX labels instead.
                String totalDistance = fmt.format(CruxDataType.SPEED, totalDistanceValue, stdUnits, "[v]");
                String speedMax = fmt.format(CruxDataType.SPEED, speedMaxValue, stdUnits, "[v]");

                mItemValue2.setText(totalDistance);
                mItemUnits2.setText(R.string.average_upper);

                mItemValue3.setText(speedMax);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }

            case HEARTRATE: {
                mItemLayout1.setVisibility(View.VISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                // Three slots are used and slot 4 is collapsed.
                mItemLayout4.setVisibility(View.GONE);

                double heartAvgValue = workout.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, 0);
                double heartMaxValue = workout.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX, 0);
                double caloriesValue = workout.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0);

                // A null units argument is passed for heart rate and calories, unlike SPEED and
                // TEMPERATURE, which pass units chosen from the user configuration.
                String heartAvg = fmt.format(CruxDataType.HEARTRATE, heartAvgValue, null, "[v]");
                String heartMax = fmt.format(CruxDataType.HEARTRATE, heartMaxValue, null, "[v]");
                String calories = fmt.format(CruxDataType.CALORIES, caloriesValue, null, "[v]");

                mItemValue1.setText(heartAvg);
                mItemUnits1.setText(R.string.average_upper);

                mItemValue2.setText(heartMax);
                mItemUnits2.setText(R.string.max_upper);

                mItemValue3.setText(calories);
                mItemUnits3.setText(R.string.calories_upper);

                break;
            }

            case CADENCE_BIKE:
            case CADENCE_RUN: {
                mItemLayout1.setVisibility(View.INVISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.INVISIBLE);

                double totalRevsValue = workout.getValue(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, 0);
                double cadenceMaxValue = workout.getValue(CruxDataType.CADENCE, CruxAvgType.MAX, 0);

                // Only the formatting type depends on run versus bike cadence; the values above
                // are read with REVS and CADENCE in both cases.
                CruxDataType dt = lineGraphType == StdWorkoutDetailsCardLineGraphType.CADENCE_RUN ? CruxDataType.CADENCE_RUN : CruxDataType.CADENCE;

                String totalRevs = fmt.format(dt, totalRevsValue, null, "[v]");
                String cadenceMax = fmt.format(dt, cadenceMaxValue, null, "[v]");

                mItemValue2.setText(totalRevs);
                mItemUnits2.setText(R.string.average_upper);

                mItemValue3.setText(cadenceMax);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }

            case ELEVATION: {
                // Not implemented yet

                mItemLayout1.setVisibility(View.VISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.VISIBLE);

                mItemValue1.setText(R.string.na_upper);
                mItemUnits1.setText(R.string.climb);

                mItemValue2.setText(R.string.na_upper);
                mItemUnits2.setText(R.string.desc_upper);

                mItemValue3.setText(R.string.na_upper);
                mItemUnits3.setText(R.string.max_elev_upper);

                mItemValue4.setText(R.string.na_upper);
                mItemUnits4.setText(R.string.min_elev_upper);

                break;
            }

            case POWER: {
                mItemLayout1.setVisibility(View.INVISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.INVISIBLE);

                double powerTotalValue = workout.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, 0);
                double powerMaxValue = workout.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX, 0);

                // The power cases use the "[v] [U]" pattern, while most other cases use "[v]".
                String powerTotal = fmt.format(CruxDataType.POWER_BIKE, powerTotalValue, null, "[v] [U]");
                String powerMax = fmt.format(CruxDataType.POWER_BIKE, powerMaxValue, null, "[v] [U]");

                mItemValue2.setText(powerTotal);
                mItemUnits2.setText(R.string.average_upper);

                mItemValue3.setText(powerMax);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }

            case POWER_BIKE_LR_BALANCE: {
                // Slot 1 is GONE here, so slots 2 to 4 take the freed space.
                mItemLayout1.setVisibility(View.GONE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.VISIBLE);

                double totalWorkValue = workout.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, 0);
                double powerMaxValue = workout.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX, 0);
                double lrBalanceValue = workout.getValue(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, 0);

                String totalWorkBike = fmt.format(CruxDataType.POWER_BIKE, totalWorkValue, null, "[v] [U]");
                String powerMax = fmt.format(CruxDataType.POWER_BIKE, powerMaxValue, null, "[v] [U]");
                // The left/right balance is formatted with its own data type and the "[v]"
                // pattern, unlike the two power values beside it.
                String lrBalance = fmt.format(CruxDataType.POWER_BIKE_LR_BALANCE, lrBalanceValue, null, "[v]");

                mItemUnits2.setText(R.string.average_upper);
                mItemValue2.setText(totalWorkBike);

                mItemUnits3.setText(R.string.max_upper);
                mItemValue3.setText(powerMax);

                mItemUnits4.setText(R.string.lr_balance_upper);
                mItemValue4.setText(lrBalance);

                break;
            }

            case TEMPERATURE: {

                // The temperature units follow the user's metric setting for temperature, which is
                // separate from the speed and distance setting used by getStdUnitsForSpeed.
                int stdUnits = StdCfgManager.get().isUserMetric_Temperature() ? CruxUnits.TEMP_DEGC : CruxUnits.TEMP_DEGF;

                if (mTitleView != null) {
                    mTitleView.setLine1(R.string.workout_details_title_temperature);
                }

                mItemLayout1.setVisibility(View.VISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.GONE);

                // Average, maximum and minimum are read from the same TEMPERATURE data type; the
                // slots then show them in min, avg, max order from left to right.
                double tempAvgValue = workout.getValue(CruxDataType.TEMPERATURE, CruxAvgType.AVG, 0);
                double tempMaxValue = workout.getValue(CruxDataType.TEMPERATURE, CruxAvgType.MAX, 0);
                double tempMinValue = workout.getValue(CruxDataType.TEMPERATURE, CruxAvgType.MIN, 0);

                String tempMin = fmt.format(CruxDataType.TEMPERATURE, tempMinValue, stdUnits, "[v]");
                String tempAvg = fmt.format(CruxDataType.TEMPERATURE, tempAvgValue, stdUnits, "[v]");
                String tempMax = fmt.format(CruxDataType.TEMPERATURE, tempMaxValue, stdUnits, "[v]");

                mItemValue1.setText(tempMin);
                mItemUnits1.setText(R.string.min_upper);

                mItemValue2.setText(tempAvg);
                mItemUnits2.setText(R.string.average_upper);

                mItemValue3.setText(tempMax);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }

            case HEMOGLOBIN_SATURATED_PERCENT: {
                // Not implemented yet

                mItemLayout1.setVisibility(View.INVISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.INVISIBLE);

                mItemUnits2.setText(R.string.average_upper);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }

            case GROUND_CONTACT_TIME: {
                mItemLayout1.setVisibility(View.VISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.GONE);

                double minValue = workout.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MIN, 0);
                double maxValue = workout.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MAX, 0);
                double avgValue = workout.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.AVG, 0);

                // Ground contact time is always shown in milliseconds, and the "[v] [u]" pattern
                // is used for min, max and average.
                String min = fmt.format(CruxDataType.MA_GCT_MS, minValue, CruxUnits.MILLISECONDS, "[v] [u]");
                String max = fmt.format(CruxDataType.MA_GCT_MS, maxValue, CruxUnits.MILLISECONDS, "[v] [u]");
                String avg = fmt.format(CruxDataType.MA_GCT_MS, avgValue, CruxUnits.MILLISECONDS, "[v] [u]");

                mItemValue1.setText(min);
                mItemUnits1.setText(R.string.min_upper);

                mItemValue2.setText(avg);
                mItemUnits2.setText(R.string.average_upper);

                mItemValue3.setText(max);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }


            case RUNNING_SMOOTHNESS: {
                mItemLayout1.setVisibility(View.VISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.GONE);

                double minValue = workout.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MIN, 0);
                double maxValue = workout.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MAX, 0);
                double avgValue = workout.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.AVG, 0);

                // Smoothness passes null units and the "[v]" pattern, unlike the ground contact
                // and oscillation cases next to it.
                String min = fmt.format(CruxDataType.MA_SMOOTHNESS, minValue, null, "[v]");
                String max = fmt.format(CruxDataType.MA_SMOOTHNESS, maxValue, null, "[v]");
                String avg = fmt.format(CruxDataType.MA_SMOOTHNESS, avgValue, null, "[v]");

                mItemValue1.setText(min);
                mItemUnits1.setText(R.string.min_upper);

                mItemValue2.setText(avg);
                mItemUnits2.setText(R.string.average_upper);

                mItemValue3.setText(max);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }

            case VERTICAL_OSCILLATION: {
                mItemLayout1.setVisibility(View.VISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.GONE);

                double minValue = workout.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MIN, 0);
                double maxValue = workout.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MAX, 0);
                double avgValue = workout.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.AVG, 0);

                // Vertical oscillation is always shown in centimetres.
                String min = fmt.format(CruxDataType.MA_VERT_OCS_CM, minValue, CruxUnits.CM, "[v] [u]");
                String max = fmt.format(CruxDataType.MA_VERT_OCS_CM, maxValue, CruxUnits.CM, "[v] [u]");
                String avg = fmt.format(CruxDataType.MA_VERT_OCS_CM, avgValue, CruxUnits.CM, "[v] [u]");

                mItemValue1.setText(min);
                mItemUnits1.setText(R.string.min_upper);

                mItemValue2.setText(avg);
                mItemUnits2.setText(R.string.average_upper);

                mItemValue3.setText(max);
                mItemUnits3.setText(R.string.max_upper);

                break;
            }

            case GEAR: {
                mItemLayout1.setVisibility(View.VISIBLE);
                mItemLayout2.setVisibility(View.VISIBLE);
                mItemLayout3.setVisibility(View.VISIBLE);
                mItemLayout4.setVisibility(View.VISIBLE);

                // Gear figures come from the graph data, not the workout period, so while
                // getData() is null the value texts are left as they were and only the unit labels
                // are set.
                StdWorkoutDetailsData data = getData();
                if (data != null) {
                    StdWorkoutDetailsDataLineGraph dataGraph = data.getGraphData();
                    // Slot 1 shows the sum of both change counts; for example, 3 front and 12 rear
                    // changes show "15" here, with "3" and "12" in slots 3 and 4.
                    mItemValue1.setText(String.valueOf(dataGraph.getGearChangeCountFront() + dataGraph.getGearChangeCountRear()));
                    mItemValue2.setText(dataGraph.getFavoriteGearName());
                    mItemValue3.setText(String.valueOf(dataGraph.getGearChangeCountFront()));
                    mItemValue4.setText(String.valueOf(dataGraph.getGearChangeCountRear()));
                }
                mItemUnits1.setText(R.string.history_gears_total);
                mItemUnits2.setText(R.string.history_gears_favourite);
                mItemUnits3.setText(R.string.history_gears_front);
                mItemUnits4.setText(R.string.history_gears_rear);

                break;
            }
        }
    }

    /**
     * Picks the display units for speed values from the workout type and the user's speed/distance
     * setting; for example, a run with metric units gives MIN_PER_KM, and a non-run with imperial
     * units gives MPH.
     */
    private static int getStdUnitsForSpeed(int type) {
        final StdCfgManager cfg = StdCfgManager.get();

        boolean isMetric = cfg.isUserMetric_SpeedDistance();

        int result;

        // Runs use pace units, other workouts use speed units
        if (CruxWorkoutType.isRun(type)) {
            result = isMetric ? CruxUnits.MIN_PER_KM : CruxUnits.MIN_PER_MI;
        } else {
            result = isMetric ? CruxUnits.KPH : CruxUnits.MPH;
        }

        return result;
    }

    /**
     * Non-static inner class, so it reads mGraphType and the card's workout each time a label is
     * formatted; the shown code registers it only as the left axis formatter.
     */
    private class IntValueFormatter implements IAxisValueFormatter, IValueFormatter {

        @Nullable
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return null;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The cast drops the fraction, so 37.8 gives 37, and any value that truncates to 0,
            // such as 0.6 or -0.4, gives an empty label.
            int intValue = (int) value;

            if (intValue == 0) {
                return "";
            }

            // For SPEED the original float, not the truncated int, is formatted in the same units
            // as the summary slots, so axis labels and summary values use matching units.
            if (mGraphType == StdWorkoutDetailsCardLineGraphType.SPEED) {

                StdPeriod workout = getWorkout();
                // With no workout period the type falls back to 0, and that 0 is passed to
                // CruxWorkoutType.isRun.
                int type = (workout != null) ? workout.getCruxWorkoutType() : 0;
                int stdUnits = getStdUnitsForSpeed(type);

                final StdFormatter fmt = StdFormatter.get();
                return fmt.format(CruxDataType.SPEED, value, stdUnits, "[v]");
            }

            // All other graph types show the truncated whole number, for example "120" for 120.9.
            return String.valueOf(intValue);
        }
    }
}
