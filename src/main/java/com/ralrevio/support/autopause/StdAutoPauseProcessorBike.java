/*
 * Decides on each poll whether a bike workout is moving or stopped, and reports the outcome
 * through setMoving. Each usable speed goes into 5 s and 10 s windows and into a 15-slot FIFO, so
 * a speed about 14 polls old reaches the 20 s averages of speed and absolute acceleration.
 * Movement starts when the current speed reaches the threshold plus 10%. A stop needs a chosen
 * speed at or below the threshold minus 10%; which speed is chosen depends on how long the last
 * movement lasted and on the ratio of averaged speed to averaged acceleration. Ticks are treated
 * as seconds and multiplied by 1000 for the windows.
 */
package com.ralrevio.support.autopause;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * AutoPause processing for bike.
 */
public class StdAutoPauseProcessorBike extends StdAutoPauseProcessor {

    @NonNull
    private final Logger L = new Logger("StdAutoPauseProcessorBike");

    /**
     * Speed definition read on every poll; its data type also prefixes log lines.
     */
    @NonNull
    private final CruxDefn mDefn;

    public StdAutoPauseProcessorBike(@NonNull Parent parent, @NonNull CruxDefn defn) {
        super(parent);
        mDefn = defn;
        L.setPrefix(defn.getCruxDataType().toString());
    }

    @NonNull
    private final MovAvg mMovAvgSpeed05SecMps = new MovAvg(5  * 1000);

    @NonNull
    private final MovAvg mMovAvgSpeed10SecMps = new MovAvg(10 * 1000);

    /**
     * Previous delayed sample and its tick, kept so that each newly delayed sample can give an
     * acceleration.
     */
    private TimeSpeed mLastTimeSpeed;

    @NonNull
    private final CircularBuffer<Double> mSpeedBuffer = new CircularBuffer<>(15);

    @NonNull
    private final MovAvg mMovAvgDelayedSpeed20SecMps = new MovAvg(20 * 1000);

    @NonNull
    private final MovAvg mMovAvgDelayedAbsAccel20SecMps2 = new MovAvg(20 * 1000);

    /**
     * Counts polls at or above the moving threshold since the last stop, and is reset when a stop
     * is declared.
     */
    private long mDurationOfLastMovingSec = 0;

    private int mConsecutiveFreshSpeeds = 0; // Wait for 2 consecutive fresh values before starting

    @Override
    public void onPoll(long tick) {
        final float autoPauseSpeedMps = getParent().getAutoPauseSpeedMps();

        // A zero or negative setting turns the feature off, and the state becomes unknown rather
        // than moving or stopped.
        if (autoPauseSpeedMps <= 0f) {
            setMoving(null,"auto-pause disabled in settings");
            return;
        }

        final double speedMps = getCurrentSpeedMps();

        // Covers both a missing reading and the first fresh reading after a gap, which
        // getCurrentSpeedMps also reports as -1.
        if (speedMps < 0) {
            setMoving(null,"speed unknown");
            return;
        }

        mMovAvgSpeed05SecMps.add(tick * 1000, speedMps);
        mMovAvgSpeed10SecMps.add(tick * 1000, speedMps);
        mSpeedBuffer.add(speedMps);

        // The buffer refuses additions once full, so popping here as soon as it fills keeps it
        // cycling with one delayed sample out per poll.
        if (mSpeedBuffer.isFull()) {

            final Double delayedSpeedMps = mSpeedBuffer.popFirst();

            // The first delayed sample has no predecessor, so it only seeds mLastTimeSpeed and the
            // poll ends before any moving decision.
            if (mLastTimeSpeed == null) {
                mLastTimeSpeed = new TimeSpeed(tick, delayedSpeedMps);
                return;

            } else {
                final long dt = tick - mLastTimeSpeed.timeS;
                // Example: delayed speeds 5.0 then 4.0 m/s one tick apart give an acceleration of
                // 1.0 m/s².
                final double accelerationMps2 = Math.abs((delayedSpeedMps - mLastTimeSpeed.speedMps) / dt);

                mMovAvgDelayedSpeed20SecMps.add(tick * 1000, delayedSpeedMps);
                mMovAvgDelayedAbsAccel20SecMps2.add(tick * 1000, accelerationMps2);

                mLastTimeSpeed = new TimeSpeed(tick, delayedSpeedMps);
            }
        }

        double maxSpeed5SecMps = mMovAvgSpeed05SecMps.max(0);
        double maxSpeed10SecMps = mMovAvgSpeed10SecMps.max(0);
        // A high ratio means the speed is large compared with how much it has been changing, which
        // is treated as steady riding.
        final double speedAccelRatio = mMovAvgDelayedSpeed20SecMps.avg(-1) /
                mMovAvgDelayedAbsAccel20SecMps2.avg(-1);
        // Example: a 2.0 m/s threshold gives 0.2 hysteresis, so 1.8 m/s to stop and 2.2 m/s to
        // move; speeds between them keep the current state.
        final float autoPauseSpeedHysteresis = autoPauseSpeedMps * 0.1f;
        final float autoPauseStoppingSpeedMps = autoPauseSpeedMps - autoPauseSpeedHysteresis;
        final double autoPauseMovingSpeedMps = autoPauseSpeedMps + autoPauseSpeedHysteresis;

        if (speedMps >= autoPauseMovingSpeedMps) {
            setMoving(true, kphStr(speedMps) + " faster than " + kphStr(autoPauseMovingSpeedMps) +"MOVING");
            mDurationOfLastMovingSec += 1;

        } else {
            // When the state is not already moving, it stays stopped and none of the max-speed
            // rules apply.
            if (!isMoving(false)) {
                setMoving(false,"NOT-MOVING");

            } else {
                // After less than 35 moving polls, the 5 s maximum is used, so one slow sample
                // cannot end a short burst early.
                if (mDurationOfLastMovingSec < 35) {
                    L.v("onPoll duration of last moving",mDurationOfLastMovingSec,"less than 35sec - use 5SEC MAX SPEED");
                } else if (speedAccelRatio >= 0 && speedAccelRatio < 10) {
                    L.v("onPoll speedAccelRatio:",speedAccelRatio,"less than 10 - use 10SEC MAX SPEED");
                    maxSpeed5SecMps = maxSpeed10SecMps;
                } else if (speedAccelRatio >= 0 && speedAccelRatio < 15) {
                    L.v("onPoll speedAccelRatio:",speedAccelRatio,"less than 15 - use 5SEC MAX SPEED");
                } else {
                    L.v("onPoll speedAccelRation:",speedAccelRatio,"above 15 and moving for >35s - use CURRENT SPEED");
                    maxSpeed5SecMps = speedMps;
                }
                // Example: with a 1.8 m/s stopping speed, a chosen speed of 1.9 keeps the state
                // moving, while 1.8 declares a stop.
                if (maxSpeed5SecMps > autoPauseStoppingSpeedMps) {
                    // Not ready to stop
                } else {
                    setMoving(false,kphStr(maxSpeed5SecMps) +" slower than "+kphStr(autoPauseStoppingSpeedMps) +" NOT-MOVING");
                    mDurationOfLastMovingSec = 0;
                }
            }
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Returns the current speed in m/s only once two fresh readings arrive in a row; otherwise
     * returns -1. A stale or missing reading resets the count, so after a gap the first good value
     * is also dropped.
     */
    private double getCurrentSpeedMps() {
        final StdValue.Known known = StdApp.getValue(mDefn).asKnown(true);

        if (known != null) {
            ++mConsecutiveFreshSpeeds;

            if (mConsecutiveFreshSpeeds >= 2) {
                return known.getValue();

            } else {
                L.v("getCurrentSpeedMps ignoring first good speed");
                return -1;
            }

        } else {
            mConsecutiveFreshSpeeds = 0;
            return -1;

        }
    }

    /**
     * Immutable pair of a tick and the delayed speed at that tick.
     */
    private static class TimeSpeed {
        final long timeS;
        final double speedMps;

        TimeSpeed(long timeS, double speedMps) {
            this.timeS = timeS;
            this.speedMps = speedMps;
        }
    }

    /**
     * Bounded FIFO built on Array. Adding to a full buffer is refused rather than overwriting the
     * oldest entry, so the caller must pop entries to make room.
     */
    private static class CircularBuffer<T> {

        private final Array<T> array = new Array<>();
        private final int maxSize;

        public CircularBuffer(int size) {
            this.maxSize = size;
        }

        public boolean isEmpty() {
            return array.isEmpty();
        }

        public boolean isFull() {
            return array.size() == maxSize;
        }

        public int size() {
            return array.size();
        }

        public boolean add(T t) {
            if (isFull())
                return false; // We don't want to exceed set limit
            array.add(t);
            return true;
        }

        @Nullable
        public T popFirst() {
            return array.popFirst();
        }
    }
}
