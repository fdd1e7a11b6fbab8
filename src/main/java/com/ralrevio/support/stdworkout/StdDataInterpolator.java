/*
 * Feeds samples for each data type into an Interpolator and passes each value it produces to the
 * subclass's onInterpolatedValue, tagged with the data type and a sensor id. Absolute values go
 * through add, while deltas go through add_Dy. One interpolator is created lazily per data type
 * and reused until reset drops them all.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.Interpolator;
import com.ralrevio.crux.track.CruxDataType;

import java.util.EnumMap;
import java.util.Map;

public abstract class StdDataInterpolator {

    /**
     * Ties an Interpolator to one data type and remembers the sensor id to report in its
     * callbacks.
     */
    private class MyInterpolator {

        /**
         * Sensor id of the most recent add; callbacks report whichever id was stored last, and it
         * is -1 until the first add.
         */
        int sensorId = -1;

        final Interpolator interpolator = new Interpolator(1000, mMaxInterpolationTimeMs) {
            @Override
            protected void onInterpolatedValue(long timeMs, double value, double dy) {
                StdDataInterpolator.this.onInterpolatedValue(sensorId, mCruxDataType, timeMs, value);
            }
        };

        @NonNull
        final CruxDataType mCruxDataType;

        MyInterpolator(@NonNull CruxDataType cruxDataType) {
            mCruxDataType = cruxDataType;
        }

        void add_Dy(int sensorId, long timeMs, double dy) {
            // Stored before the add, so any callback run during this add reports this sensor.
            this.sensorId = sensorId;
            interpolator.add_Dy(timeMs, dy);
        }

        boolean isInitialised() {
            return interpolator.isInitialised();
        }

        void add(int sensorId, long timeMs, double value) {
            this.sensorId = sensorId;
            interpolator.add(timeMs, value);
        }
    }

    protected abstract void onInterpolatedValue(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double interpolatedValue);

    private final long mMaxInterpolationTimeMs;

    @NonNull
    private final Map<CruxDataType, MyInterpolator> mInterpolators = new EnumMap<>(CruxDataType.class);

    protected StdDataInterpolator(long maxInterpolationTimeMs) {
        mMaxInterpolationTimeMs = maxInterpolationTimeMs;
    }

    /**
     * Adds a delta value. The first delta only initialises the interpolator at zero.
     */
    public void add_Dy(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double dy) {
        MyInterpolator interpolator = getInterpolator(cruxDataType);
        if (!interpolator.isInitialised()) {
            // Example: deltas of 5 then 3 give a seed of 0 followed by a step of 3, so the 5 is
            // not counted.
            interpolator.add(sensorId, timeMs, 0);
        } else {
            interpolator.add_Dy(sensorId, timeMs, dy);
        }
    }

    public void add(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double y) {
        MyInterpolator interpolator = getInterpolator(cruxDataType);
        // Absolute values go straight in; there is no seeding step.
        interpolator.add(sensorId, timeMs, y);
    }

    @NonNull
    private MyInterpolator getInterpolator(@NonNull CruxDataType cruxDataType) {
        MyInterpolator interpolator = mInterpolators.get(cruxDataType);
        if (interpolator == null) {
            interpolator = new MyInterpolator(cruxDataType);
            mInterpolators.put(cruxDataType, interpolator);
        }
        return interpolator;
    }

    public void reset() {
        // After reset every type starts over, so the next add_Dy for a type seeds it at zero
        // again.
        mInterpolators.clear();
    }
}
