/*
 * Collects per-sample chart lines for one workout and turns them into MPAndroidChart LineData.
 * Samples arrive through addStdSample, which appends one entry per graph type at the same x index
 * and records distance and gear labels by that index; gear shifts arrive separately through
 * addGearData. onDecodeComplete must follow the last sample and shift: it stores the power-curve
 * map and tallies gear changes and the most-used gear. createLineData then builds the chart data
 * for one type from the cached data sets, so the highlight and fill settings it applies stay on
 * those shared sets.
 */
package com.ralrevio.support.history;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdworkout.StdSample;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Line graph data for a StdWorkout.
 */
public class StdWorkoutDetailsDataLineGraph {
    private static final String TAG = "StdWorkoutDetailsDataLineGraph";

    /**
     * Shifts in arrival order; only calculateGearData reads and trims this list.
     */
    @NonNull
    private final Array<GearChange> mGearChanges = new Array<>();

    @NonNull
    private final List<Float> mDistanceValues = new ArrayList<>();

    /**
     * Holds each sample index as text; its size before an append is the x value used for every
     * graph type of that sample.
     */
    @NonNull
    private final List<String> mXValues = new ArrayList<>();

    @NonNull
    private final List<String> mGearValues = new ArrayList<>();

    /**
     * A type becomes present once any sample supplies a non-null value for it; missing values
     * still plot as 0 but do not mark the type present.
     */
    @NonNull
    private final Set<StdWorkoutDetailsCardLineGraphType> mPresentGraphTypes = EnumSet.noneOf(StdWorkoutDetailsCardLineGraphType.class);

    @NonNull
    private final Map<StdWorkoutDetailsCardLineGraphType, LineDataSet> mLineDataSets = new EnumMap<>(StdWorkoutDetailsCardLineGraphType.class);

    /**
     * Duration in ms mapped to a power value, as passed to onDecodeComplete; null before that call
     * or when null was passed.
     */
    @Nullable
    private Map<Long, Float> mAvgPowerValues;

    private int mGearChangeCountFront = 0;

    private int mGearChangeCountRear = 0;

    /**
     * Stays empty unless both a front and a rear gear were tallied.
     */
    @NonNull
    private String mFavoriteGearName = "";

    protected StdWorkoutDetailsDataLineGraph() {
    }

    public void addGearData(long timeMs,
                            @NonNull GearSelection.GearStatus gearStatus) {
        mGearChanges.add(new GearChange(timeMs, gearStatus));
    }

    /**
     * @param type the type to query for.
     * @return true if the graph data contains a line for the specified type.
     */
    public boolean contains(@NonNull StdWorkoutDetailsCardLineGraphType type) {
        return mPresentGraphTypes.contains(type);
    }

    /**
     * @param type the line graph type.
     * @return A LineData ready to be attached to the MPChartView.
     */
    @Nullable
    public LineData createLineData(@NonNull StdWorkoutDetailsCardLineGraphType type) {
        List<ILineDataSet> lineDataSets = new ArrayList<>();

        LineDataSet lineDataSet = null;

        if (type == StdWorkoutDetailsCardLineGraphType.POWER_CURVE) {

            // Power curve is plotted against log10 of the duration in seconds
            lineDataSet = type.createLineDataSet();
            // This data set is built fresh on every call rather than cached, and stays empty when
            // no power map was given.
            if (mAvgPowerValues != null) {
                for (Long duration : mAvgPowerValues.keySet()) {
                    // duration / 1000 is integer division, so 1500 ms becomes 1 and log10 gives 0;
                    // anything under 1000 ms becomes log10(0), negative infinity, which the clamp
                    // below turns into 0. For 60000 ms the x is log10(60), about 1.78.
                    float logX = (float) Math.log10(duration / 1000);
                    if (logX < 0) {
                        logX = 0;
                    }
                    Float y = mAvgPowerValues.get(duration);
                    if (y != null) {
                        lineDataSet.addEntry(new BarEntry(logX, y));
                    }
                }
            }

        } else {

            // Elevation goes in first so it is drawn as the background line; the climbing chart
            // leaves it out.
            if ((type != StdWorkoutDetailsCardLineGraphType.CLIMBING) && mPresentGraphTypes.contains(StdWorkoutDetailsCardLineGraphType.ELEVATION)) {
                // Elevation is added as a background line without highlighting
                lineDataSet = mLineDataSets.get(StdWorkoutDetailsCardLineGraphType.ELEVATION);
                if (lineDataSet != null) {
                    lineDataSet.setHighlightEnabled(false);
                    lineDataSets.add(lineDataSet);
                }
            }

            // Null when no data set was ever created for this type, which leaves only the
            // elevation line, if any, in the result.
            lineDataSet = mLineDataSets.get(type);
        }

        if (lineDataSet != null) {
            // These calls change the cached data set itself, so the settings carry over to later
            // calls and to any chart already holding it.
            lineDataSet.setHighlightEnabled(true);
            lineDataSet.setHighlightLineWidth(1f);
            lineDataSet.setHighLightColor(Color.BLACK);

            if (type == StdWorkoutDetailsCardLineGraphType.CLIMBING) {
                // Fill is anchored near the data's own minimum rather than the axis;
                // FillLineFormatter adjusts that value.
                lineDataSet.setFillFormatter(new FillLineFormatter(lineDataSet.getYMin()));
            }

            lineDataSets.add(lineDataSet);
        }

        LineData lineData = new LineData(lineDataSets);
        lineData.setDrawValues(false);

        return lineData;
    }

    @Nullable
    public Map<Long, Float> getAvgPowerValues() {
        // Returns a copy with the same iteration order, so callers cannot alter the stored map.
        return mAvgPowerValues != null ? new LinkedHashMap<>(mAvgPowerValues) : null;
    }

    /**
     * @param index index to get the distance value for.
     * @return the distance at the given index.
     */
    public float getDistanceValue(int index) {
        // An index at or past the number of samples, or a null entry, gives 0 instead of throwing.
        if (index >= mDistanceValues.size()) {
            return 0;
        } else {
            Float value = mDistanceValues.get(index);
            return (value != null) ? value : 0;
        }
    }

    @NonNull
    public String getFavoriteGearName() {
        return mFavoriteGearName;
    }

    public int getGearChangeCountFront() {
        return mGearChangeCountFront;
    }

    public int getGearChangeCountRear() {
        return mGearChangeCountRear;
    }

    @NonNull
    public String getGearValue(int index) {
        // Same fallback as getDistanceValue: past the end or a null entry yields the placeholder
        // label.
        if (index >= mGearValues.size()) {
            return "- x -";
        }
        String gearValue = mGearValues.get(index);
        return (gearValue != null) ? gearValue : "- x -";
    }

    public void onDecodeComplete(@Nullable Map<Long, Float> avgPowerValues) {
        Log.v(TAG, "onDecodeComplete");

        // Gear stats need the full list of shifts, so this must run after the last addGearData
        // call.
        mAvgPowerValues = avgPowerValues;

        calculateGearData();
    }

    protected void addStdSample(@NonNull StdSample sample) {
        // Data sets are created lazily on the first sample, one per type, and reused for every
        // later sample.
        for (StdWorkoutDetailsCardLineGraphType lineGraphType : StdWorkoutDetailsCardLineGraphType.VALUES) {

            LineDataSet lineDataSet = mLineDataSets.get(lineGraphType);
            if (lineDataSet == null) {
                lineDataSet = lineGraphType.createLineDataSet();
                mLineDataSets.put(lineGraphType, lineDataSet);
            }

            Double value = sample.getValue(lineGraphType.getStdDataType());

            if (lineGraphType == StdWorkoutDetailsCardLineGraphType.GEAR) {

                Double frontGear = sample.getValue(CruxDataType.GEAR_COUNT_FRONT);
                Double rearGear = sample.getValue(CruxDataType.GEAR_COUNT_REAR);

                if ((frontGear != null) && (rearGear != null)) {
                    int frontGearSize = 27;
                    // The line plots the front count times 27 over the rear count, not the raw
                    // counts; front 2 and rear 9 give 2 * 27 / 9 = 6.0 before scaling, with label
                    // 2x9.
                    double gearRatio = frontGear * frontGearSize / rearGear;
                    value = gearRatio;

                    mGearValues.add(frontGear.intValue() + "x" + rearGear.intValue());
                } else {
                    value = null;
                    // The placeholder keeps mGearValues in step with the sample index when either
                    // count is missing.
                    mGearValues.add("- x -");
                }

            }

            float lineDataValue;
            if (value != null) {
                lineDataValue = value.floatValue() * lineGraphType.getValueScaleFactor();
                mPresentGraphTypes.add(lineGraphType);
            } else {
                // A missing value plots as 0 so each type keeps one entry per sample at the same
                // x.
                lineDataValue = 0;
            }

            lineDataSet.addEntry(new BarEntry(mXValues.size(), lineDataValue));
        }

        // A missing distance is stored as 0, keeping this list aligned with the x index.
        mDistanceValues.add((float) sample.getValue(CruxDataType.DISTANCE, 0.0));

        mXValues.add(String.valueOf(mXValues.size()));
    }

    @SuppressLint("UseSparseArrays")
    private void calculateGearData() {
        // Counts are reset so repeated calls recount from scratch; the favorite name is not reset
        // and keeps its earlier value on the early return.
        mGearChangeCountFront = 0;
        mGearChangeCountRear = 0;

        Log.v(TAG, "calculateGearData", mGearChanges.size(), "gear changes");

        if (mGearChanges.isEmpty()) {
            // No gear data
            return;
        }

        if (mGearChanges.size() > 1) {
            mGearChanges.remove(1);
        }

        Map<Integer, Long> frontTimeAtIndex = new HashMap<>();
        Map<Integer, Long> rearTimeAtIndex = new HashMap<>();

        long lastFrontGearTimeMs = -1;
        long lastRearGearTimeMs = -1;

        // Each change is credited with the time since the previous change of the same type, added
        // to the gear count of the current change; the first change of a type adds 0 ms but is
        // still counted. Rear changes in the list at 0 ms to 5, 4000 ms to 6 and 10000 ms to 5
        // give gear 5 6000 ms and gear 6 4000 ms.
        for (GearChange gearChange : mGearChanges) {

            switch (gearChange.gearStatus.getGearType()) {
                case FRONT:

                    mGearChangeCountFront++;

                    if (lastFrontGearTimeMs == -1) {
                        lastFrontGearTimeMs = gearChange.timeMs;
                    }

                    long gearTimeMs = gearChange.timeMs - lastFrontGearTimeMs;
                    lastFrontGearTimeMs = gearChange.timeMs;

                    int gearCount = gearChange.gearStatus.getGearCount();
                    Long gearFrontTotalTimeMsObj = frontTimeAtIndex.get(gearCount);
                    long gearFrontTotalTimeMs = (gearFrontTotalTimeMsObj != null) ? gearFrontTotalTimeMsObj : 0;
                    frontTimeAtIndex.put(gearCount, gearFrontTotalTimeMs + gearTimeMs);

                    break;
                case REAR:

                    mGearChangeCountRear++;

                    if (lastRearGearTimeMs == -1) {
                        lastRearGearTimeMs = gearChange.timeMs;
                    }

                    gearTimeMs = gearChange.timeMs - lastRearGearTimeMs;
                    lastRearGearTimeMs = gearChange.timeMs;

                    gearCount = gearChange.gearStatus.getGearCount();
                    Long gearRearTotalTimeMsObj = rearTimeAtIndex.get(gearCount);
                    long gearRearTotalTimeMs = (gearRearTotalTimeMsObj != null) ? gearRearTotalTimeMsObj : 0;
                    rearTimeAtIndex.put(gearCount, gearRearTotalTimeMs + gearTimeMs);

                    break;
            }
        }

        Log.v(TAG, "calculateGearData", mGearChangeCountFront, "front", mGearChangeCountRear, "rear changes");

        Integer mostUsedGearIndexFront = null;
        long mostUsedFrontMs = -1;

        // The strict comparison keeps the first of equal totals met, and HashMap order decides
        // which that is; starting at -1 lets a 0 ms total win when it is the only one.
        for (Map.Entry<Integer, Long> entry : frontTimeAtIndex.entrySet()) {
            Long value = entry.getValue();
            if (value != null) {
                if (value > mostUsedFrontMs) {
                    mostUsedFrontMs = value;
                    mostUsedGearIndexFront = entry.getKey();
                }
            }
        }
        Log.v(TAG, "calculateGearData mostUsedGearIndexFront=" + mostUsedGearIndexFront);

        Integer mostUsedGearIndexRear = null;
        long mostUsedRearMs = -1;

        for (Map.Entry<Integer, Long> entry : rearTimeAtIndex.entrySet()) {
            if (entry.getValue() != null) {
                if (entry.getValue() > mostUsedRearMs) {
                    mostUsedRearMs = entry.getValue();
                    mostUsedGearIndexRear = entry.getKey();
                }
            }
        }
        Log.v(TAG, "calculateGearData mostUsedGearIndexRear=" + mostUsedGearIndexRear);

        // Both ends need a winner; front 2 and rear 5 give the name 2x5.
        if ((mostUsedGearIndexFront != null) && (mostUsedGearIndexRear != null)) {
            mFavoriteGearName = mostUsedGearIndexFront + "x" + mostUsedGearIndexRear;
        }
    }

    /**
     * Immutable record of one shift: when it happened and the reported gear status.
     */
    private class GearChange {
        final long timeMs;
        @NonNull final GearSelection.GearStatus gearStatus;

        public GearChange(long timeMs,
                          @NonNull GearSelection.GearStatus gearStatus) {
            this.gearStatus = gearStatus;
            this.timeMs = timeMs;
        }

    }

    /**
     * Places the fill baseline at the data set's minimum y, lowered by 5 when that minimum is
     * negative or above 10; a minimum of 120 gives 115.
     */
    private class FillLineFormatter implements IFillFormatter {

        float mYmin;

        FillLineFormatter(float ymin) {
            mYmin = ymin;
        }

        @Override
        public float getFillLinePosition(@NonNull ILineDataSet dataSet, @NonNull LineDataProvider dataProvider) {
            if (mYmin < 0 || mYmin > 10) {
                mYmin = mYmin - 5;
            }
            return mYmin;
        }
    }

}
