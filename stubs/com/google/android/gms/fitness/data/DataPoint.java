// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataSource mDataSource;
    private final Map<Field, Value> mValues = new HashMap<>();
    private long mStartTimeNs;
    private long mEndTimeNs;

    DataPoint(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        mStartTimeNs = timeUnit.toNanos(startTime);
        mEndTimeNs = timeUnit.toNanos(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit timeUnit) {
        mEndTimeNs = timeUnit.toNanos(timestamp);
        return this;
    }

    public Value getValue(Field field) {
        // Any field gets a Value here, made on first use; in Play services a field outside the
        // data type throws IllegalArgumentException.
        Value value = mValues.get(field);
        if (value == null) {
            value = new Value();
            mValues.put(field, value);
        }
        return value;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(mStartTimeNs, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndTimeNs, TimeUnit.NANOSECONDS);
    }
}
