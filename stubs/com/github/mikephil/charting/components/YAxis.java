// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves:
// only the members the app calls. It draws no chart; it keeps the settings and data it is given.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean mDrawTopYLabelEntry = true;
    private boolean mStartAtZero = true;

    public void setPosition(YAxisLabelPosition pos) {
        mPosition = pos;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }

    /**
     * Only stored. In MPAndroidChart, setStartAtZero(true) sets the axis minimum to 0.
     */
    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }
}
