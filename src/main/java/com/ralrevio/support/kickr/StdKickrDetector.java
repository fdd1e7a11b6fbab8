/*
 * Decides whether a KICKR is in use with a three-state machine (OFF, ON, WAIT-SPD). Each call to
 * update() advances the machine with the current presence rank from getStdKickrPresence() and
 * whether a session is live. The current state, a poll counter and an optional manual override
 * live together in ML, and each read or write of them in this class is inside a block synchronized
 * on it. The state changes only through setState, which resets the counter and calls the subclass
 * hook onKickrPresenceChanged only when the present/absent answer flips. setPresenceOverride goes
 * around the machine: isKickrPresent then returns the override, and the hook fires at once.
 */
package com.ralrevio.support.kickr;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdprocessors.StdKickrProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Detects whether the user is actually using the KICKR.
 */
public abstract class StdKickrDetector {

    @NonNull private final static Logger L = new Logger("StdKickrDetector");

    /**
     * Groups all the detector's mutable state under one monitor, so code that touches these fields
     * must hold the lock on ML.
     */
    private class MustLock {
        long pollCountSec = 0; // incremented on each update, reset on every state change
        @NonNull State state = new State_Off();
        /**
         * Null means no override. setPresenceOverride can only store true or false, and nothing in
         * this class sets it back to null.
         */
        Boolean presenceOverride = null;
    }

    @NonNull private final MustLock ML = new MustLock();

    /**
     * @see StdKickrPresence
     */
    public @StdKickrPresence.StdKickrPresenceEnum int getStdKickrPresence() {
        // A true override returns the top rank at once. A false override is ignored here, and the
        // sensors are still scanned.
        synchronized (ML) {
            if (ML.presenceOverride != null && ML.presenceOverride) {
                return StdKickrPresence.SENDING_SPEED;
            }
        }

        // The ranks are numbered so that Math.max keeps the strongest evidence found across all
        // sensors.
        int ret = StdKickrPresence.ABSENT;

        // PAIRED here is the outer sensor query, not StdKickrPresence.PAIRED, so only sensors
        // paired to the default profile are checked.
        for (StdSensor sensor : StdSensorManager.get().getSensors(PAIRED)) {
            // Only sensors with a KICKR processor count. Each one raises the rank to at least the
            // CONNECTED constant (1), and a connected one raises it to at least 2.
            if (sensor.getProcessor(StdKickrProcessor.class) != null) {
                ret = Math.max(ret, StdKickrPresence.CONNECTED);

                if (sensor.isConnected()) {
                    ret = Math.max(ret, StdKickrPresence.PAIRED);

                    boolean isSendingSpeed = false;

                    // Speed counts only when the reading is fresh and strictly positive, so a
                    // stale or zero value leaves the flag false.
                    StdValue spdStdValue = sensor.getValue(CruxDefn.SPEED);
                    if (spdStdValue != null && spdStdValue.isFresh()) {
                        Double spd = spdStdValue.getValue();
                        if (spd != null && spd > 0) {
                            isSendingSpeed = true;
                        }
                    }

                    // Fresh power above 20 also counts as sending speed: a reading of 15 does not,
                    // but 25 does.
                    StdValue powerStdValue = sensor.getValue(CruxDefn.POWER);
                    if (powerStdValue != null && powerStdValue.isFresh()) {
                        Double power = powerStdValue.getValue();
                        if (power != null && power > 20) {
                            isSendingSpeed = true;
                        }
                    }

                    // SENDING_SPEED is the highest rank, so the scan stops at the first sensor
                    // that reaches it.
                    if (isSendingSpeed) {
                        ret = Math.max(ret, StdKickrPresence.SENDING_SPEED);
                        break;
                    }
                }
            }
        }

        // This switch swaps the two middle ranks. A KICKR sensor that is not connected ends as
        // PAIRED, a connected one ends as CONNECTED, and ABSENT and SENDING_SPEED pass through
        // unchanged.
        switch (ret) {
        case StdKickrPresence.ABSENT:
            return StdKickrPresence.ABSENT;
        case StdKickrPresence.SENDING_SPEED:
            return StdKickrPresence.SENDING_SPEED;
        case StdKickrPresence.PAIRED:
            return StdKickrPresence.CONNECTED;
        case StdKickrPresence.CONNECTED:
            return StdKickrPresence.PAIRED;
            default:
                Logger.assert_(ret);
                return StdKickrPresence.ABSENT;
        }
    }

    /**
     * @return true if a KICKR is detected
     */
    public boolean isKickrPresent() {
        // Unlike getStdKickrPresence, an override of either value wins here, so a false override
        // reports no KICKR even while the machine is in ON.
        synchronized (ML) {
            if (ML.presenceOverride != null) {
                return ML.presenceOverride;
            }

            return ML.state.isKickrPresent();
        }
    }

    /**
     * Called to manually set the isKickrPresent result.
     * If set, isKickrPresent calls will return with presenceOverride.
     */
    public void setPresenceOverride(boolean presenceOverride) {
        L.w("setPresenceOverride", presenceOverride);

        synchronized (ML) {
            ML.presenceOverride = presenceOverride;
        }

        // The hook fires on every call, even when the value has not changed, and it runs outside
        // the lock.
        onKickrPresenceChanged(presenceOverride);
    }




    /**
     * Invoked when isKickrPresent() changes.
     */
    protected abstract void onKickrPresenceChanged(boolean isKickrPresent);

    /**
     * Reads the presence rank and the session state before taking the lock, then passes both to
     * the overload that drives the machine.
     */
    void update() {
        final StdSessionManager sessionMgr = StdSessionManager.get();

        update(getStdKickrPresence(), sessionMgr.isLive());
    }

    void update(@StdKickrPresence.StdKickrPresenceEnum int stdKickrPresence, boolean isWorkoutInProgress) {
        synchronized (ML) {
            // The counter goes up before the event is handled, so the first update after a state
            // change sees a count of 1.
            ML.pollCountSec++;
            // The parameters are positional: index 0 is the count (boxed as Long), 1 is the
            // presence rank and 2 is the workout flag. setState may run inside this call and take
            // the lock on ML again, which Java monitors allow.
            ML.state.handleEvent(Event.update, ML.pollCountSec, stdKickrPresence, isWorkoutInProgress);
        }
    }

    /**
     * Always returns true, so a state's handleEvent can return its result as "handled". The hook
     * runs while ML is still held.
     */
    private boolean setState(@NonNull State state) {
        synchronized (ML) {
            final boolean wasKickrPresent = ML.state.isKickrPresent();
            final boolean isKickrPresent = state.isKickrPresent();

            L.i("setState", ML.state, "to", state);
            ML.state = state;
            L.setPrefix(state.toString());
            // Restarting the count here is what lets WAIT-SPD measure the time since it was
            // entered.
            ML.pollCountSec = 0;

            if (wasKickrPresent != isKickrPresent) {
                L.i("setState KICKR mode changed to", isKickrPresent);
                onKickrPresenceChanged(isKickrPresent);
            }

            return true;
        }
    }

    /**
     * Each state answers isKickrPresent and reacts to events. The states are inner classes so they
     * can call the detector's setState.
     */
    private abstract class State {

        /**
         * @return boolean is a KICKR detected in this state.
         */
        abstract boolean isKickrPresent();

        /**
         * @return true if the event was handled.
         */
        abstract boolean handleEvent(@Event.EventEnum int event, @NonNull Object... params);

        @NonNull
        @Override
        public abstract String toString();
    }

    /**
     * OFF reports no KICKR and stays put until a sensor is sending speed, then moves to ON.
     */
    private class State_Off extends State {

        boolean isKickrPresent() {
            return false;
        }

        boolean handleEvent(@Event.EventEnum int event, @NonNull Object... params) {

            switch (event) {
            case Event.update:
                final int stdKickrPresence = (int) params[1];
                switch (stdKickrPresence) {
                case StdKickrPresence.ABSENT:
                case StdKickrPresence.CONNECTED:
                case StdKickrPresence.PAIRED:
                    return true;
                case StdKickrPresence.SENDING_SPEED:
                    L.i("handleEvent", event, "kickr sending speed");
                    return setState(new State_On());
                default:
                    Logger.assert_(stdKickrPresence);
                    return false;
                }
            default:
                Logger.assert_(event);
                return false;
            }
        }



        @NonNull
        @Override
        public String toString() {
            return "OFF";
        }
    }

    /**
     * ON holds while speed keeps coming. If every KICKR is gone it goes back to OFF. If a KICKR is
     * still paired or connected but idle, it moves to WAIT-SPD, which still reports presence.
     */
    private class State_On extends State {

        boolean isKickrPresent() {
            return true;
        }

        boolean handleEvent(@Event.EventEnum int event, @NonNull Object... params) {

            switch (event) {
                case Event.update:
                    final int stdKickrPresence = (int) params[1];

                    switch (stdKickrPresence) {
                    case StdKickrPresence.ABSENT:
                        L.i("handleEvent", Event.toString(event), "no kickrs paired");
                        return setState(new State_Off());
                    case StdKickrPresence.CONNECTED:
                    case StdKickrPresence.PAIRED:
                        L.i("handleEvent", Event.toString(event), "no kickrs sending speed");
                        return setState(new State_WaitForSpeed());
                    case StdKickrPresence.SENDING_SPEED:
                        return true;
                    default:
                        Logger.assert_(StdKickrPresence.toString(stdKickrPresence));
                        break;
                    }
                    break;
            }
            Logger.assert_(Event.toString(event));
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "ON";
        }
    }

    /**
     * WAIT-SPD keeps reporting a KICKR as present for a grace period, so a short pause in speed
     * does not flip the result.
     */
    private class State_WaitForSpeed extends State {

        // How long to wait for speed before switching to OFF state
        private static final int WAIT_FOR_SPD_TIMEOUT_SEC = 60;

        boolean isKickrPresent() {
            return true;
        }

        boolean handleEvent(@Event.EventEnum int event, @NonNull Object... params) {

            switch (event) {
                case Event.update:
                    final long pollCountSec = (Long) params[0];
                    final int stdKickrPresence = (int) params[1];
                    final boolean isWorkoutInProgress = (boolean) params[2];

                    switch (stdKickrPresence) {
                    case StdKickrPresence.ABSENT:
                        L.i("handleEvent", Event.toString(event), "no kickrs paired");
                        return setState(new State_Off());
                    case StdKickrPresence.CONNECTED:
                    case StdKickrPresence.PAIRED:
                        // Example: the state is entered at count 0, the first update leaves 59
                        // remaining, and the 60th update brings remaining to 0, which ends the
                        // wait.
                        long remaining = WAIT_FOR_SPD_TIMEOUT_SEC - pollCountSec;
                        if (remaining > 0) {
                            // Logs only on multiples of five, so at 55, 50 and so on down to 5.
                            if (remaining % 5 == 0) {
                                L.i("handleEvent", Event.toString(event), "no kickrs sending speed, waiting", remaining);
                            }
                            return true;
                        }

                        // After the timeout, a live workout keeps the state in WAIT-SPD for as
                        // long as it lasts. The state leaves when speed returns (to ON), when the
                        // KICKR disappears (to OFF), or on a later update after the workout ends
                        // (to OFF).
                        if (isWorkoutInProgress) {
                            L.i("handleEvent", Event.toString(event), "no kickrs sending speed, but workout in progress");
                            return true;
                        }

                        L.i("handleEvent", Event.toString(event), "no kickrs sending speed TIMEOUT");
                        return setState(new State_Off());
                    case StdKickrPresence.SENDING_SPEED:
                        L.i("handleEvent", Event.toString(event), "kickr sending speed");
                        return setState(new State_On());
                    default:
                        Logger.assert_(StdKickrPresence.toString(stdKickrPresence));
                        break;
                    }
                    break;
            }
            Logger.assert_(Event.toString(event));
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "WAIT-SPD";
        }
    }

    /**
     * Only one event, update, exists, and toString names it for logging.
     */
    static class Event {
        @IntDef(flag=false, value = {
                update
        } )
        @Retention(RetentionPolicy.SOURCE)
        @interface EventEnum{}

        static final int update = 0;

        @NonNull
        static String toString(@EventEnum int event) {
            switch (event) {
                case update:
                    return "update";
                default:
                    Logger.assert_(event);
                    return "ERR";
            }
        }
    }

    /**
     * Shared by every detector; getStdKickrPresence uses it to list the candidate sensors.
     */
    @NonNull private static final StdSensorQuery PAIRED = new StdSensorQuery().onlyPairedToDefaultProfile();

    protected StdKickrDetector() {
        // ML already starts in OFF, so this change never fires the hook. It only sets the logger
        // prefix and zeroes the counter.
        setState(new State_Off());
    }

    /**
     * The constants rank the evidence of use from least to most, and getStdKickrPresence relies on
     * that numeric order when it combines sensors.
     */
    public static class StdKickrPresence {
        static final int ABSENT = 0;
        static final int CONNECTED = 1;
        static final int PAIRED = 2;
        static final int SENDING_SPEED = 3;

        @NonNull
        public static String toString(@StdKickrPresence.StdKickrPresenceEnum int stdKickrPresence) {
            switch (stdKickrPresence) {
                case ABSENT:
                    return "ABSENT";
                case CONNECTED:
                    return "CONNECTED";
                case PAIRED:
                    return "PAIRED";
                case SENDING_SPEED:
                    return "SENDING_SPEED";
                default:
                    Logger.assert_(stdKickrPresence);
                    return "";
            }
        }

        @IntDef(flag=false, value = {
                ABSENT,
                CONNECTED,
                PAIRED,
                SENDING_SPEED
        } )
        @Retention(RetentionPolicy.SOURCE)
        @interface StdKickrPresenceEnum {}
    }

}
