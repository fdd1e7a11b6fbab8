/*
 * Describes each line-graph series on the workout details screen: the card it belongs to, the
 * recorded data type that feeds it, how its values are scaled, and how its MPAndroidChart
 * LineDataSet is styled. createLineDataSet is the entry point for styling; it reads getFillColor,
 * getSeriesColor and getFillAlpha, then applies per-constant overrides, so a styling change may
 * need both a getter and that method. Every switch names all fifteen constants, so a default
 * branch runs only when a constant is added without updating that switch; it then logs through
 * Logger.assert_ and returns a fallback.
 */
package com.ralrevio.support.history;

import android.support.annotation.NonNull;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;

import java.util.ArrayList;

public enum StdWorkoutDetailsCardLineGraphType {

    CADENCE_BIKE,
    CADENCE_RUN,
    CLIMBING,
    ELEVATION,
    GEAR,
    GROUND_CONTACT_TIME,
    HEARTRATE,
    HEMOGLOBIN_SATURATED_PERCENT,
    POWER,
    POWER_BIKE_LR_BALANCE,
    POWER_CURVE,
    RUNNING_SMOOTHNESS, 
    SPEED,
    TEMPERATURE,
    VERTICAL_OSCILLATION;

 	@NonNull
    public static StdWorkoutDetailsCardLineGraphType[] VALUES = StdWorkoutDetailsCardLineGraphType.values();
    
    @NonNull
    public LineDataSet createLineDataSet() {
        int fillColor = getFillColor();
        int seriesColor = getSeriesColor();

        // Starts with an empty entry list labelled with the constant's name; callers add the
        // points. Settings common to all types are applied first so the type checks below can
        // override them.
        LineDataSet lineDataSet = new LineDataSet(new ArrayList<>(), name());
        lineDataSet.setFillColor(fillColor);
        lineDataSet.setFillAlpha(getFillAlpha());
        lineDataSet.setColor(seriesColor);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setCubicIntensity(0.5f);

        // ELEVATION is drawn as a fill with no visible line and is plotted against the right Y
        // axis; every other type uses the left axis.
        if (this == ELEVATION) {
            lineDataSet.setLineWidth(0f);
            lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        } else {
            lineDataSet.setLineWidth(1f);
            lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        }
        
        // Runs after the branch above, so POWER_CURVE's 2f width replaces the 1f set there, and
        // the curve is drawn as a plain line without fill.
        if (this == POWER_CURVE) {
            lineDataSet.setDrawFilled(false);
            lineDataSet.setLineWidth(2f);
        }

        // Cadence and gear are drawn as points only: fill off, a line colour whose alpha byte is
        // zero so the line is invisible, and radius-2 dots in the series colour. For example, GEAR
        // ends with width 1, the left axis, no fill and visible circles.
        if (this == CADENCE_BIKE || this == CADENCE_RUN || this == GEAR) {
            lineDataSet.setDrawCircles(true);
            lineDataSet.setDrawFilled(false);
            lineDataSet.setColor(0x00000000);
            lineDataSet.setCircleColor(seriesColor);
            lineDataSet.setCircleRadius(2f);
        }

        return lineDataSet;
    }

    @NonNull
    public StdWorkoutDetailsCardType getCardType() {
        // Both cadence constants map to the single LINE_GRAPH_CADENCE card; every other constant
        // maps to a card type of its own.
        switch (this) {
            case CADENCE_BIKE:
            case CADENCE_RUN:
                return StdWorkoutDetailsCardType.LINE_GRAPH_CADENCE;
            case CLIMBING:
                return StdWorkoutDetailsCardType.LINE_GRAPH_CLIMBING;
            case ELEVATION:
                return StdWorkoutDetailsCardType.LINE_GRAPH_ELEVATION;
            case GEAR:
                return StdWorkoutDetailsCardType.LINE_GRAPH_GEAR;
            case GROUND_CONTACT_TIME:
                return StdWorkoutDetailsCardType.LINE_GRAPH_GROUND_CONTACT_TIME;
            case HEARTRATE:
                return StdWorkoutDetailsCardType.LINE_GRAPH_HEARTRATE;
            case HEMOGLOBIN_SATURATED_PERCENT:
                return StdWorkoutDetailsCardType.LINE_GRAPH_HEMOGLOBIN;
            case POWER:
                return StdWorkoutDetailsCardType.LINE_GRAPH_POWER;
            case POWER_CURVE:
                return StdWorkoutDetailsCardType.POWER_CURVE;
            case RUNNING_SMOOTHNESS:
                return StdWorkoutDetailsCardType.LINE_GRAPH_RUNNING_SMOOTHNESS;
            case POWER_BIKE_LR_BALANCE:
                return StdWorkoutDetailsCardType.LINE_GRAPH_POWER_BIKE_LR_BALANCE;
            case SPEED:
                return StdWorkoutDetailsCardType.LINE_GRAPH_SPEED;
            case TEMPERATURE:
                return StdWorkoutDetailsCardType.LINE_GRAPH_TEMPERATURE;
            case VERTICAL_OSCILLATION:
                return StdWorkoutDetailsCardType.LINE_GRAPH_VERTICAL_OSCILLATION;
            default:
                Logger.assert_(this);
                return StdWorkoutDetailsCardType.LINE_GRAPH_HEARTRATE;
        }
    }

    /**
     * Opacity of the filled area, from 0 to 255. HEMOGLOBIN_SATURATED_PERCENT and TEMPERATURE keep
     * drawFilled on but get 0, so no fill is visible. CLIMBING and ELEVATION are fully opaque.
     */
    public int getFillAlpha() {
        switch (this) {
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case GEAR:
            case TEMPERATURE:
                return 0;
            case CLIMBING:
            case ELEVATION:
                return 255;
            case GROUND_CONTACT_TIME:
            case HEARTRATE:
            case POWER:
            case RUNNING_SMOOTHNESS:
            case SPEED:
            case POWER_CURVE:
            case VERTICAL_OSCILLATION:
            case POWER_BIKE_LR_BALANCE:
                return 192;
            default:
                Logger.assert_(this);
                return 255;
        }
    }

    /**
     * Fill colours leave the top byte zero. createLineDataSet supplies their opacity separately
     * through getFillAlpha.
     */
    public int getFillColor() {
        switch (this) {
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case VERTICAL_OSCILLATION:
                return 0x7048AC;
            case CLIMBING:
                return 0x000000;
            case ELEVATION:
                return 0xBCBCBC;
            case GEAR:
                return 0x3355FF;
            case GROUND_CONTACT_TIME:
            case POWER:
            case POWER_CURVE:
                return 0xFFA616;
            case HEARTRATE:
                return 0xDA4242;
            case HEMOGLOBIN_SATURATED_PERCENT:
            case TEMPERATURE:
                return 0x48BC50;
            case POWER_BIKE_LR_BALANCE:
                return 0x16DB16;
            case RUNNING_SMOOTHNESS:
            case SPEED:
                return 0x0098CE;
            default:
                Logger.assert_(this);
                return 0xFFFF0000;
        }
    }

    /**
     * Series colours carry their alpha in the top byte: 0xFF for opaque lines, 0xBF for the partly
     * transparent ones.
     */
    public int getSeriesColor() {
        switch (this) {
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case VERTICAL_OSCILLATION:
                return 0xFF7048AC;
            case CLIMBING:
            case GEAR:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case TEMPERATURE:
                return 0xFF000000;
            case ELEVATION:
                return 0xFFBCBCBC;
            case GROUND_CONTACT_TIME:
            case POWER:
                return 0xBFD9AB5F;
            case HEARTRATE:
                return 0xBFBA3939;
            case POWER_BIKE_LR_BALANCE:
                return 0xBF16DB16;
            case POWER_CURVE:
                return 0xBFFFC66A;
            case RUNNING_SMOOTHNESS:
            case SPEED:
                return 0xBF0082B0;
            default:
                Logger.assert_(this);
                return 0xFFFF0000;
        }
    }

    @NonNull
    public CruxDataType getStdDataType() {
        switch (this) {
            case CADENCE_BIKE:
                return CruxDataType.CADENCE;
            case CADENCE_RUN:
                return CruxDataType.CADENCE_RUN;
            case CLIMBING:
            case ELEVATION:
                return CruxDataType.ELEVATION;
            case GEAR:
                return CruxDataType.GEAR_COUNT_FRONT;
            case GROUND_CONTACT_TIME:
                return CruxDataType.MA_GCT_MS;
            case HEARTRATE:
                return CruxDataType.HEARTRATE;
            case HEMOGLOBIN_SATURATED_PERCENT:
                return CruxDataType.HEMOGLOBIN_SATURATED_PERCENT;
            case POWER:
                return CruxDataType.POWER_BIKE;
            case POWER_BIKE_LR_BALANCE:
                return CruxDataType.POWER_BIKE_LR_BALANCE;
            case POWER_CURVE:
                return CruxDataType.POWER;
            case RUNNING_SMOOTHNESS:
                return CruxDataType.MA_SMOOTHNESS;
            case SPEED:
                return CruxDataType.SPEED;
            case TEMPERATURE:
                return CruxDataType.TEMPERATURE;
            case VERTICAL_OSCILLATION:
                return CruxDataType.MA_VERT_OCS_CM;
            default:
                Logger.assert_(this);
                return CruxDataType.HEARTRATE;
        }
    }

    /**
     * Per-type multiplier for values: 60 for bike cadence and heart rate, 120 for run cadence
     * (twice the bike factor), and 1 for every other type.
     */
    public float getValueScaleFactor() {
        switch (this) {
            case CADENCE_BIKE:
            case HEARTRATE:
                return 60.0f;
            case CADENCE_RUN:
                return 120.0f;
            case CLIMBING:
            case ELEVATION:
            case GEAR:
            case GROUND_CONTACT_TIME:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case POWER:
            case POWER_CURVE:
            case POWER_BIKE_LR_BALANCE:
            case RUNNING_SMOOTHNESS:
            case SPEED:
            case TEMPERATURE:
            case VERTICAL_OSCILLATION:
                return 1.0f;
            default:
                Logger.assert_(this);
                return 1.0f;
        }
    }
}
