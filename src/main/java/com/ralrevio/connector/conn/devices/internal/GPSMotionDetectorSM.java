/*
 * Decides from successive GPS fixes whether the device is moving, using a four-state machine. Each
 * `add` call normalises the bearing and hands the fix to the current state. That state may replace
 * itself through `setState`, and `add` returns whether the resulting state counts as moving.
 * STOPPED becomes STARTING on the first moving fix. STARTING needs five further moving fixes
 * within 90° of that fix's bearing to reach STARTED, the only moving state. STARTED drops to
 * STOPPING when speed falls, and STOPPING either resumes or returns to STOPPED after 120 seconds.
 * The current state is shared through `ML` and only touched while holding its lock.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class GPSMotionDetectorSM {

    @NonNull
    private static final Logger L = new Logger("GPSMotionDetectorSM");

    /**
     * Each state stamps its creation time in whole seconds of `System.nanoTime`, so
     * `getStateTimeSec` measures time spent in that state on a monotonic clock.
     */
    private abstract class State {

        final long startTimeSec;

        public State() {
            // Integer division truncates both stamps, so elapsed time can be off by up to one
            // second.
            this.startTimeSec = System.nanoTime() / 1000000000L;
        }

        long getStateTimeSec() {
            return ((System.nanoTime() / 1000000000L) - startTimeSec);
        }

        abstract boolean isMoving();

        abstract void add(double speedMps, double bearingDeg, double horAccM);

        @NonNull
        public abstract String toString();
    }

    private class State_1_Stopped extends State {

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        void add(double speedMps, double bearingDeg, double horAccM) {
            if (GPSMotionDetectorSM.this.isMoving(speedMps, horAccM)) {
                // The bearing of the first moving fix becomes the reference that later fixes must
                // agree with.
                setState(new State_2_Starting(bearingDeg), "moving");
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "STOPPED";
        }
    }

    private class State_2_Starting extends State {

        /**
         * Counts moving fixes that agree with the reference bearing. It resets to zero whenever a
         * new `State_2_Starting` replaces this one.
         */
        int validCount = 0;

        final double focusBearingDeg;

        public State_2_Starting(double focusBearingDeg) {
            this.focusBearingDeg = focusBearingDeg;
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        void add(double speedMps, double bearingDeg, double horAccM) {
            if (GPSMotionDetectorSM.this.isMoving(speedMps, horAccM)) {
                double delta = deltaBearing(bearingDeg, focusBearingDeg);
                // `deltaBearing` returns 0–180. A turn of more than 90° restarts STARTING with the
                // new bearing as reference, rather than going back to STOPPED.
                if (delta > 90) {
                    L.v("add bearing NOK", focusBearingDeg, bearingDeg, delta, validCount);
                    setState(new State_2_Starting(bearingDeg), "inconsistent bearing");
                } else {

                    validCount++;

                    // The reference fix itself is not counted, so at least six consecutive moving
                    // fixes are needed to reach STARTED.
                    if (validCount >= 5) {
                        L.v("add bearing OK", focusBearingDeg, bearingDeg, delta, validCount, "DONE");
                        setState(new State_3_Started(), "consistent bearing");
                    } else {
                        L.v("add bearing OK", focusBearingDeg, bearingDeg, delta, validCount);
                    }
                }
            } else {
                setState(new State_1_Stopped(), "not moving");
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "STARTING";
        }
    }

    private class State_3_Started extends State {

        @Override
        boolean isMoving() {
            return true;
        }

        @Override
        void add(double speedMps, double bearingDeg, double horAccM) {
            // Once started, only the good-accuracy speed threshold applies, whatever the fix's
            // accuracy.
            boolean isMoving = speedMps > mMotionSpeedMps_Good;
            if (!isMoving) {
                setState(new State_4_Stopping(), "not moving");
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "STARTED";
        }
    }

    private class State_4_Stopping extends State {

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        void add(double speedMps, double bearingDeg, double horAccM) {
            if (GPSMotionDetectorSM.this.isMoving(speedMps, horAccM)) {
                setState(new State_3_Started(), "moving");
            } else {
                // The timeout is checked only when a non-moving fix arrives. After 130 s in
                // STOPPING, `secsRemaining` is -10 and the state becomes STOPPED.
                long secsRemaining = 120 - getStateTimeSec();
                if (secsRemaining <= 0) {
                    setState(new State_1_Stopped(), "timeout");
                }
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "STOPPING";
        }
    }

    /**
     * Holds the current state. `add` and `setState` both synchronise on this object before reading
     * or replacing it.
     */
    private class MustLock {

        @NonNull
        State state = new State_1_Stopped();
    }

    private final double mHorAccM_Good;
    /**
     * Speed a fix must exceed to count as moving when its horizontal accuracy is below
     * `mHorAccM_Good`.
     */
    private final double mMotionSpeedMps_Good;
    /**
     * Speed threshold used instead when the horizontal accuracy is `mHorAccM_Good` or worse.
     */
    private final double mMotionSpeedMps_Bad;

    @NonNull
    private final MustLock ML = new MustLock(); // MUST LOCK

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public GPSMotionDetectorSM(double horAccM_Good, double motionSpeedMps_Good, double motionSpeedMps_Bad) {
        // This replaces the STOPPED state that `MustLock` already created. `setState` reads none
        // of the thresholds, so calling it before they are assigned has no effect on them.
        setState(new State_1_Stopped(), "init");
        this.mHorAccM_Good = horAccM_Good;
        this.mMotionSpeedMps_Good = motionSpeedMps_Good;
        this.mMotionSpeedMps_Bad = motionSpeedMps_Bad;
    }

    public boolean add(double speedMps, double bearingDeg, double horAccM) {
        synchronized (ML) {
            // Normalises the bearing once here, so every state and `deltaBearing` receives values
            // in 0–360.
            bearingDeg = fixBearing(bearingDeg);
            ML.state.add(speedMps, bearingDeg, horAccM);

            // Read after the transition, so the fix that completes STARTING already returns true.
            return ML.state.isMoving();
        }
    }

    private boolean isMoving(double speedMps, double horAccM) {
        // Horizontal accuracy decides which speed threshold applies: below `mHorAccM_Good` uses
        // `mMotionSpeedMps_Good`, otherwise `mMotionSpeedMps_Bad`.
        if (horAccM < mHorAccM_Good) {
            return speedMps > mMotionSpeedMps_Good;
        } else {
            return speedMps > mMotionSpeedMps_Bad;
        }
    }

    private boolean setState(@NonNull State newState, @NonNull String event) {
        // Java locks are reentrant, so this works when called from a state inside `add`, which
        // already holds `ML`. The result is always true.
        synchronized (ML) {
            L.i("setState", ML.state, "to", newState, event);
            ML.state = newState;
            // The logger prefix follows the current state name, so later log lines show which
            // state they came from.
            L.setPrefix(newState.toString());
            return true;
        }
    }

    private static double deltaBearing(double bearingDeg, double refBearingDeg) {
        // Takes the shorter way round the circle. For bearing 350 and reference 10, d1 is 340 and
        // d2 is 20, so the result is 20.
        double d1 = fixBearing(bearingDeg - refBearingDeg);
        double d2 = fixBearing(refBearingDeg - bearingDeg);
        return Math.min(d1, d2);
    }

    private static double fixBearing(double bearingDeg) {
        // Folds the value into 0–360 by whole turns. 725 becomes 5 and -30 becomes 330, while 360
        // itself stays 360 because the test is strictly greater.
        while (bearingDeg > 360) {
            bearingDeg -= 360;
        }
        while (bearingDeg < 0) {
            bearingDeg += 360;
        }
        return bearingDeg;
    }
}
