/*
 * Keeps the samples of the last periodMs along with a running sum, minimum and maximum over them.
 * add() appends an entry, updates the running values, then drops entries from the front that are
 * more than periodMs older than the new one. It rescans for min and max only when a dropped entry
 * held one of them. Pruning stops at the first entry inside the window, so entries are expected in
 * time order. isFull becomes true once any entry falls outside the window and stays true until
 * reset(); every public method is synchronized on the instance.
 */
package com.ralrevio.common.avg;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;

import java.util.Iterator;

/**
 * Functionality for calculating a moving average over a period of time.
 */
public class MovAvg {

    /**
     * Window lengths in milliseconds: 20 s, 60 s and 30 min.
     */
    public static final int MS_20S = 20000;

    public static final int MS_60S = 60000;

    public static final int MS_30M = 1800000;

    /**
     * Marks min and max as unset; a real value of -Double.MAX_VALUE reads as unset.
     */
    private static final double UNSET = -Double.MAX_VALUE;

    private final long periodMs;

    @NonNull
    private final Array<Entry> entries = new Array<>();

    private boolean isFull = false;

    private double min = UNSET;

    private double max = UNSET;

    private double sum = 0.0;

    public MovAvg(long periodMs) {
        this.periodMs = periodMs;
    }

    public MovAvg(@NonNull TimePeriod timePeriod) {
        this.periodMs = timePeriod.asMs();
    }


    /**
     * @param defaultValue value returned when fewer than two entries or no elapsed time.
     * @return change in value per second between the first and last entries.
     */
    public synchronized double accumAvg(double defaultValue) {
        final double retVal;
        if (entries.size() > 1) {
            Entry first = entries.getFirst();
            Entry last = entries.getLast();

            // E.g. first (0, 100) and last (5000, 150) give 50 / 5.0 = 10 per second.
            final double delta = last.value - first.value;
            final long timeMs = last.timeMs - first.timeMs;

            if (timeMs > 0) {
                retVal = delta / (timeMs / 1000.0);
            } else {
                retVal = defaultValue;
            }

        } else {
            retVal = defaultValue;
        }

        return retVal;
    }

    @NonNull
    public synchronized MovAvg add(long timeMs, double value) {
        return add(new Entry(timeMs, value));
    }

    @NonNull
    public synchronized MovAvg add(@NonNull Entry entry) {
        entries.add(entry);

        sum += entry.value;

        // These flags record that the new entry itself set an extreme, so dropping an old entry
        // with the same value needs no rescan.
        boolean updateMax = false;
        boolean updateMin = false;

        if (max == MovAvg.UNSET || entry.value > max) {
            max = entry.value;
            updateMax = true;
        }

        if (min == MovAvg.UNSET || entry.value < min) {
            min = entry.value;
            updateMin = true;
        }

        boolean recalcMaxAndMin = false;

        for (Iterator<Entry> iter = entries.iterator(); iter.hasNext(); ) {
            Entry oldEntry = iter.next();
            // The test is strict: with periodMs 60000 and a new entry at 70000, an entry at 10000
            // stays and one at 9000 is dropped.
            if (entry.timeMs - oldEntry.timeMs > periodMs) {
                // Removal happens only while more than two entries remain, so at least two are
                // kept and accumAvg() and timeRangeMs() can span more than periodMs. E.g. entries
                // at 0 and 100000 with periodMs 60000 are both kept.
                if (entries.size() > 2) {
                    iter.remove();

                    // Ties also trigger the rescan, since another entry with the same value may
                    // still hold the extreme.
                    if (!updateMax && oldEntry.value == max) {
                        recalcMaxAndMin = true;
                    }
                    if (!updateMin && oldEntry.value == min) {
                        recalcMaxAndMin = true;
                    }

                    sum -= oldEntry.value;
                }

                isFull = true;

            } else {
                break;
            }
        }

        if (recalcMaxAndMin) {
            max = UNSET;
            min = UNSET;

            for (Entry e : entries) {
                if (max == UNSET || e.value > max) {
                    max = e.value;
                }
                if (min == UNSET || e.value < min) {
                    min = e.value;
                }
            }
        }

        return this;
    }

    /**
     * The null check covers an empty list, in which case the delta is taken as an absolute time.
     */
    public synchronized void add_Dt(long deltaTimeMs, double value) {
        Entry lastEntry = entries.getLast();
        if (lastEntry == null) {
            add(deltaTimeMs, value);
        } else {
            add(lastEntry.timeMs + deltaTimeMs, value);
        }
    }

    public synchronized void add_Dt_Dy(long deltaTimeMs, double deltaValue) {
        Entry lastEntry = entries.getLast();
        if (lastEntry == null) {
            add(deltaTimeMs, deltaValue);
        } else {
            add(lastEntry.timeMs + deltaTimeMs, lastEntry.value + deltaValue);
        }
    }

    public synchronized void add_Dy(long timeMs, double deltaValue) {
        Entry lastEntry = entries.getLast();
        if (lastEntry == null) {
            add(timeMs, deltaValue);
        } else {
            add(timeMs, lastEntry.value + deltaValue);
        }
    }

    public synchronized double avg(double defaultValue) {
        if (entries.size() > 0) {
            return sum / entries.size();
        } else {
            return defaultValue;
        }
    }

    public synchronized int count() {
        return entries.size();
    }

    /**
     * Only AVG, MAX, MIN and ACCUM_OVER_TIME are handled; any other type, and an empty window,
     * return defaultValue.
     */
    public synchronized double get(@NonNull CruxAvgType cruxAvgType, double defaultValue) {
        double retVal = defaultValue;

        if (count() > 0) {
            switch (cruxAvgType) {
                case AVG:
                    retVal = avg(defaultValue);
                    break;
                case MAX:
                    retVal = max(defaultValue);
                    break;
                case MIN:
                    retVal = min(defaultValue);
                    break;
                case ACCUM_OVER_TIME:
                    retVal = accumAvg(defaultValue);
                    break;
                default:
            }
        }

        return retVal;
    }

    /**
     * Returns defaultValue until some entry has passed the window edge, so an early, partial
     * window is not reported.
     */
    public synchronized double getIfFull(@NonNull CruxAvgType cruxAvgType, double defaultValue) {
        double retVal = defaultValue;

        if (isFull()) {
            retVal = get(cruxAvgType, defaultValue);
        }

        return retVal;
    }

    public synchronized boolean isFull() {
        return isFull;
    }

    public synchronized double max(double defaultValue) {
        if (max != UNSET) {
            return max;
        } else {
            return defaultValue;
        }
    }

    public synchronized double min(double defaultValue) {
        if (min != UNSET) {
            return min;
        } else {
            return defaultValue;
        }
    }

    public synchronized MovAvg reset() {
        sum = 0;
        min = UNSET;
        max = UNSET;
        entries.clear();
        isFull = false;
        return this;
    }

    public synchronized double sum() {
        return sum;
    }

    public synchronized long timeMs() {
        Entry last = entries.getLast();
        return (last != null) ? last.timeMs : 0;
    }

    public synchronized long timeRangeMs() {
        // Fewer than two entries give 0, even though a single entry has a time.
        if (entries.size() <= 1) {
            return 0;
        }

        Entry last = entries.getLast();
        Entry first = entries.getFirst();

        final long timeMs = last.timeMs - first.timeMs;

        return timeMs;
    }

    /**
     * Immutable, so MovAvgSet can pass one instance to several windows.
     */
    static class Entry {

        final long timeMs;

        final double value;

        Entry(long timeMs, double value) {
            this.timeMs = timeMs;
            this.value = value;
        }

        @Override
        public String toString() {
            return "MovAvg.Entry [" + timeMs + " " + value + "]";
        }

    }

}
