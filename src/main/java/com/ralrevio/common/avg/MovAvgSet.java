/*
 * Feeds one stream of samples into several MovAvg windows keyed by their period in milliseconds.
 * add() builds one entry, passes the same instance to each window, keeps it as lastEntry for the
 * delta helpers and records the wall-clock time of the call. Lookups need the exact period key,
 * and an unknown period returns the default.
 */
package com.ralrevio.common.avg;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.crux.track.CruxAvgType;

/**
 * Manages a set of moving averages from a single source.
 */
public class MovAvgSet {

    @NonNull
    private final SparseArray<MovAvg> mas = new SparseArray<>();

    private MovAvg.Entry lastEntry;

    /**
     * Wall-clock time of the last add(), from System.currentTimeMillis() rather than sample time;
     * it is -1 before the first add() and after reset().
     */
    private long lastAddTimeMs = -1;

    protected MovAvgSet() {
    }

    @NonNull
    public static MovAvgSet fromSeconds(@NonNull int... perioidsS) {
        MovAvgSet mas = new MovAvgSet();

        for (int periodS : perioidsS) {
            // A period of 20 s is stored under key 20000, the key later passed to get(); a
            // repeated period replaces the earlier window.
            int periodMs = 1000 * periodS;
            mas.mas.put(periodMs, new MovAvg(periodMs));
        }

        return mas;
    }

    @NonNull
    public static MovAvgSet fromMs(@NonNull int... perioidsMs) {
        MovAvgSet mas = new MovAvgSet();

        for (int periodMs : perioidsMs) {
            mas.mas.put(periodMs, new MovAvg(periodMs));
        }

        return mas;
    }

    public void add(long timeMs, double value) {
        MovAvg.Entry entry = new MovAvg.Entry(timeMs, value);
        final int size = mas.size();
        for (int i = 0; i < size; i++) {
            MovAvg ma = mas.valueAt(i);
            ma.add(entry);
        }

        lastEntry = entry;
        lastAddTimeMs = System.currentTimeMillis();
    }

    public void add_Dt(long deltaTimeMs, double value) {
        if (lastEntry != null) {
            add(lastEntry.timeMs + deltaTimeMs, value);
        } else {
            String err = "add_Dt() requires an initialisation call to add()";
            // Unlike add_Dt_Dy(), which seeds (0, 0), this fails when no sample has been added.
            throw new AssertionError(err);
        }
    }

    public void add_Dt_Dy(long deltaTimeMs, double deltaValue) {
        if (lastEntry == null) {
            // Seeding (0, 0) sets lastEntry, so the next line can read it; a first call with
            // (1000, 5) adds (0, 0) then (1000, 5).
            add(0, 0);
        }
        add(lastEntry.timeMs + deltaTimeMs, lastEntry.value + deltaValue);
    }

    public void add_Dy(long timeMs, double deltaValue) {
        if (lastEntry != null) {
            add(timeMs, lastEntry.value + deltaValue);
        } else {
            String err = "add_Dy() requires an initialisation call to add()";
            throw new AssertionError(err);
        }
    }

    public double get(@NonNull CruxAvgType cruxAvgType, int periodMs, double defaultValue) {
        MovAvg ma = mas.get(periodMs);
        if (ma != null) {
            return ma.get(cruxAvgType, defaultValue);
        }

        return defaultValue;
    }

    public double getIfFull(@NonNull CruxAvgType cruxAvgType, int periodMs, double defaultValue) {
        MovAvg ma = mas.get(periodMs);
        if (ma != null) {
            return ma.getIfFull(cruxAvgType, defaultValue);
        }

        return defaultValue;
    }

    public boolean isInitialised() {
        return lastEntry != null;
    }

    public long lastAddTimeMs() {
        return lastAddTimeMs;
    }

    public void reset() {
        final int size = mas.size();
        for (int i = 0; i < size; i++) {
            MovAvg ma = mas.valueAt(i);
            ma.reset();
        }
        lastAddTimeMs = -1;
        lastEntry = null;
    }

}
