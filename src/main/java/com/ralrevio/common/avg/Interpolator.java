/*
 * Converts irregular raw samples into points at steps of period and hands each to
 * onInterpolatedValue(). add() restarts, emitting one point, when there is no previous sample or
 * the gap reaches maxInterpolationPeriodMs. Otherwise it linearly interpolates from the previous
 * raw sample to the new one at each step after the last emitted time. All state sits in ML and is
 * read and written under its lock. The delta helpers and fastForward() call add() while holding
 * that lock, which Java's reentrant monitors allow, and the callback also runs with the lock held.
 */
package com.ralrevio.common.avg;

import android.support.annotation.NonNull;

import com.ralrevio.common.util.NumberUtils;

public abstract class Interpolator {

    private static final double UNSETD = -Double.MAX_VALUE;

    private static final long UNSETL = Long.MIN_VALUE;

    private final int period;

    private final long maxInterpolationPeriodMs;

    @NonNull
    private final MustLock ML = new MustLock();

    public Interpolator(int periodMs, long maxInterpolationPeriodMs) {
        this.period = periodMs;
        this.maxInterpolationPeriodMs = maxInterpolationPeriodMs;
    }

    public Interpolator(int periodMs, long time, double value, long maxInterpolationPeriodMs) {
        this.period = periodMs;
        this.maxInterpolationPeriodMs = maxInterpolationPeriodMs;

        // This add() calls the abstract callback before any subclass constructor body has run, so
        // subclass fields set there are not yet assigned.
        add(time, value);
    }

    /**
     * @param rawTime  raw time.
     * @param rawValue raw value.
     * @return how many times onInterpolatedValue() was called.
     */
    public int add(long rawTime, double rawValue) {
        synchronized (ML) {
            if (ML.lastRawTime == UNSETL // Unintialised
                    || rawTime - ML.lastRawTime >= maxInterpolationPeriodMs) { // Too stale
                ML.lastIntTime = NumberUtils.roundDownTo(rawTime, period);
                ML.lastIntValue = rawValue;

                // The stored raw time is the rounded time, not rawTime, so the next interpolation
                // starts from the emitted point.
                ML.lastRawTime = ML.lastIntTime;
                ML.lastRawValue = rawValue;

                onInterpolatedValue(ML.lastIntTime, rawValue, 0);

                return 1;
            } else {
                // Interpolate between last added entry and this one
                int invocations = 0;

                long startTime = ML.lastIntTime;
                long startRawTime = ML.lastRawTime;
                double startRawValue = ML.lastRawValue;

                long endTime = rawTime;
                long endRawTime = rawTime;
                double endRawValue = rawValue;

                // E.g. period 1000, last point (1000, 10) and new sample (3500, 35): points at
                // 2000 with value 20 and at 3000 with value 30 are emitted and 2 is returned. The
                // next call starts from raw (3500, 35), with steps from 4000.
                for (long time = startTime + period; time <= endTime; time += period) {
                    double value = startRawValue + ((double) (time - startRawTime) / (endRawTime - startRawTime) * (endRawValue - startRawValue));
                    // deltaValue is the change from the previously emitted value. It is 0 for
                    // a first or stale sample.
                    onInterpolatedValue(time, value, value - ML.lastIntValue);
                    invocations++;

                    ML.lastIntTime = time;
                    ML.lastIntValue = value;
                }

                ML.lastRawTime = rawTime;
                ML.lastRawValue = rawValue;

                return invocations;
            }
        }
    }

    public void add_Dt_Dy(long deltaRawTime, double deltaRawValue) {
        synchronized (ML) {
            // Before any sample, the deltas are taken as absolute time and value.
            long rawTime = ((ML.lastRawTime != UNSETL) ? deltaRawTime + ML.lastRawTime : deltaRawTime);
            double rawValue = (ML.lastRawValue != UNSETD) ? deltaRawValue + ML.lastRawValue : deltaRawValue;
            add(rawTime, rawValue);
        }
    }

    public void add_Dy(long rawTime, double deltaRawValue) {
        synchronized (ML) {
            double rawValue = (ML.lastRawValue != UNSETD) ? deltaRawValue + ML.lastRawValue : deltaRawValue;
            add(rawTime, rawValue);
        }
    }

    public void fastForward(long time) {
        synchronized (ML) {
            add(time, ML.lastRawValue);
        }
    }

    /**
     * Clearing only the raw time makes the next add() take the restart branch, so the gap is not
     * interpolated and its point has a deltaValue of 0.
     */
    public void muteNextInterpolationPeriod() {
        synchronized (ML) {
            ML.lastRawTime = UNSETL;
        }
    }

    protected abstract void onInterpolatedValue(long interpolatedTime, double interpolatedValue, double deltaValue);

    public long getRawTime() {
        synchronized (ML) {
            return ML.lastRawTime;
        }
    }

    public double getRawValue() {
        synchronized (ML) {
            return ML.lastRawValue;
        }
    }

    public boolean isInitialised() {
        synchronized (ML) {
            return ML.lastRawTime != UNSETL;
        }
    }

    public void reset() {
        synchronized (ML) {
            ML.lastRawTime = UNSETL;
            ML.lastRawValue = UNSETD;
            ML.lastIntTime = UNSETL;
            ML.lastIntValue = UNSETD;
        }
    }

    private static class MustLock {

        long lastRawTime = UNSETL;

        double lastRawValue = UNSETD;

        long lastIntTime = UNSETL;

        double lastIntValue = UNSETD;

    }

}
