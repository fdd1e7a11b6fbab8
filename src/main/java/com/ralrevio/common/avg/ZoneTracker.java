/*
 * Adds up, for each configured value band, the total milliseconds during which sampled values fell
 * inside that band. Each sample's value is credited with the time elapsed since the previous
 * sample. add derives that interval from absolute timestamps, and addDeltaTime takes it directly.
 * Every zone whose band contains the value receives the interval, so overlapping bands each gain
 * the same time.
 */
package com.ralrevio.common.avg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

public class ZoneTracker {

    private final Zone[] zones;

    /**
     * Long.MIN_VALUE is the "no sample yet" sentinel. While it holds, getTime returns null.
     */
    private long timeMs = Long.MIN_VALUE;

    public ZoneTracker(@NonNull ZoneDef[] zoneDefs) {
        zones = new Zone[zoneDefs.length];

        for (int i = 0; i < zoneDefs.length; i++) {
            zones[i] = new Zone(zoneDefs[i]);
        }
    }

    public void add(long timeMs, double value) {
        // The first timestamp becomes the baseline, so the first sample contributes a zero
        // interval. For example, add(1000, 5) then add(1600, 5) credits 600 ms to every zone
        // containing 5.
        if (this.timeMs == Long.MIN_VALUE) {
            this.timeMs = timeMs;
        }
        // The delta is not checked. A timestamp earlier than the stored one gives a negative
        // delta, which is added as-is.
        long deltaMs = timeMs - this.timeMs;
        this.timeMs = timeMs;

        for (Zone zone : zones) {
            zone.add(deltaMs, value);
        }
    }

    /**
     * This does not update timeMs, so a later add still measures its delta from the last add
     * timestamp.
     */
    public void addDeltaTime(long deltaMs, double value) {
        for (Zone zone : zones) {
            zone.add(deltaMs, value);
        }
    }

    @Nullable
    public TimeInstant getTime() {
        return timeMs > Long.MIN_VALUE ? TimeInstant.fromMs(timeMs) : null;
    }

    /**
     * Indexes follow the order of the ZoneDef array passed to the constructor. An index outside
     * that range throws ArrayIndexOutOfBoundsException.
     */
    public Zone getZone(int zoneIdx) {
        return zones[zoneIdx];
    }

    @Override
    public String toString() {
        return "ZoneSet [timeMs=" + timeMs + ", zones=" + zones.length + "]";
    }

    public static class Zone {

        @NonNull
        private final ZoneDef zoneDef;

        private long accumTimeMs = 0;

        Zone(@NonNull ZoneDef zoneDef) {
            this.zoneDef = zoneDef;
        }

        /**
         * Returns whether the value matched. ZoneTracker ignores the result.
         */
        boolean add(long deltaMs, double value) {
            if (isInZone(value)) {
                accumTimeMs += deltaMs;
                return true;
            } else {
                return false;
            }
        }

        boolean isInZone(double value) {
            return zoneDef.isInZone(value);
        }

        public long getAccumTimeMs() {
            return accumTimeMs;
        }

        @Override
        public String toString() {
            return "Zone [zoneDef=" + zoneDef + ", ms=" + accumTimeMs + "]";
        }

    }

    public long getTimeMs() {
        return timeMs;
    }

    public static class ZoneDef {

        private final double ceil;
        private final double floor;

        public ZoneDef(double floor, double ceil) {
            this.floor = floor;
            this.ceil = ceil;
        }

        public double getCeil() {
            return ceil;
        }

        public double getFloor() {
            return floor;
        }

        /**
         * The band is half-open, so a value equal to ceil is excluded. With [0,10) and [10,20),
         * the value 10 falls only in the second band. NaN fails both comparisons and falls in no
         * band.
         */
        public boolean isInZone(double value) {
            return value >= floor && value < ceil;
        }

        @Override
        public String toString() {
            return "ZoneDef [" + floor + "-" + ceil + "]";
        }

    }

}
