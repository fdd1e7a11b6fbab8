package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;

/**
 * Base class for session processors that report their results to a Parent.
 */
public class StdSessionProcessor {

    /**
     * Receives derived values. sensorId is passed through from the caller, and -1 is
     * used where no sensor applies.
     */
    public interface Parent {

        void onNewDelta(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, long deltaMs_sys, long deltaMs_sensor, double value);

        void onNewInstant(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double value);

    }

    @NonNull
    private final Parent mParent;

    public StdSessionProcessor(@NonNull Parent parent) {
        mParent = parent;
    }

    @NonNull
    protected Parent getParent() {
        return mParent;
    }

}
