/*
 * Pairs a fixed segment with a distance in metres that can be updated later. The distance getter,
 * the setter and toString are synchronized on the instance, so a value set on one thread is seen
 * by readers on another.
 */
package com.ralrevio.support.segments;

import android.support.annotation.NonNull;

public class StdSegmentNearby {

    @NonNull
    private final StdSegment segment;

    private double distanceM;

    public StdSegmentNearby(@NonNull StdSegment segment, double distanceM) {
        this.segment = segment;
        this.distanceM = distanceM;
    }

    public synchronized double getDistanceM() {
        return distanceM;
    }

    public @NonNull StdSegment getSegment() {
        return segment;
    }

    public synchronized void setDistanceM(double distanceM) {
        this.distanceM = distanceM;
    }

    @Override
    public synchronized String toString() {
        return "StdSegmentNearby [segment=" + segment + " distanceM=" + distanceM + "]";
    }
}
