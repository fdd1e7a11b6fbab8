package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;

/**
 * Base class for session processors that report their results to a Parent.
 */
public class StdSessionProcessor {

    /**
     * Receives derived values. activeIntervalNumber is passed through from the caller, and -1 is
     * used where no lap number applies.
     */
    public interface Parent {

        void onNewDelta(int activeIntervalNumber, @NonNull CruxDataType cruxDataType, long timeMs, long durationMs, long durationActiveMs, double value);

        void onNewInstant(int activeIntervalNumber, @NonNull CruxDataType cruxDataType, long timeMs, double value);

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
