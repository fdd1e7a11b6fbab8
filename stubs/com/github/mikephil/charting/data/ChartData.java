// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves:
// only the members the app calls. It draws no chart; it keeps the settings and data it is given.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {

    protected final List<T> mDataSets;

    public ChartData(List<T> dataSets) {
        mDataSets = (dataSets != null) ? dataSets : new ArrayList<T>();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets) {
            if (set instanceof DataSet)
                ((DataSet<?>) set).setDrawValues(enabled);
        }
    }

    public List<T> getDataSets() {
        return mDataSets;
    }
}
