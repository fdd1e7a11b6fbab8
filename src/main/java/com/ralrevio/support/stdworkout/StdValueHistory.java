/*
 * Records StdValues for one history definition in the order they are fed, and tells the poller
 * when the next sample is due from the definition's sample interval.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class StdValueHistory {

    private @NonNull final StdValueHistoryDefn defn;
    private @NonNull final List<StdValue> values = new ArrayList<>();

    /**
     * Poll time of the last feed, not the value's own time. Zero means nothing has been fed yet.
     */
    private long lastValueTimeMs = 0;

    public StdValueHistory(@NonNull StdValueHistoryDefn defn) {
        this.defn = defn;
    }

    public void feed(long nowMs, @NonNull StdValue stdValue) {
        values.add(stdValue);
        lastValueTimeMs = nowMs;
    }

    @Nullable
    public StdValue get(int index) {
        return values.get(index);
    }

    /**
     * Always hungry before the first feed. After that, the elapsed milliseconds are cut down to
     * whole seconds first. Example: with a 2 s interval, 1999 ms gives 1 and is not due, while
     * 2000 ms gives 2 and is due.
     */
    public boolean isHungry(long nowMs) {
        if (lastValueTimeMs == 0) return true;
        return ((nowMs - lastValueTimeMs) / 1000) >= defn.sampleTimeSec;
    }

    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return "StdValueHistory [" + defn + " " + values.size() + "]";
    }
}
