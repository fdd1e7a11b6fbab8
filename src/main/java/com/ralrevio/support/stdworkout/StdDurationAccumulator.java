/*
 * Splits elapsed time into active and paused totals: every pause, resume or update charges the
 * time since the previous call to the state that was in force before it, then moves the reference
 * time forward. The no-argument forms read TimePeriod.upTimeMs(), and every method locks the
 * instance.
 */
package com.ralrevio.support.stdworkout;

import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Keeps track of active/paused duration.
 */
public class StdDurationAccumulator {

    /** Time of the last update, pause or resume. */
    private long mTimeMs;
    private boolean mActive;
    private long mDurationActiveMs;
    private long mDurationPausedMs;

    /**
     * Constructs a duration accumulator starting at the given time in the given active or inactive state.
     */
    public StdDurationAccumulator(long timeMs, boolean active) {
        this.mActive = active;
        this.mTimeMs = timeMs;
    }

    public StdDurationAccumulator(boolean active) {
        this(TimePeriod.upTimeMs(), active);
    }

    public synchronized long getDurationActiveMs() {
        return mDurationActiveMs;
    }

    public synchronized long getDurationPausedMs() {
        return mDurationPausedMs;
    }

    public synchronized void pause() {
        pause(TimePeriod.upTimeMs());
    }

    public synchronized void pause(long timeMs) {
        update(timeMs);

        mActive = false;
    }

    public synchronized void resume() {
        resume(TimePeriod.upTimeMs());
    }

    public synchronized void resume(long timeMs) {
        update(timeMs);

        mActive = true;
    }

    public synchronized void update() {
        update(TimePeriod.upTimeMs());
    }

    public synchronized void update(long timeMs) {
        // A negative delta still moves the reference back but adds nothing. Example: active with
        // reference 1000, update(1500) adds 500 to active; update(1200) then adds nothing and sets
        // the reference to 1200.
        long deltaMs = timeMs - mTimeMs;
        mTimeMs = timeMs;

        if (deltaMs < 0) {
            return;
        }

        if (mActive) {
            mDurationActiveMs += deltaMs;
        } else {
            mDurationPausedMs += deltaMs;
        }
    }
}
