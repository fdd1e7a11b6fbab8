/*
 * Stores the evenly spaced points an Interpolator produces as a list of time and value entries.
 * add() passes raw samples to an anonymous Interpolator whose callback appends each emitted point
 * while holding the ML lock, and every read takes the same lock. The staleness limit is
 * Long.MAX_VALUE, so gaps between samples are filled by interpolation instead of restarting.
 */
package com.ralrevio.common.avg;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class InterpolatedArray {

    @NonNull
    private final Interpolator mInterpolator;

    @NonNull
    private final MustLock ML = new MustLock();

    public InterpolatedArray(int periodMs) {
        mInterpolator = new Interpolator(periodMs, Long.MAX_VALUE) {

            @Override
            protected void onInterpolatedValue(long time, double value, double deltaValue) {
                synchronized (ML) {
                    ML.entries.add(new Entry(time, value));
                }
            }

        };
    }

    public InterpolatedArray(int periodMs, long time, double value) {
        // ML is set by its field initialiser before this body runs, so the point the Interpolator
        // constructor emits for the seed sample can already be stored.
        mInterpolator = new Interpolator(periodMs, time, value, Long.MAX_VALUE) {

            @Override
            protected void onInterpolatedValue(long time, double value, double deltaValue) {
                synchronized (ML) {
                    ML.entries.add(new Entry(time, value));
                }
            }

        };
    }

    public int add(long time, double value) {
        // Returns how many entries this sample appended; this is 0 when the sample does not reach
        // the next period step.
        return mInterpolator.add(time, value);
    }

    public void fastForward(long time) {
        mInterpolator.fastForward(time);
    }

    public Entry get(int i) {
        synchronized (ML) {
            return ML.entries.get(i);
        }
    }

    /**
     * Returns the newest max entries, oldest first; e.g. size 5 and max 2 give entries 3 and 4.
     * max must not exceed size().
     */
    public Entry[] getLastAdded(int max) {
        Entry[] result = new Entry[max];

        synchronized (ML) {
            final int size = ML.entries.size();
            for (int i = 0; i < max; i++) {
                result[i] = ML.entries.get(size - max + i);
            }
        }

        return result;
    }

    public long getRawTime() {
        return mInterpolator.getRawTime();
    }

    public double getRawValue() {
        return mInterpolator.getRawValue();
    }

    public long getTime(int i) {
        return get(i).time;
    }

    public double getValue(int i) {
        return get(i).value;
    }

    public int size() {
        synchronized (ML) {
            return ML.entries.size();
        }
    }

    public static class Entry {

        private final long time;

        private final double value;

        private Entry(long time, double value) {
            this.time = time;
            this.value = value;
        }

        public long getTime() {
            return time;
        }

        public double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Entry [" + time + " " + value + "]";
        }

    }

    private static class MustLock {

        @NonNull
        final List<Entry> entries = new ArrayList<>();

    }

}
