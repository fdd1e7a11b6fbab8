/*
 * Holds one point-in-time sample as float values keyed by CruxDataType, with its timestamp kept
 * separately as a long. The constructor always stores the active state as 1/0 flags under
 * DURATION_ACTIVE and DURATION_PAUSED, plus the lap and interval indexes. Those four keys are
 * therefore always present, so the index and isActive getters unbox them without null checks.
 * Further values arrive through put, which can scale them and ignores nulls.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.crux.track.CruxDataType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class StdSampleGen implements StdSample {
    
    @NonNull
    private final Map<CruxDataType, Float>  mValues = new EnumMap<CruxDataType, Float>(CruxDataType.class);
    
    private final long                      mTimeMs;
    
    StdSampleGen(long  timeMs, int lapIndex, int intervalIndex, boolean active) {
        mTimeMs = timeMs;
        mValues.put(CruxDataType.DURATION_ACTIVE, active ? 1.f : 0.f);
        mValues.put(CruxDataType.DURATION_PAUSED, active ? 0.f : 1.f);
        mValues.put(CruxDataType.LAP_INDEX, (float) lapIndex);
        mValues.put(CruxDataType.INTERVAL_INDEX, (float) intervalIndex);
    }
    
    @Override
    public Double getValue(@NonNull CruxDataType cruxDataType) {
        final Float val = mValues.get(cruxDataType);
        return val != null ? val.doubleValue() : null;
    }
    
    @Override
    public double getValue(@NonNull CruxDataType cruxDataType, double defaultValue) {
        final Double val = getValue(cruxDataType);
        return val != null ? val : defaultValue;
    }
    
    @Override
    public int getIntervalIndex() {
        return mValues.get(CruxDataType.INTERVAL_INDEX).intValue();
    }
    
    @Override
    public int getLapIndex() {
        return mValues.get(CruxDataType.LAP_INDEX).intValue();
    }
    
    @Override
    public long getTimeMs() {
        return mTimeMs;
    }
    
    @Override
    public boolean isActive() {
        // True only when the DURATION_ACTIVE flag is 1, i.e. the sample was built as active.
        return mValues.get(CruxDataType.DURATION_ACTIVE) > 0;
    }

    @Override
    @NonNull
    public Set<CruxDataType> getStdDataTypes() {
        // Always includes the four keys set by the constructor as well as any values added with
        // put.
        return mValues.keySet();
    }
    
    public void put(@NonNull CruxDataType cruxDataType, @Nullable Number value, double scale) {
        if (value != null) {
            // Example: a value of 2.5 with scale 1000 is stored as 2500.0f. A null value leaves
            // any earlier entry for that key in place.
            put(cruxDataType, value.doubleValue() * scale);
        }
    }
    
    void put(CruxDataType key, double val) {
        if (key == CruxDataType.TIME) {
            // A float holds integers exactly only up to 16,777,216, so larger millisecond
            // timestamps would be rounded. TIME is kept in mTimeMs instead.
            throw new IllegalArgumentException("TIME does not fit in float");
        }

        // Narrowed to float, so precision beyond float's roughly seven significant digits is lost,
        // and a repeated key replaces the earlier value.
        mValues.put(key, (float) val);
    }
    
    public void put(@NonNull CruxDataType key, @Nullable Number value) {
        put(key, value, 1.0);
    }
    
    @Override
    public String toString() {
        return "StdSampleGen [timeMs=" + mTimeMs + " values=" + mValues.size() + "]";
    }

}
