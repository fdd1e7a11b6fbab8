// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves:
// only the members the app calls. It draws no chart; it keeps the settings and data it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a labelled entry list, keeping its y range current as entries are added; style settings
 * are only stored.
 */
public abstract class DataSet<T extends Entry> {

    protected final List<T> mValues;
    private final String mLabel;
    private int[] mColors = new int[]{0xFF8CEAFF};
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;
    private int mHighLightColor;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private float mYMin = Float.MAX_VALUE;
    private float mYMax = -Float.MAX_VALUE;

    public DataSet(List<T> values, String label) {
        mValues = (values != null) ? values : new ArrayList<T>();
        mLabel = label;
        for (T e : mValues) {
            calcMinMax(e);
        }
    }

    /**
     * Only the y range is tracked; MPAndroidChart's DataSet also tracks the x range here.
     */
    private void calcMinMax(T e) {
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    public boolean addEntry(T e) {
        if (e == null)
            return false;
        calcMinMax(e);
        return mValues.add(e);
    }

    public List<T> getValues() {
        return mValues;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public String getLabel() {
        return mLabel;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public void setColor(int color) {
        mColors = new int[]{color};
    }

    public void setColors(int... colors) {
        mColors = colors;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }
}
