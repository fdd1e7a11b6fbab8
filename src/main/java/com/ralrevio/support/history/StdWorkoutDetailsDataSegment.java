/*
 * Holds one file segment's id, display name, start time in milliseconds and duration in seconds;
 * every field is final except the name, and toString prints the id and name.
 */
package com.ralrevio.support.history;

import android.support.annotation.NonNull;

import com.ralrevio.support.segments.StdSegmentId;

/**
 * The name, id & duration for a file segment.
 */
public class StdWorkoutDetailsDataSegment {

    @NonNull
    public final StdSegmentId stdSegmentId;

    /**
     * The only non-final field, so the name can be replaced after construction.
     */
    @NonNull
    public String name;

    public final int durationSec;

    public final long startTimeMs;

    public StdWorkoutDetailsDataSegment(@NonNull StdSegmentId stdSegmentId,
                                         @NonNull String name,
                                         long startTimeMs,
                                         int durationSec) {
        this.stdSegmentId = stdSegmentId;
        this.name = name;
        this.durationSec = durationSec;
        this.startTimeMs = startTimeMs;
    }

    @Override
    public String toString() {
        return "StdWorkoutDetailsDataSegment [" + stdSegmentId + " " + name + "]";
    }
}
