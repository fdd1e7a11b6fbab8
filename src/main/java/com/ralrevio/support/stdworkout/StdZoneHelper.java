package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.log.Logger;

/**
 * Accumulates the time spent in each zone from timestamped samples. Each interval between two
 * samples is credited using the value of the later sample.
 */
public class StdZoneHelper {

    @NonNull
    private static final Logger L = new Logger("StdZoneHelper");

    @NonNull
    private final ZoneTracker.ZoneDef[] mZoneDefs;

    @NonNull
    private final long[] mZoneTimesMs;

    /**
     * -1 means there is no reference sample. The next addValue only records its time and credits
     * nothing.
     */
    private long mLastTimeMs = -1L;

    public StdZoneHelper(@NonNull ZoneTracker.ZoneDef[] zones) {
        mZoneDefs = zones;
        mZoneTimesMs = new long[zones.length];
    }

    public synchronized void addValue(int sensorId, long timeMs, double value) {
        if (mLastTimeMs == -1L) {
            mLastTimeMs = timeMs;
            return;
        }

        final long deltaMs = timeMs - mLastTimeMs;
        mLastTimeMs = timeMs;

        // Gaps of 30 s or more, and non-increasing times, are dropped. mLastTimeMs has already
        // moved, though, so the next interval is measured from this sample. Samples at 1000, 2000
        // and 40000 ms credit 1000 ms and then drop 38000 ms.
        if ((deltaMs <= 0) || (deltaMs >= 30000)) {
            L.e("addValue invalid deltaMs", deltaMs);
            return;
        }

        // The loop does not stop at the first match. With overlapping zone defs, each matching
        // zone gets the full delta and its own onZoneIndex call.
        for (int ii = 0; ii < mZoneDefs.length; ii++) {
            if (mZoneDefs[ii].isInZone(value)) {
                mZoneTimesMs[ii] += deltaMs;
                onDeltaZoneTimeMs(sensorId, ii, timeMs, deltaMs, deltaMs);
                onZoneIndex(sensorId, timeMs, ii);
            } else {
                onDeltaZoneTimeMs(sensorId, ii, timeMs, deltaMs, 0);
            }
        }
    }


    /**
     * zoneIndex must be in [0, zones.length).
     */
    public synchronized long getZoneTimeMs(int zoneIndex) {
        return mZoneTimesMs[zoneIndex];
    }

    /**
     * Clears the reference so paused time is not counted. The first sample after resuming only
     * sets a new reference.
     */
    public synchronized void pause() {
        mLastTimeMs = -1L;
    }

    /**
     * Override this to react to the time spent in each zone.
     * Called both when a zone has been passed through, and when a zone has not.
     *
     * @param sensorId     passed through from addValue
     * @param zoneIndex    0 indexed zone with zone config
     * @param timeMs       time now
     * @param periodMs     time since last timeMs
     * @param deltaZoneMs  time period has just been spent in this zone
     */
    protected void onDeltaZoneTimeMs(int sensorId, int zoneIndex, long timeMs, long periodMs, long deltaZoneMs) {
    }

    /**
     * Override this if you want to know the current timeMs was spent in the specified zone.
     *
     * @param sensorId  passed through from addValue
     * @param timeMs    time now
     * @param zoneIndex 0 indexed zone with zone config
     */
    protected void onZoneIndex(int sensorId, long timeMs, int zoneIndex) {
    }

}
