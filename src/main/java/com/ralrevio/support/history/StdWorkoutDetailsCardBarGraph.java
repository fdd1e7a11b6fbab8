/*
 * Shows a workout's time in each heart-rate or power zone as a bar chart card, one bar per zone.
 * populateView styles the chart only on its first call, then on every call rebuilds the bars from
 * the workout's accumulated zone times, saves their count and total, and colors each bar by zone.
 * Tapping a bar sends the entry through the value-selected listener to the marker view. The
 * marker's text comes from getMarkerText, so it depends on the count and total saved by the latest
 * populateView. Zone ranges in that text come from the zone definitions the card holds, when
 * present.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.resources.StdZoneHeartrate;
import com.ralrevio.support.resources.StdZonePower;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.view.StdListViewTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StdWorkoutDetailsCardBarGraph extends StdWorkoutDetailsCard {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutDetailsCard");

    @NonNull
    private final StdWorkoutDetailsCardBarGraphType mGraphType;

    @Nullable
    private ZoneTracker.ZoneDef[] mHrZones = null;

    @Nullable
    private ZoneTracker.ZoneDef[] mPwrZones = null;

    /**
     * Sum of all bar heights in milliseconds from the latest populateView, used as the divisor for
     * each bar's percentage in the marker.
     */
    private float mTimeInAllZonesMs = 0;

    /**
     * Set on the first populateView so chart styling, listener and marker are applied once per
     * card; later calls only replace the data.
     */
    private boolean mChartSetup = false;

    /**
     * Number of bars from the latest populateView: 5 for heart rate, 6 to 8 for power. It is
     * passed on as the number of colors and used to pick power zone names.
     */
    private int mBarCount;

    public StdWorkoutDetailsCardBarGraph(@NonNull Parent parent, @NonNull StdWorkoutDetailsCardBarGraphType graphType) {
        super(parent, graphType.getCardType());
        mGraphType = graphType;

        StdWorkoutDetailsData data = parent.getStdWorkoutDetailsData();

        if (data != null) {
            mHrZones =  data.getHrZones();
        }
    }

    @Override
    public void populateView(@NonNull View cardView) {

        // This check and the workout check below return before the loading view is hidden, so a
        // card without context or workout keeps showing its loading state.
        Context context = getContext();

        if (context == null) {
            L.e("populateView no context");
            return;
        }

        StdPeriod workout = getWorkout();

        if (workout == null) {
            L.e("populateView no workout");
            return;
        }

        StdWorkoutDetailsCardType cardType = getCardType();

        if (!mChartSetup) {
            mChartSetup = true;

            StdListViewTitle cardTitleView = cardView.findViewById(R.id.swdcbg_title);
            cardTitleView.setCardType(cardType);

            BarChart chart = cardView.findViewById(R.id.swdcbg_chart);

            // Touch stays on so bars can be tapped and highlighted, while the drag, scale and
            // double-tap zoom settings below keep the chart fixed.
            chart.setTouchEnabled(true);
            chart.setDescription(null);
            chart.setDrawBorders(false);

            int backgroundColor = ContextCompat.getColor(context, R.color.std_background);
            int foregroundColor = ContextCompat.getColor(context, R.color.std_foreground);

            chart.setDrawGridBackground(false);
            chart.setDrawingCacheBackgroundColor(backgroundColor);
            chart.setNoDataText("");
            chart.setSoundEffectsEnabled(false);
            chart.setExtraBottomOffset(6);
            chart.setDrawBorders(false);
            chart.getLegend().setEnabled(false);

            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);
            chart.setDoubleTapToZoomEnabled(false);

            // Only the bottom x-axis is drawn, labelled with the bars' 1-based zone numbers; both
            // y-axes are hidden, so bar heights carry no scale.
            XAxis xAxis = chart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setDrawLabels(true);
            xAxis.setTextColor(foregroundColor);
            xAxis.setTextSize(14);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(false);

            YAxis yAxisLeft = chart.getAxisLeft();
            yAxisLeft.setEnabled(false);

            YAxis yAxisRight = chart.getAxisRight();
            yAxisRight.setEnabled(false);

            // The listener hands each selected entry to this same marker instance, which formats
            // its text.
            chart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);

            mMyMarkerView = new MyMarkerView(context);

            chart.setMarkerView(mMyMarkerView);
        }

        View loading = cardView.findViewById(R.id.swdcbg_loading);
        BarChart chart = cardView.findViewById(R.id.swdcbg_chart);

        // Hidden on every call that gets this far, even when all zone times are zero.
        loading.setVisibility(View.GONE);

        List<BarEntry> entries = getBarEntries(workout, mGraphType);

        mBarCount = entries.size();

        // Reset before summing so repeated populateView calls do not carry totals over from
        // earlier data.
        mTimeInAllZonesMs = 0;

        for (BarEntry entry : entries) {
            mTimeInAllZonesMs += entry.getY();
        }

        BarDataSet barDataSet = new BarDataSet(entries, null);
        // One color per bar in entry order, so the bar with x value 1 gets zone index 0's color.
        barDataSet.setColors(getBarColors(context, mGraphType, mBarCount));
        barDataSet.setDrawValues(false);
        BarData bardata = new BarData(barDataSet);
        chart.setData(bardata);
        // Widens the x range by half a bar on each side so the outer bars are not clipped.
        chart.setFitBars(true);
        chart.invalidate();
    }

    @NonNull
    private Spannable getMarkerText(@NonNull Entry entry) {
        final Context context = getContext();
        switch (mGraphType) {
            case TIZ_HR:
            case TIZ_PWR:
                int zoneNumber = (int)entry.getX();

                float barTime = entry.getY();
                // Whole seconds are truncated, not rounded, so 59999 ms shows as 0:59.
                int barTimeSecond = (int) (barTime / 1000.0f);
                int barTimeMinute = barTimeSecond / 60;
                int barOverageSeconds = barTimeSecond - (barTimeMinute * 60);
                String barTimeMinuteSec = String.format(Locale.US, "%d:%02d", barTimeMinute, barOverageSeconds);

                float barPercent = (barTime * 100.0f) / mTimeInAllZonesMs;
                String barPercentStr = String.format(Locale.US, "%.0f%%", barPercent);

                // Bar x values are 1-based zone numbers; names and ranges use 0-based indexes.
                int zoneIndex = (int) entry.getX() - 1;

                StringBuilder sb = new StringBuilder();
                sb.append(getZoneName(context, mGraphType, zoneIndex, mBarCount).replaceAll(" ", "\n"));
                sb.append("\n");

                String zoneRange = getZoneRange(mGraphType, zoneIndex);
                if (zoneRange != null) {
                    sb.append(zoneRange);
                    sb.append("\n");
                }

                // Marks where the uncolored part of the text begins.
                int start = sb.length();

                sb.append(barPercentStr);
                sb.append("\n");
                sb.append(barTimeMinuteSec);

                Spannable markerSpannable = new SpannableString(sb.toString());

                int color = getZoneColor(context, mGraphType, zoneNumber);

                // Colors only the name and range lines; percentage and time keep the text view's
                // own color.
                markerSpannable.setSpan(new ForegroundColorSpan(color), 0, start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                return markerSpannable;
            default:
                Logger.assert_(mGraphType.name());
                return new SpannableString("");
        }
    }

    @Nullable
    private String getZoneRange(@NonNull StdWorkoutDetailsCardBarGraphType graphType, int index) {
        switch (graphType) {
            case TIZ_PWR:
                if (mPwrZones != null) {
                    ZoneTracker.ZoneDef zoneDef = mPwrZones[index];
                    // The power range joins floor and ceiling as they are, with no unit.
                    return zoneDef.getFloor() + "-" + zoneDef.getCeil();
                }
                break;
            case TIZ_HR:
                if (mHrZones != null) {
                    ZoneTracker.ZoneDef zoneDef = mHrZones[index];

                    // The last heart-rate zone is open-ended, so only its floor is shown, e.g.
                    // "170+ BPM"; other zones show floor and ceiling truncated to integers, e.g.
                    // 120.6 and 139.9 as "120-139 BPM".
                    if (index >= mHrZones.length - 1) {
                        return (int) zoneDef.getFloor() + "+ BPM";
                    } else {
                        return (int) zoneDef.getFloor() + "-" + (int) zoneDef.getCeil() + " BPM";
                    }
                }
                break;
        }
        return null;
    }

    /***
     * Bar Graph
     ***/

    @NonNull
    private static int[] getBarColors(@NonNull Context context, @NonNull StdWorkoutDetailsCardBarGraphType graphType, int size) {
        // Fills one color per bar index 0..size-1 from the matching zone palette; unknown types
        // get an empty array.
        switch (graphType) {
            case TIZ_HR:
                int[] barCols = new int[size];
                for (int ii = 0; ii < size; ii++) {
                    barCols[ii] = StdZoneHeartrate.getColor(context, ii);
                }
                return barCols;
            case TIZ_PWR:
                int[] barColsPwr = new int[size];
                for (int ii = 0; ii < size; ii++) {
                    barColsPwr[ii] = StdZonePower.getColor(context, ii);
                }
                return barColsPwr;
            default:
                Logger.assert_(graphType.name());
                return new int[0];
        }
    }

    /**
     * Builds one entry per zone: x is the 1-based zone number, y the accumulated zone time that
     * getMarkerText treats as milliseconds, and "Zn" is attached as entry data. Unknown types
     * yield an empty list, since the switch has no default.
     */
    @NonNull
    private static List<BarEntry> getBarEntries(@NonNull StdPeriod stdPeriod, @NonNull StdWorkoutDetailsCardBarGraphType graphType) {

        List<BarEntry> barEntries = new ArrayList<>();

        switch (graphType) {
            case TIZ_PWR:
                // Zones 1 to 6 always get bars; a missing value reads as 0 and gives an empty bar.
                float pwrZ1 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR1, CruxAvgType.ACCUM, 0d);
                float pwrZ2 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR2, CruxAvgType.ACCUM, 0d);
                float pwrZ3 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR3, CruxAvgType.ACCUM, 0d);
                float pwrZ4 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR4, CruxAvgType.ACCUM, 0d);
                float pwrZ5 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR5, CruxAvgType.ACCUM, 0d);
                float pwrZ6 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR6, CruxAvgType.ACCUM, 0d);
                barEntries.add(new BarEntry(1, pwrZ1, "Z1"));
                barEntries.add(new BarEntry(2, pwrZ2, "Z2"));
                barEntries.add(new BarEntry(3, pwrZ3, "Z3"));
                barEntries.add(new BarEntry(4, pwrZ4, "Z4"));
                barEntries.add(new BarEntry(5, pwrZ5, "Z5"));
                barEntries.add(new BarEntry(6, pwrZ6, "Z6"));
                // Zones 7 and 8 default to -1 so their absence can be told apart from zero time;
                // zone 8 is read only when zone 7 exists, giving 6, 7 or 8 bars.
                float pwrZ7 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR7, CruxAvgType.ACCUM, -1d);
                if (pwrZ7 >= 0) {
                    barEntries.add(new BarEntry(7, pwrZ7, "Z7"));
                    float pwrZ8 = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR8, CruxAvgType.ACCUM, -1d);
                    if (pwrZ8 >= 0) {
                        barEntries.add(new BarEntry(8, pwrZ8, "Z8"));
                    }
                }
                break;
            case TIZ_HR:
                // Heart rate always has exactly five bars, with missing values reading as 0.
                float hrZ1 = (float) stdPeriod.getValue(CruxDataType.TIZ_HR1, CruxAvgType.ACCUM, 0d);
                float hrZ2 = (float) stdPeriod.getValue(CruxDataType.TIZ_HR2, CruxAvgType.ACCUM, 0d);
                float hrZ3 = (float) stdPeriod.getValue(CruxDataType.TIZ_HR3, CruxAvgType.ACCUM, 0d);
                float hrZ4 = (float) stdPeriod.getValue(CruxDataType.TIZ_HR4, CruxAvgType.ACCUM, 0d);
                float hrZ5 = (float) stdPeriod.getValue(CruxDataType.TIZ_HR5, CruxAvgType.ACCUM, 0d);
                barEntries.add(new BarEntry(1, hrZ1, "Z1"));
                barEntries.add(new BarEntry(2, hrZ2, "Z2"));
                barEntries.add(new BarEntry(3, hrZ3, "Z3"));
                barEntries.add(new BarEntry(4, hrZ4, "Z4"));
                barEntries.add(new BarEntry(5, hrZ5, "Z5"));
                break;
        }

        return barEntries;
    }

    /**
     * Converts the 1-based zone number to the 0-based palette index, matching getBarColors so the
     * marker text and its bar share a color.
     */
    private static int getZoneColor(@NonNull Context context, @NonNull StdWorkoutDetailsCardBarGraphType graphType, int zoneNumber) {
        switch (graphType) {
            case TIZ_PWR:
                return StdZonePower.getColor(context, zoneNumber - 1);
            case TIZ_HR:
                return StdZoneHeartrate.getColor(context, zoneNumber - 1);
            default:
                Hockey.assert_(graphType.name());
                return 0;
        }
    }

    /**
     * Power zone names depend on how many power bars are shown; heart-rate names take only the
     * index.
     */
    @NonNull
    private static String getZoneName(@NonNull Context context, @NonNull StdWorkoutDetailsCardBarGraphType graphType, int zoneIndex, int numZones) {
        switch (graphType) {
            case TIZ_PWR:
                return StdZonePower.getString(context, zoneIndex, numZones);
            case TIZ_HR:
                return StdZoneHeartrate.getString(context, zoneIndex);
            default:
                Hockey.assert_(graphType.name());
                return "";
        }
    }

    /***
     * Custom marker view.
     ***/

    private MyMarkerView mMyMarkerView;

    /**
     * Inner class, so it can build its text with the card's getMarkerText; it inflates its own
     * layout and shows the text for the selected entry.
     */
    private class MyMarkerView extends MarkerView {

        @NonNull
        final TextView textView;

        Spannable markerString;

        public MyMarkerView(@NonNull Context context) {
            super(context, R.layout.std_workout_details_card_bar_graph_marker);
            textView = findViewById(R.id.swdcbgm_text);
        }

        @Override
        public MPPointF getOffset() {
            // Centers the marker horizontally on the touched point and lifts it by its full height
            // so it sits above that point.
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }

        @Override
        public float getPivotX() {
            return super.getPivotX();
        }

        /**
         * Called from the selection listener, so the text is rebuilt each time a bar is chosen.
         */
        public void setEntry(@NonNull Entry entry) {
            markerString = getMarkerText(entry);
            textView.setText(markerString);
        }

    }

    /**
     * Only updates the marker text; onNothingSelected does nothing, so the last text stays until
     * another bar is chosen.
     */
    @NonNull
    private OnChartValueSelectedListener mOnChartValueSelectedListener = new OnChartValueSelectedListener() {

        @Override
        public void onValueSelected(Entry entry, Highlight h) {
            if (entry == null) {
                L.e("onValueSelected no entry");
                return;
            }

            // The marker is created in the first populateView, so a selection before that is
            // logged and ignored.
            if (mMyMarkerView == null) {
                L.e("onValueSelected no mCustomMarkerView");
                return;
            }

            mMyMarkerView.setEntry(entry);
        }

        @Override
        public void onNothingSelected() {
        }

    };

}
