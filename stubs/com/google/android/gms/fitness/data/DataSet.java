// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {

    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        if (dataSource == null)
            throw new NullPointerException("DataSource should be specified");
        return new DataSet(dataSource);
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataPoint createDataPoint() {
        return new DataPoint(mDataSource);
    }

    public void add(DataPoint dataPoint) {
        // Takes any point unchecked; Play services reject a point whose data source differs from
        // this set's.
        mDataPoints.add(dataPoint);
    }

    public boolean isEmpty() {
        return mDataPoints.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(mDataPoints);
    }
}
