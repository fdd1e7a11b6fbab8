/*
 * Runs a spin-down calibration as a four-state machine: READY, waiting for the target speed,
 * spinning up, and spinning down. Three sources feed events into handleEvent: the public calls,
 * processPacket and a Poller. All of them run under the lock on ML, which guards the current state
 * and the cached data and calibration packets. processPacket caches incoming packets and turns
 * calibration packets into top_speed_received and response_received events. Each poll tick passes
 * the time spent in the current state, which is checked against per-state timeouts. Listeners hear
 * of start, speed reached, completion and failure.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECCalibrationInProgressPacket;
import com.ralrevio.connector.packets.fec.FECCalibrationRequestResponsePacket;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.fec.FECSpecificTrainerDataPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Calibration progress is driven only by events from the public methods, processPacket and the
 * poller, never by a background loop of its own.
 */
public class FECSpinDownHelper extends ANTHelper implements SpinDown {
    /**
     * The state 2 limit of 60 seconds for the trainer to report a target speed, compared against
     * the poller's elapsed count in milliseconds.
     */
    private static final long MAX_TIME_WAIT_GET_TARGET_SPEED_MS = 60000;
    /**
     * The state 3 limit of six minutes, in milliseconds, for the rider to reach the target speed.
     */
    private static final long MAX_TIME_SPINUP_MS = 360000;
    /**
     * The state 4 limit of three minutes, in milliseconds, for the trainer to send its calibration
     * response after spin-up.
     */
    private static final long MAX_TIME_SPINDOWN_MS = 180000;

    /**
     * The inputs to the state machine; only poll carries an argument, the elapsed milliseconds as
     * a Long in args[0].
     */
    private enum Event {
        start,
        top_speed_received,
        response_received,
        abort,
        poll
    }

    /**
     * Each state decides both the next state and the boolean that handleEvent returns; polls()
     * controls the poller and isSpindownInProgress.
     */
    private abstract class State {

        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * Returns true, so an ignored event still counts as handled, for example abort while
         * READY.
         */
        boolean ignore(@NonNull Event event) {
            L.e("handleEvent ignore", event);
            return true;
        }

        /**
         * Returns false, which is what callers of handleEvent see when an event arrives in the
         * wrong state.
         */
        boolean unexpected(@NonNull Event event) {
            L.e("handleEvent unexpected", event);
            return false;
        }

        /**
         * True for states 2 to 4; setState restarts the poller for these and stops it otherwise.
         */
        abstract boolean polls();

        @NonNull
        @Override
        public abstract String toString();
    }

    /**
     * The idle state. Only start leaves it; a late calibration response or target speed arriving
     * here is logged as unexpected and changes nothing.
     */
    private class State_1_READY extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case start:
                    return setState(new State_2_WAIT_GET_TOP_SPEED());
                case top_speed_received:
                case response_received:
                    return unexpected(event);
                case abort:
                case poll:
                    return ignore(event);
                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "STATE 1: READY";
        }
    }

    /**
     * The calibration request has been sent, and this state waits for a calibration-in-progress
     * packet that carries a target speed.
     */
    private class State_2_WAIT_GET_TOP_SPEED extends State {
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case start:
                    return unexpected(event);
                case top_speed_received:
                    // Ready for Spin Down
                    notifySpindownStarted();
                    return setState(new State_3_SPIN_UP());
                case response_received:
                    // processPacket has already told listeners the result.
                    return setState(new State_1_READY());
                case abort:
                    return setState(new State_1_READY());
                case poll:
                    // The poll argument is the value mPoller.getPollCountMs returns, compared
                    // here against the per-state limit. mPoller is restarted on each transition
                    // into a polling state.
                    Long pollingDurationMs = (Long) args[0];
                    // Because the poller is restarted on entry, a poll count of 61000 here means
                    // 61 seconds spent waiting, which is over the 60000 limit, so the attempt
                    // fails.
                    if (pollingDurationMs != null && pollingDurationMs > MAX_TIME_WAIT_GET_TARGET_SPEED_MS) {
                        notifySpindownFailed(ErrorCode.WAIT_TARGET_SPEED_TIMEOUT);
                        return setState(new State_1_READY());
                    }
                    return ignore(event);
                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "STATE 2: WAIT GET TOP SPEED";
        }
    }

    /**
     * The rider is speeding up; each poll checks the timeout first, then compares the cached speed
     * with the target.
     */
    private class State_3_SPIN_UP extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case start:
                case top_speed_received:
                    return unexpected(event);
                case response_received:
                    // processPacket has already told listeners the result.
                    return setState(new State_1_READY());
                case abort:
                    // Clearing the cached packets makes getSpindownSpeed and
                    // getSpindownTargetSpeed return null after an abort.
                    synchronized (ML) {
                        ML.lastKnownData = null;
                        ML.calibrationInfo = null;
                    }
                    return setState(new State_1_READY());
                case poll:
                    Long pollingDurationMs = (Long) args[0];
                    if (pollingDurationMs != null && pollingDurationMs > MAX_TIME_SPINUP_MS) {
                        notifySpindownFailed(ErrorCode.SPIN_UP_TIMEOUT);
                        return setState(new State_1_READY());
                    }
                    // Poll to see if speed is reached
                    synchronized (ML) {
                        if (ML.lastKnownData != null) {
                            Double currentSpeed = ML.lastKnownData.getSpeedMps();
                            Double targetSpeed = ML.calibrationInfo.getTargetSpeed();
                            // Both values are in metres per second; for example a target of 8.9
                            // and a reported 9.0 ends spin-up, while a missing speed keeps
                            // waiting.
                            if (currentSpeed != null && targetSpeed != null && currentSpeed >= targetSpeed) {
                                // Target speed reached
                                notifySpindownStateChanged();
                                return setState(new State_4_SPIN_DOWN());
                            }
                        }
                    }
                    return ignore(event);
                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "STATE 3: SPIN UP";
        }
    }

    /**
     * Unlike spin-up, this state does no speed check; it only waits for the calibration response
     * or the timeout.
     */
    private class State_4_SPIN_DOWN extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case start:
                case top_speed_received:
                    return unexpected(event);
                case response_received:
                    // processPacket has already told listeners the result.
                    synchronized (ML) {
                        ML.lastKnownData = null;
                        ML.calibrationInfo = null;
                    }
                    return setState(new State_1_READY());
                case abort:
                    synchronized (ML) {
                        ML.lastKnownData = null;
                        ML.calibrationInfo = null;
                    }
                    return setState(new State_1_READY());
                case poll:
                    Long pollingDurationMs = (Long) args[0];
                    if (pollingDurationMs != null && pollingDurationMs > MAX_TIME_SPINDOWN_MS) {
                        notifySpindownFailed(ErrorCode.SPIN_DOWN_TIMEOUT);
                        return setState(new State_1_READY());
                    }
                    return ignore(event);
                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "STATE 4: SPIN DOWN";
        }
    }

    /**
     * setState changes this logger's prefix to the name of the new state.
     */
    @NonNull
    private static final Logger L = new Logger("FECSpinDownHelper");

    /**
     * An immutable snapshot of one calibration response; time is in seconds, converted by
     * processPacket, and version and serial are always null there.
     */
    private static class FECSpinDownResult implements SpinDownResult {

        final float time;
        final float temp;
        final int offset;
        @Nullable
        final String version;
        @Nullable
        final String serial;

        private FECSpinDownResult(int offset, float temp, float time, @Nullable String version, @Nullable String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        @Override
        public String getFirmwareVersion() {
            return version;
        }

        @Override
        public int getResultOffset() {
            return offset;
        }

        @Override
        public float getResultTemp() {
            return temp;
        }

        @Override
        public float getResultTime() {
            return time;
        }

        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + " temp=" + temp + " time=" + time + " version=" + version
                    + " serial=" + serial + "]";
        }

    }

    /**
     * Groups every field that must be read or written while synchronized on ML; the state machine
     * starts in READY.
     */
    private class MustLock {
        @Nullable
        FECCalibrationInProgressPacket calibrationInfo;
        @Nullable
        SpinDownResult lastResult;
        @Nullable
        FECGeneralDataPacket lastKnownData;
        @NonNull
        private State state = new State_1_READY();
    }

    /**
     * A copy-on-write set lets the notify loops iterate safely while listeners are added or
     * removed, and a listener added twice is stored once.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Each tick posts a poll event carrying getPollCountMs, which is autoboxed to the Long that
     * the states cast from args[0].
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "FECSpinDownHelper") {
        @Override
        protected void onPoll() {
            handleEvent(Event.poll, mPoller.getPollCountMs());
        }
    };

    public FECSpinDownHelper(@NonNull ANTHelper.Observer observer) {
        super(observer);
    }

    /**
     * Every state returns true for abort, so this never reports failure, even when nothing is
     * running.
     */
    @Override
    public boolean abortSpindown() {
        return handleEvent(Event.abort);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public SpinDownResult getLastSpinDownResult() {
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    @Nullable
    @Override
    public Speed getSpindownSpeed() {
        // Reads the speed from the latest general data packet and converts it from metres per
        // second; returns null before any data arrives or after it is cleared.
        synchronized (ML) {
            if (ML.lastKnownData != null && ML.lastKnownData.getSpeedMps() != null) {
                return Speed.fromMetersPerSecond(ML.lastKnownData.getSpeedMps());
            }
            return null;
        }
    }

    @Nullable
    @Override
    public Speed getSpindownTargetSpeed() {
        synchronized (ML) {
            return (ML.calibrationInfo != null && ML.calibrationInfo.getTargetSpeed() != null) ? Speed.fromMetersPerSecond(ML
                    .calibrationInfo.getTargetSpeed()) : null;
        }
    }

    @Override
    public boolean isSpindownInProgress() {
        // Derived from the state rather than stored: true in states 2, 3 and 4 because only those
        // poll.
        synchronized (ML) {
            return ML.state.polls();
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case FECGeneralDataPacket:
                final FECGeneralDataPacket dataPacket = (FECGeneralDataPacket) packet;
                synchronized (ML) {
                    // Only cached here; state 3 reads it on the next poll tick instead of acting
                    // on each packet.
                    ML.lastKnownData = dataPacket;
                }
                break;
            case FECSpecificTrainerDataPacket:
                FECSpecificTrainerDataPacket packet2 = (FECSpecificTrainerDataPacket) packet;
                // The trainer signals that it needs calibration, which makes the SpinDown
                // capability available.
                if (packet2.isResistanceCalibrationRequired()) {
                    registerCapability(Capability.CapabilityType.SpinDown);
                }
                break;
            case FECCalibrationInProgressPacket:
                FECCalibrationInProgressPacket calibrationInfo = (FECCalibrationInProgressPacket) packet;
                synchronized (ML) {
                    // The packet is cached even when it has no target speed, but only a packet
                    // with a target speed raises top_speed_received.
                    ML.calibrationInfo = calibrationInfo;
                    if (calibrationInfo.getTargetSpeed() != null && ML.calibrationInfo != null) {
                        handleEvent(Event.top_speed_received, calibrationInfo.getTargetSpeed());
                    }
                }
                break;
            case FECCalibrationRequestResponsePacket:
                FECCalibrationRequestResponsePacket crrPacket = (FECCalibrationRequestResponsePacket) packet;
                if (crrPacket.isSpinDownCalibration()) {
                    // Missing fields default to zero, and the spin-down time is converted from
                    // milliseconds to seconds, for example 4500 becomes 4.5f.
                    final int offset = (crrPacket.getZeroOffset() != null) ? crrPacket.getZeroOffset().intValue() : 0;
                    final float temp = (crrPacket.getTemperature() != null) ? crrPacket
                            .getTemperature().floatValue() : 0;
                    final float spindownTime = (crrPacket.getSpinDownTime() != null) ? crrPacket
                            .getSpinDownTime().floatValue()
                            / 1000f
                            : 0;

                    synchronized (ML) {
                        ML.lastResult = new FECSpinDownResult(offset, temp, spindownTime, null, null);
                        L.e("processPacket", ML.lastResult);
                    }

                    // A response whose time and temperature are both zero, for example one with
                    // both fields absent, is reported as the CONTINUED_SPEEDUP_DURING_SPINDOWN
                    // failure instead of a result.
                    if (spindownTime == 0 && temp == 0) {
                        notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    } else {
                        notifySpindownComplete(ML.lastResult);
                    }

                    // Listeners are told first, then the machine returns to READY from states 2 to
                    // 4; in READY the event is only logged as unexpected.
                    handleEvent(Event.response_received);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendStartSpinDown() {
        // The state change comes first and its result is discarded, so the request is sent even
        // when the machine was not in READY; the return value reflects only the send.
        handleEvent(Event.start);
        return sendStartSpinDownRequest();
    }

    @Override
    protected void clearListeners() {
        // Used by the ANTHelper base class; it drops every listener registered here.
        mListeners.clear();
    }

    /**
     * @param event to handle
     * @param args  optional arguments
     * @return the result of the current state's handling of the event
     */
    private boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
        // Java locks are reentrant, so state handlers can call setState, which locks ML again,
        // while listener callbacks run with this lock held.
        synchronized (ML) {
            return ML.state.handleEvent(event, args);
        }
    }

    private void notifySpindownComplete(@NonNull SpinDownResult result) {
        L.e("notifySpindownComplete", result);
        for (Listener listener : mListeners) {
            listener.onSpindownComplete(result);
        }
    }

    private void notifySpindownFailed(@NonNull ErrorCode errorCode) {
        L.e("notifySpindownFailed", errorCode);
        for (Listener listener : mListeners) {
            listener.onSpindownFailed(errorCode);
        }
    }

    private void notifySpindownStarted() {
        L.e("notifySpindownStarted");
        for (Listener listener : mListeners) {
            listener.onSpindownStarted();
        }
    }

    private void notifySpindownStateChanged() {
        L.e("notifySpindownStateChanged");
        for (Listener listener : mListeners) {
            listener.onSpindownStateChanged();
        }
    }

    /**
     * Builds a calibration request packet and returns whether sendAcknowledgedData reported
     * success.
     */
    private boolean sendStartSpinDownRequest() {
        byte[] packet = FECCalibrationRequestResponsePacket.encode(false, true);
        return sendAcknowledgedData("sendStartSpinDownRequest", packet);
    }

    /**
     * Always returns true so that handlers can return its result directly. Restarting the poller
     * resets the elapsed count, so each state's timeout measures only time spent in that state.
     */
    private boolean setState(@NonNull State newState) {
        synchronized (ML) {
            L.e("setState", ML.state, "to", newState);
            ML.state = newState;
            L.setPrefix(newState.toString());
            if (newState.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }
        }
        return true;
    }

}
