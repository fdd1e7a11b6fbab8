/*
 * Runs a two-pass brake calibration, called a spindown, for a trainer as a state machine with
 * three input sources: public API calls, control-point response packets routed through
 * processPacket, and a periodic poller. Each state is a BaseState subclass. It accepts the events
 * it expects and logs and rejects the rest. Abort, a timeout or a failed write sends it back to
 * READY, and it advances through gotoState, which also restarts or stops the poller and notifies
 * listeners. The sequence is an optional warmup, a brake-off spinup and spindown, a brake-on
 * spinup and spindown, a read of the device's model brake strength, and finally a write of the
 * computed brake strength factor. All mutable state lives in MustLock ML, and every handleEvent
 * call in the file runs while holding ML's monitor.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownBrakeOnPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModelBrakeStrengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

public class SpinDownAdvancedHelper extends ControlPointHelper implements SpinDownAdvanced {

    /**
     * Cast to int (30) and sent with the model brake strength read request; that request is its
     * only use.
     */
    private static final double BRAKE_ON_SPINDOWN_BRAKE_PERCENT = 30;

    /**
     * Limit on waiting for the warmup mode response in State_2; a poll with a larger time fails
     * the run with the warmup response timeout code.
     */
    private static final int MAX_TIME_WAIT_WARMUP_MS = 60 * 1000;
    /**
     * Shared by both waits for a spindown start response: the brake-off one in State_4 and the
     * brake-on one in State_7.
     */
    private static final int MAX_TIME_WAIT_SPINUP_MS = 60 * 1000;
    /**
     * Six minutes for the polled speed to reach SPINUP_TARGET_SPEED, shared by State_5 and
     * State_8.
     */
    private static final int MAX_TIME_SPINUP_MS = 6 * 60 * 1000;
    /**
     * Three minutes for a spindown result packet to arrive, shared by State_6 and State_9.
     */
    private static final int MAX_TIME_SPINDOWN_MS = 3 * 60 * 1000;
    /**
     * Limit for the model brake strength response in State_10; passing it leads to the legacy
     * calculation or a resend rather than an immediate failure.
     */
    private static final int MAX_TIME_READ_BRAKE_MODEL_STRENGTH_MS = 45 * 1000;
    /**
     * Limit for the response to the brake strength factor write in State_11.
     */
    private static final int MAX_TIME_COMPLETED_MS = 2 * 60 * 1000;

    // For Kickr Snap
    private final static double SNAP_LEGACY_EXPECTED_BRAKE_STRENGTH_OFFSET = .0819;
    /**
     * Used with the offset above in State_10's legacy branch: expected strength = offset + slope ×
     * brake-on result temperature, so a temperature of 25 gives 0.0819 − 0.01669 = 0.06521.
     */
    private final static double EXPECTED_BRAKE_STRENGHT_SLOPE = -0.0006676;

    /**
     * Shared by all states; gotoState sets its prefix to the new state's name, so log lines show
     * the state they came from.
     */
    @NonNull
    private static final Logger L = new Logger("SpinDownAdvancedHelper");

    /**
     * Inputs to the state machine. By convention start carries a Boolean include-warmup flag, poll
     * carries the poll time in ms as a Long and the current Speed, spindown_result carries a
     * SpinDownAdvancedResultImplem, and read_brake_model_strength_ok carries the reported model
     * strength as a Double. Every state's switch names all fourteen constants, so its default
     * AssertionError is reached only if a constant is added without a case.
     */
    private enum Event {start, start_warmup_mode_set, start_warmup_mode_failed, start_spindown_rsp_ok, start_spindown_rsp_failed, on_speed, spindown_result,
        set_brake_strength_factor_result_ok, set_brake_strength_factor_result_failed, read_brake_model_strength_ok, read_brake_model_strength_failed,
        abort, reset_brake_strength, poll}


    /**
     * Immutable result of one spindown pass, built in processPacket from the result packet plus
     * serial number and firmware revision taken from the DeviceInfo capability. Those two strings
     * are null when that capability is absent. A result whose time and temperature are both 0 is
     * rejected by State_6 and State_9.
     */
    private static final class SpinDownAdvancedResultImplem implements SpinDownResult {

        final int offset;

        final float temp;

        final float time;

        @Nullable
        final String version;

        @Nullable
        final String serial;

        private SpinDownAdvancedResultImplem(int offset, float temp, float time, @Nullable String version,
                                             @Nullable String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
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

        @Nullable
        @Override
        public String getFirmwareVersion() {
            return version;
        }

        @Nullable
        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time + ", version=" +
                    version + ", serial=" + serial + "]";
        }
    }

    /**
     * Fixed wheel of 2.096 m circumference used by getCurrentBikeSpeed to turn wheel angular speed
     * into linear speed; changing it shifts every speed compared against the spinup target.
     */
    @NonNull
    private static final Circle WHEEL = Circle.fromCircumference(Distance.fromMeters(2.096));

    /**
     * Copy-on-write, so the notify loops can iterate while another thread adds or removes a
     * listener without a ConcurrentModificationException, and a listener added twice is held only
     * once.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Base of every state. handleEvent returns true when the event was taken, since gotoState
     * always returns true. It returns false when the event was rejected or the run failed.
     */
    private abstract class BaseState {

        @NonNull
        abstract State getSpinDownState();

        abstract boolean handleEvent(Event event, Object... args);

        /**
         * Tells every listener the error code, then enters READY, which stops the poller and
         * clears the current results. It always returns false, so an abort that took effect still
         * reports false. When called from READY itself, gotoState sees no state change and sends
         * no state change notification, but onSpindownFailed still fires.
         */
        boolean handleFailureGoToReady(@NonNull ErrorCode errorCode) {
            L.e("handleFailureGoToReady", errorCode);
            for (Listener listener : mListeners) {
                listener.onSpindownFailed(errorCode);
            }
            gotoState(new State_1_Ready());
            return false;
        }

        /**
         * True for every state except READY, the only override; gotoState uses it to decide
         * between restarting and stopping the poller.
         */
        boolean isSpindownInProgress() {
            return true;
        }

        /**
         * Only State_3 overrides this, so callers get null outside active warmup, including while
         * State_2 waits for the warmup response.
         */
        @Nullable
        TimePeriod getWarmupTimeRemaining() {
            return null;
        }

        @Override
        public abstract String toString();
    }

    /**
     * Idle state: the initial value of ML.state and the target of every failure and of a completed
     * run. It is the only state that accepts start and reset_brake_strength.
     */
    private class State_1_Ready extends BaseState {

        @NonNull
        @Override
        public State getSpinDownState() {
            return State.READY;
        }

        @Override
        public boolean isSpindownInProgress() {
            return false;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            L.d("handleEvent", event);

            switch (event) {
                case start: {
                    // args[0] is the Boolean passed by startSpindown; unboxing throws if the event
                    // arrives without it.
                    final boolean includeWarmup = (Boolean) args[0];
                    L.i("handleEvent", event, "includeWarmup=" + includeWarmup);
                    // With warmup, the first request sets the resistance mode and waits for its
                    // response. Without warmup, the brake-off spindown request goes out at once
                    // and State_2 and State_3 are skipped.
                    if (includeWarmup) {
                        // The state changes only after the write reports success. On failure the
                        // machine stays in READY through handleFailureGoToReady, and listeners
                        // receive the start request error.
                        if (sendStartWarmupReq()) {
                            L.i("handleEvent", event, "sendStartWarmupReq OK");
                            return gotoState(new State_2_WaitStartWarmUp());
                        } else {
                            L.i("handleEvent", event, "sendStartWarmupReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_WARMUP_REQUEST_FAILED);
                        }
                    } else {
                        if (sendStartBrakeOffReq()) {
                            L.i("handleEvent", event, "sendStartBrakeOffReq OK");
                            return gotoState(new State_4_WaitStartBrakeOffRsp());
                        } else {
                            L.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    }
                }

                case reset_brake_strength: {
                    // Writes a factor of 1.0 directly without entering any state. The device's
                    // response later becomes set_brake_strength_factor_result_ok or _failed, which
                    // READY logs as unexpected. The return value reflects only whether the write
                    // was issued.
                    byte[] req = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(1.0d);
                    return executeWriteCommand(req, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket).success();
                }

                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case abort:
                case poll:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "READY";
        }
    }

    /**
     * Waits for the SetModeRes response, which processPacket turns into start_warmup_mode_set or
     * _failed. It reports WARMING_UP like State_3, so moving on to State_3 sends no state change
     * notification.
     */
    private class State_2_WaitStartWarmUp extends BaseState {

        @NonNull
        @Override
        State getSpinDownState() {
            return State.WARMING_UP;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start_warmup_mode_set: {
                    L.i("handleEvent", event);
                    return gotoState(new State_3_WarmingUp());
                }
                case start_warmup_mode_failed: {
                    return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_FAILED);
                }

                case start:
                case reset_brake_strength:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    // handleEvent is already entered with ML held; this block re-enters the same
                    // monitor and adds no further ordering.
                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        // With polls arriving in 1000 ms steps, the first poll over the limit
                        // would be at 61000 ms; it fails the run and returns to READY.
                        if (pollTimeMs > MAX_TIME_WAIT_WARMUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_TIMEOUT);
                        } else {
                            // Logs only when the poll time is an exact multiple of 5000 ms; the
                            // same pattern appears in each waiting state.
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "WAIT_START_WARM_UP";
        }
    }

    /**
     * Timed warmup in which no device message is expected. It ends only on a poll whose time
     * reaches WARM_UP_DURATION, by sending the brake-off spindown request.
     */
    private class State_3_WarmingUp extends BaseState {

        @NonNull
        @Override
        State getSpinDownState() {
            return State.WARMING_UP;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case poll: {
                    long pollTimeMs = (Long) args[0];

                    // Uses >= where the other states use > for their limits, so a poll landing
                    // exactly on the duration ends the warmup.
                    if (pollTimeMs >= WARM_UP_DURATION.asMs()) {
                        L.e("handleEvent", event, "State_3_WarmingUp, warmup complete, " + "poll time: "
                                + pollTimeMs);
                        if (sendStartBrakeOffReq()) {
                            L.i("handleEvent", event, "sendStartBreakOffReq OK");
                            return gotoState(new State_4_WaitStartBrakeOffRsp());
                        } else {
                            L.e("handleEvent", event, "sendStartBreakOffReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    } else {
                        if (pollTimeMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }

                    return true;
                }

                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        TimePeriod getWarmupTimeRemaining() {
            // Assume device has been connected to this app the entire time
            long pollTimeS = mPoller.getPollCountSec();
            // Clamped at zero. For example, with a 300 s duration and 120 s polled it returns 180
            // s, and after 310 s it returns 0 rather than a negative period.
            return TimePeriod.fromSeconds(Math.max((long) (WARM_UP_DURATION.asSeconds() - pollTimeS), 0L));
        }

        @Override
        public String toString() {
            return "WARMING_UP";
        }
    }

    /**
     * Waits for the InitSpindown response, delivered as start_spindown_rsp_ok or _failed. It
     * shares BRAKE_OFF_SPINUP with State_5, so the move to State_5 is not announced.
     */
    private class State_4_WaitStartBrakeOffRsp extends BaseState {

        @NonNull
        @Override
        State getSpinDownState() {
            return State.BRAKE_OFF_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start_spindown_rsp_ok: {
                    return gotoState(new State_5_BrakeOffSpinUp());
                }
                case start_spindown_rsp_failed: {
                    return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_FAILED);
                }

                case start:
                case reset_brake_strength:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:

                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {

                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        if (pollTimeMs > MAX_TIME_WAIT_SPINUP_MS) {
                            L.e("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, " + "poll time: "
                                    + pollTimeMs);

                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_TIMEOUT);

                        } else {
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_OFF_RESPONSE";
        }
    }

    /**
     * Brake-off spinup: each poll compares the polled speed with SPINUP_TARGET_SPEED and leaves
     * for State_6 once it is reached.
     */
    private class State_5_BrakeOffSpinUp extends BaseState {

        @NonNull
        @Override
        State getSpinDownState() {
            return State.BRAKE_OFF_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {

                case on_speed: {
                    return gotoState(new State_6_BrakeOffSpinDown());
                }

                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:

                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        // The timeout is checked before the speed, so a poll past six minutes
                        // fails even when the speed is already at target.
                        if (pollTimeMs > MAX_TIME_SPINUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINUP_TIMEOUT);
                        }

                        // args[1] is the Speed that onPoll passes alongside the poll time.
                        final Speed currentBikeSpeed = (Speed) args[1];

                        // A null speed argument fails the run with the no-data error code.
                        if (currentBikeSpeed == null) {
                            return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                        }

                        // Reaching the target feeds on_speed back into ML.state, which is still
                        // this state, so the on_speed case moves to State_6; the spindown result
                        // itself then comes from the device as a packet.
                        if (currentBikeSpeed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                            ML.state.handleEvent(Event.on_speed);
                            return true;
                        } else {
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_UP";
        }
    }

    /**
     * Waits for the brake-off spindown result. A valid result is stored as both the last and the
     * current brake-off result and sent to listeners, and then the brake-on spindown request is
     * sent.
     */
    private class State_6_BrakeOffSpinDown extends BaseState {

        @NonNull
        @Override
        State getSpinDownState() {
            return State.BRAKE_OFF_SPINDOWN;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case spindown_result: {

                    SpinDownAdvancedResultImplem spinDownResultImplem = (SpinDownAdvancedResultImplem) args[0];

                    // Time and temperature both 0 mark the pass as invalid. The run then fails
                    // without storing or notifying the result.
                    if (spinDownResultImplem.getResultTime() == 0 && spinDownResultImplem.getResultTemp() == 0) {
                        return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    }

                    synchronized (ML) {
                        // lastBrakeOffResult outlives later runs and is served by
                        // getLastBrakeOffSpinDownResult. currentBrakeOffResult is cleared whenever
                        // gotoState enters READY and is read by State_10 to compute the factor.
                        ML.lastBrakeOffResult = spinDownResultImplem;
                        ML.currentBrakeOffResult = spinDownResultImplem;
                    }

                    // Listeners get the brake-off pass before the brake-on request is sent, so
                    // they still receive it if that request fails.
                    notifyBrakeOffSpindownResult(spinDownResultImplem);

                    if (sendStartBrakeOnReq()) {
                        L.i("handleEvent", event, "sendStartBrakeOffReq OK");
                        return gotoState(new State_7_WaitStartBrakeOnRsp());
                    } else {
                        L.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_REQUEST_FAILED);
                    }
                }

                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:

                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (ML) {
                        final long pollTimeMs = (Long) args[0];
                        if (pollTimeMs > MAX_TIME_SPINDOWN_MS) {
                            L.e("handleEvent", event, "State_6_BrakeOffSpinDown timeout, " + "poll time: "
                                    + pollTimeMs);
                            return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINDOWN_TIMEOUT);
                        } else {
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_DOWN";
        }
    }

    /**
     * Waits for the InitSpindownBrakeOn response. processPacket maps it to the same
     * start_spindown_rsp_ok/_failed events as the brake-off response, so the current state decides
     * which pass the event belongs to.
     */
    private class State_7_WaitStartBrakeOnRsp extends BaseState {

        @NonNull
        @Override
        State getSpinDownState() {
            return State.BRAKE_ON_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start_spindown_rsp_ok: {
                    return gotoState(new State_8_BrakeOnSpinUp());
                }
                case start_spindown_rsp_failed: {
                    return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_FAILED);
                }

                case start:
                case reset_brake_strength:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:

                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        if (pollTimeMs > MAX_TIME_WAIT_SPINUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_TIMEOUT);
                        } else {
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_ON_RESPONSE";
        }
    }

    /**
     * Same spinup check as State_5, but after the brake-on request; reaching the target speed
     * leads to State_9.
     */
    private class State_8_BrakeOnSpinUp extends BaseState {

        @NonNull
        @Override
        State getSpinDownState() {
            return State.BRAKE_ON_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {

                case on_speed: {
                    return gotoState(new State_9_BrakeOnSpinDown());
                }

                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:

                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        if (pollTimeMs > MAX_TIME_SPINUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINUP_TIMEOUT);
                        }

                        final Speed currentBikeSpeed = (Speed) args[1];

                        if (currentBikeSpeed == null) {
                            return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                        }

                        if (currentBikeSpeed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                            // Unlike State_5, this returns the result of the nested on_speed call,
                            // which is true from gotoState.
                            return ML.state.handleEvent(Event.on_speed);
                        } else {
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_UP";
        }
    }

    /**
     * Waits for the brake-on result, stores it and notifies listeners, then asks the device for
     * its model brake strength.
     */
    private class State_9_BrakeOnSpinDown extends BaseState {

        @NonNull
        @Override
        public State getSpinDownState() {
            return State.BRAKE_ON_SPINDOWN;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case spindown_result: {
                    synchronized (ML) {
                        SpinDownAdvancedResultImplem spinDownResultImplem = (SpinDownAdvancedResultImplem) args[0];
                        // A null result skips storing and notifying but still sends the model
                        // brake strength read. A later read_brake_model_strength_ok then fails
                        // with ABORTED because currentBrakeOnResult is still null.
                        if (spinDownResultImplem != null) {
                            if (spinDownResultImplem.getResultTime() == 0 && spinDownResultImplem.getResultTemp() == 0) {
                                // This is not a valid spindown result
                                return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            }
                            // As with the brake-off pair: last survives runs, current is cleared
                            // on entering READY.
                            ML.lastBrakeOnResult = spinDownResultImplem;
                            ML.currentBrakeOnResult = spinDownResultImplem;
                            notifyBrakeOnSpindownResult(spinDownResultImplem);
                        }

                        if (sendReadBrakeModelStrengthReq()) {
                            L.i("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                            return gotoState(new State_10_WaitDetermineDeviceModelValues());
                        } else {
                            L.e("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                            return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                        }
                    }
                }

                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:

                case read_brake_model_strength_failed:
                case read_brake_model_strength_ok:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {

                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];

                        if (pollTimeMs > MAX_TIME_SPINDOWN_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINDOWN_TIMEOUT);
                        } else {
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }
                default:
                    throw new AssertionError(event.name());
            }
        }


        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_DOWN";
        }
    }

    /**
     * Waits for the model brake strength. On success the factor comes from the two current results
     * and the reported strength. On a poll past the limit it either uses the legacy formula for
     * one product type or resends the read.
     */
    private class State_10_WaitDetermineDeviceModelValues extends BaseState {
        /**
         * Counts resends in this state instance only; each run creates a new instance, so it
         * starts at 0.
         */
        private int retries = 0;

        @NonNull
        @Override
        State getSpinDownState() {
            return State.FINALIZING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case read_brake_model_strength_ok: {
                    synchronized (ML) {
                        // Both current results must be from this run; a missing one, for example
                        // after a null brake-on result, ends the run with ABORTED.
                        if (ML.currentBrakeOffResult == null || ML.currentBrakeOnResult == null) {
                            L.e("handleEvent", event, "");
                            return handleFailureGoToReady(ErrorCode.ABORTED);
                        }

                        // The float divisions happen before the widening to double. For example, a
                        // brake-on time of 10 and a brake-off time of 20 give 1/10 − 1/20 = 0.05.
                        double coastDownRatioDiffInv = (double) (1f / ML.currentBrakeOnResult.getResultTime()) - 1f /
                                ML.currentBrakeOffResult.getResultTime();

                        // args[0] must be a Double. For example, 0.05 / 0.04 gives a factor of
                        // 1.25.
                        double brakeStrengthFactor = coastDownRatioDiffInv / ((Double) args[0]);

                        // Stored before the write goes out, so getLastBrakeFactor shows the new
                        // value even if the write or its response then fails.
                        ML.lastBrakeFactor = brakeStrengthFactor;

                        if (!sendSetBrakeFactor(brakeStrengthFactor)) {
                            L.i("handleEvent", event, "sendSetBrakeFactor FAILED");
                            return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                        } else {
                            L.i("handleEvent", event, "sendSetBrakeFactor OK");
                            // Listeners learn the factor as soon as the write is issued, before
                            // State_11 receives the device's confirmation.
                            notifyDeterminedBrakeFactor(brakeStrengthFactor);
                            return gotoState(new State_11_Finalizing());
                        }
                    }
                }

                case read_brake_model_strength_failed: {
                    return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);
                }

                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        // Below the limit the poll only keeps waiting; past it, the path depends
                        // on the product type the observer reports.
                        if (pollTimeMs > MAX_TIME_READ_BRAKE_MODEL_STRENGTH_MS) {
                            // Handle Snap legacy model strength calculation
                            {
                                // For that product type the factor is taken against a
                                // temperature-based expected strength instead of the device's
                                // reported model strength.
                                if (getObserver().getProductType() == ProductType.WAHOO_KICKR_SNAP) {
                                    //use stored datapoints to calculate actual brake factor
                                    L.i("using legacy default values for SNAP");
                                    // Same 1/onTime − 1/offTime difference as the success path,
                                    // read from the current results.
                                    double deviceBrakeStrength = (double) (1f
                                            / ML.currentBrakeOnResult.getResultTime())
                                            - 1f
                                            / ML.currentBrakeOffResult.getResultTime();
                                    // -1 stands for "no expected strength". It stays -1 when
                                    // DeviceInfo is absent or the hardware revision is none of the
                                    // three listed strings, and the run then fails with the
                                    // no-data code.
                                    double expectedBrakeStrength = -1;

                                    DeviceInfo di = (DeviceInfo) getObserver()
                                            .getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                                    if (di != null) {
                                        String hwRevision = di.getDeviceInfo(DeviceInfo.Type.HARDWARE_REVISION);
                                        if (hwRevision.equals("DX") || hwRevision.equals("1") || hwRevision.equals
                                                ("2")) {
                                            // For example, a brake-on temperature of 25 gives
                                            // 0.06521, and a device strength of 0.05 then yields a
                                            // factor of 0.05 / 0.06521 ≈ 0.767.
                                            expectedBrakeStrength =
                                                    SNAP_LEGACY_EXPECTED_BRAKE_STRENGTH_OFFSET +
                                                            (EXPECTED_BRAKE_STRENGHT_SLOPE
                                                                    * ML.currentBrakeOnResult
                                                                    .getResultTemp());

                                        }
                                    }
                                    if (expectedBrakeStrength != -1) {
                                        double brakeStrengthFactor = deviceBrakeStrength /
                                                expectedBrakeStrength;

                                        // Stored before the write, as on the success path.
                                        ML.lastBrakeFactor = brakeStrengthFactor;
                                        if (sendSetBrakeFactor(brakeStrengthFactor)) {
                                            L.i("handleEvent", event, "sendSetBrakeFactor OK");
                                            notifyDeterminedBrakeFactor(brakeStrengthFactor);
                                            return gotoState(new State_11_Finalizing());
                                        } else {
                                            L.i("handleEvent", event, "sendSetBrakeFactor FAILED");
                                            return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                        }
                                    } else {
                                        return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                                    }
                                } else {
                                    // retry first 2 attempts, fail otherwise
                                    if (retries >= 2) {
                                        L.e("retrying sendReadModelBrakeStrengthReq timed out twice");
                                        return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                    } else if (sendReadBrakeModelStrengthReq()) {
                                        L.i("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                                        // retries rises only after a resend was issued. Once it
                                        // reaches 2, the next poll past the limit fails the run
                                        // with the set brake strength request code.
                                        retries++;
                                        return true;
                                    } else {
                                        L.e("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                                        return handleFailureGoToReady(ErrorCode
                                                .READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                                    }
                                }
                            }
                        }
                    }

                    return true;
                }
                default:
                    throw new AssertionError(event.name());
            }
        }


        @Override
        public String toString() {
            return "WAIT_DETERMINE_DEVICE_MODEL_VALUES";
        }
    }

    /**
     * Waits for the device to confirm the factor write. Success returns to READY, which stops the
     * poller, clears the current results and notifies the change from FINALIZING to READY.
     */
    private class State_11_Finalizing extends BaseState {

        @NonNull
        @Override
        public State getSpinDownState() {
            return State.FINALIZING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case set_brake_strength_factor_result_ok: {
                    return gotoState(new State_1_Ready());
                }
                case set_brake_strength_factor_result_failed: {
                    return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_FAILED);
                }
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    L.e("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        if (pollTimeMs > MAX_TIME_COMPLETED_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                        } else {
                            if (pollTimeMs % 5000 == 0) {
                                L.d("handleEvent", event, "still waiting");
                            }
                        }
                    }

                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "FINALIZING";
        }
    }

    /**
     * Holds all state shared between API callers, the packet path and the poller. Every read and
     * write of these fields in this file happens inside synchronized (ML), and its monitor is the
     * lock used for that.
     */
    private class MustLock {

        @NonNull
        BaseState state = new State_1_Ready();

        /**
         * Kept across runs and never cleared in this file; served by
         * getLastBrakeOffSpinDownResult.
         */
        @Nullable
        SpinDownAdvancedResultImplem lastBrakeOffResult;

        /**
         * Kept across runs and never cleared in this file; served by getLastBrakeOnSpinDownResult.
         */
        @Nullable
        SpinDownAdvancedResultImplem lastBrakeOnResult;

        /**
         * Set in State_6 and cleared on every entry to READY, so it only ever holds the run in
         * progress.
         */
        @Nullable
        SpinDownAdvancedResultImplem currentBrakeOffResult;

        /**
         * Set in State_9 and cleared on every entry to READY.
         */
        @Nullable
        SpinDownAdvancedResultImplem currentBrakeOnResult;

        /**
         * Stored from a successful calibration capabilities packet; nothing else in this file
         * reads it.
         */
        @Nullable
        CalibrationStatus.Data calibrationStatusData;

        /**
         * Stays 0 until a run reaches the factor calculation, after which it keeps the most recent
         * value.
         */
        double lastBrakeFactor = 0;

    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Sole source of poll events. gotoState restarts it on each in-progress state and stops it on
     * READY, so READY normally receives no polls.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "SpinDownAdvancedHelper") {

        @Override
        protected void onPoll() {
            synchronized (ML) {
                // Reads the speed while holding ML; getCurrentBikeSpeed takes no lock of its own.
                Speed bikeSpeed = getCurrentBikeSpeed();

                if (bikeSpeed == null) {
                    L.w("onPoll KICKR speed unknown");
                    // A missing speed is replaced by zero, so the spinup states keep waiting until
                    // their timeout rather than failing at once.
                    bikeSpeed = Speed.ZERO;
                }

                // Passes the poller's elapsed time in ms and the speed, matching the poll argument
                // order every state expects.
                ML.state.handleEvent(Event.poll, mPoller.getPollCountMs(), bikeSpeed);
            }
        }
    };

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // SpinDownAdvanced
    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean sendStartWarmupReq() {
        L.i("sendStartWarmupReq");
        // Sets the resistance mode. The device's answer arrives later in processPacket as a
        // SetModeRes packet and becomes a warmup event.
        byte[] req = CPMCPWR_SetModeResPacket.encodeRequest(0.3f);
        // success() reflects only that the write was issued; each send helper works the same way,
        // and the outcome comes back as a packet.
        return executeWriteCommand(req, Packet.Type.CPMCPWR_SetModeResPacket).success();
    }

    private boolean sendStartBrakeOffReq() {
        L.i("sendStartBreakOffReq");
        // Its response is mapped to start_spindown_rsp_ok or _failed.
        byte[] req = CPMCPWR_InitSpindownPacket.encodeRequest();
        return executeWriteCommand(req, Packet.Type.CPMCPWR_InitSpindownPacket).success();
    }

    private boolean sendStartBrakeOnReq() {
        L.i("sendStartBrakeOnReq");
        // Its response is mapped to the same start_spindown_rsp events as the brake-off request.
        byte[] req = CPMCPWR_InitSpindownBrakeOnPacket.encodeRequest(0.3f);
        return executeWriteCommand(req, Packet.Type.CPMCPWR_InitSpindownBrakeOnPacket).success();
    }

    private boolean sendReadBrakeModelStrengthReq() {
        L.i("sendReadBrakeModelStrengthReq");
        // The response carries the reported model strength, forwarded to State_10 as a Double.
        byte[] req = CPMCPWR_ReadModelBrakeStrengthPacket.encodeRequest((int) BRAKE_ON_SPINDOWN_BRAKE_PERCENT);
        return executeWriteCommand(req, Packet.Type.CPMCPWR_ReadModelBrakeStrengthPacket).success();
    }

    private boolean sendSetBrakeFactor(double brakeFactor) {
        L.i("sendSetBrakeFactor");
        // Used both for the computed factor and, through reset_brake_strength, for 1.0; the
        // response is mapped to set_brake_strength_factor_result events.
        byte[] req = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(brakeFactor);
        return executeWriteCommand(req, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket).success();
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        // Listeners are called on whatever thread drives the state machine and, since every
        // handleEvent runs under ML, with ML held.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Nullable
    @Override
    public SpinDownResult getLastBrakeOffSpinDownResult() {
        synchronized (ML) {
            // Null until a brake-off pass has succeeded, then the latest such result, even after
            // later failed runs.
            return ML.lastBrakeOffResult;
        }
    }

    @Nullable
    @Override
    public SpinDownResult getLastBrakeOnSpinDownResult() {
        L.i("getLastSpinDownResult_BrakeOn");
        synchronized (ML) {
            // Null until a brake-on pass has succeeded.
            return ML.lastBrakeOnResult;
        }
    }

    @Override
    public boolean isSpindownInProgress() {
        L.i("isSpindownInProgress");
        synchronized (ML) {
            // Only READY reports false.
            return ML.state.isSpindownInProgress();
        }
    }

    @Override
    public boolean abortSpindown() {
        L.i("abortSpindown");
        synchronized (ML) {
            // Returns false in READY, where abort is logged as unexpected, and also false after an
            // abort that took effect, because handleFailureGoToReady returns false. An effective
            // abort also fires onSpindownFailed with ABORTED.
            return ML.state.handleEvent(Event.abort);
        }
    }


    @NonNull
    @Override
    public State getSpindownState() {
        synchronized (ML) {
            // Several internal states share one public State, so this can stay the same across
            // transitions.
            return ML.state.getSpinDownState();
        }
    }

    @Override
    public double getLastBrakeFactor() {
        synchronized (ML) {
            // Updated as soon as a factor is computed, before the device confirms the write.
            return ML.lastBrakeFactor;
        }
    }

    @Nullable
    @Override
    public TimePeriod getWarmupTimeRemaining() {
        synchronized (ML) {
            // Non-null only while State_3 is active.
            return ML.state.getWarmupTimeRemaining();
        }
    }

    @Nullable
    @Override
    public Speed getCurrentBikeSpeed() {
        // Returns null when the WheelRevs capability or its data is absent.
        WheelRevs wrCap = (WheelRevs) getObserver().getCurrentCapability(Capability.CapabilityType.WheelRevs);
        if (wrCap != null) {
            final WheelRevs.Data wrCapData = wrCap.getWheelRevsData();
            if (wrCapData != null) {
                return Speed.fromAngularSpeed(wrCapData.getWheelSpeed(), WHEEL);
            }
        }
        return null;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implem
    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean resetBreakStrengthToDefault() {
        synchronized (ML) {
            // Accepted only in READY; every other state returns false.
            return ML.state.handleEvent(Event.reset_brake_strength);
        }
    }

    @Override
    public boolean startSpindown(boolean doWarmup) {
        L.i("startSpindown includeWarmup=" + doWarmup);
        synchronized (ML) {
            // True only when READY accepted the event and the first request was written; false in
            // any other state or on a failed write.
            return ML.state.handleEvent(Event.start, doWarmup);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // ControlPointHelper
    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    public SpinDownAdvancedHelper(@NonNull Observer capabilityObserver, @NonNull BTLECharacteristic.Type type) {
        // The observer supplies product type and capabilities and receives capability
        // registration; both are used throughout this class.
        super(capabilityObserver, type);
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // Registers only for that one product type on connect; other devices can still gain the
        // capability from the calibration capabilities packet in processPacket.
        ProductType productType = getObserver().getProductType();
        if (productType == ProductType.WAHOO_KICKR_SNAP) {
            registerCapability(Capability.CapabilityType.SpinDownAdvanced);
        } else {
            L.i("onDeviceConnected", productType, "does not support SpinDownAdvanced");
        }
    }

    @Override
    public void processPacket(@NonNull Packet _packet) {
        // Turns control-point responses into state machine events, each under ML. A packet that
        // arrives in a state that does not expect it is logged and dropped by that state.
        switch (_packet.getType()) {
            case CPMCPWR_SetModeResPacket: {
                CPMCPWR_SetModeResPacket packet = (CPMCPWR_SetModeResPacket) _packet;
                synchronized (ML) {
                    if (packet.success()) {
                        ML.state.handleEvent(Event.start_warmup_mode_set);
                    } else {
                        ML.state.handleEvent(Event.start_warmup_mode_failed);
                    }
                }
                break;
            }
            case CPMCPWR_InitSpindownPacket: {
                CPMCPWR_InitSpindownPacket packet = (CPMCPWR_InitSpindownPacket) _packet;
                synchronized (ML) {
                    if (packet.success()) {
                        ML.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        ML.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;
            }

            // Shares its events with the InitSpindown response above, so State_7 receives them the
            // same way State_4 does.
            case CPMCPWR_InitSpindownBrakeOnPacket: {
                CPMCPWR_InitSpindownBrakeOnPacket cpmcpwrSpindownResultPacket =
                        (CPMCPWR_InitSpindownBrakeOnPacket) _packet;
                synchronized (ML) {
                    if (cpmcpwrSpindownResultPacket.success()) {
                        ML.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        ML.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;
            }

            case CPMCPWR_SetBrakeStrengthFactorPacket: {
                CPMCPWR_SetBrakeStrengthFactorPacket packet = (CPMCPWR_SetBrakeStrengthFactorPacket) _packet;
                synchronized (ML) {
                    if (packet.success()) {
                        ML.state.handleEvent(Event.set_brake_strength_factor_result_ok);
                    } else {
                        ML.state.handleEvent(Event.set_brake_strength_factor_result_failed);
                    }
                }

                break;
            }
            case CPMCPWR_ReadModelBrakeStrengthPacket: {
                CPMCPWR_ReadModelBrakeStrengthPacket packet = (CPMCPWR_ReadModelBrakeStrengthPacket) _packet;
                synchronized (ML) {
                    if (packet.success()) {
                        // The reported strength is boxed into the varargs, and State_10 casts it
                        // back to Double.
                        ML.state.handleEvent(Event.read_brake_model_strength_ok, packet
                                .getReportedModelBrakeStrength());
                    } else {
                        ML.state.handleEvent(Event.read_brake_model_strength_failed);
                    }
                }

                break;
            }
            case CPMCPW_SpindownResultPacket: {
                CPMCPW_SpindownResultPacket packet = (CPMCPW_SpindownResultPacket) _packet;
                synchronized (ML) {
                    // Both stay null when the DeviceInfo capability is absent, and the result then
                    // carries no serial or firmware string.
                    String serial = null;
                    String version = null;
                    {
                        DeviceInfo deviceInfo = (DeviceInfo) getObserver()
                                .getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                        if (deviceInfo != null) {
                            serial = deviceInfo.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
                            version = deviceInfo.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION);
                        }
                    }

                    SpinDownAdvancedResultImplem result =
                            new SpinDownAdvancedResultImplem(packet.getResultOffset(), packet.getResultTemp(),
                                    packet.getResultTime(), version, serial);
                    // Every result packet produces an event; only State_6 and State_9 accept it.
                    ML.state.handleEvent(Event.spindown_result, result);
                }

                break;
            }

            case CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket: {
                final CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket packet =
                        (CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket) _packet;
                // A failed capabilities packet changes nothing, neither the stored data nor the
                // registration.
                if (packet.success()) {
                    synchronized (ML) {
                        ML.calibrationStatusData = packet;
                    }
                    // A required spindown always registers the capability; a merely supported one
                    // registers only when Features.isEnabled(21) is true.
                    if (packet.isRequired(CalibrationStatus.CalibrationType.BRAKE_STRENGTH_SPINDOWN)) {
                        // Required always require registration
                        registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                    } else if (Features.isEnabled(21)
                            && packet.isSupported(CalibrationStatus.CalibrationType.BRAKE_STRENGTH_SPINDOWN)) {
                        registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                    }
                }
                break;
            }

            default: {
                // Ignore packets
                break;
            }
        }
    }

    @Override
    protected void clearListeners() {
        L.i("clearListeners");
        // After this, notifications reach no one until listeners are added again; the state
        // machine itself is untouched.
        mListeners.clear();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean gotoState(@NonNull BaseState state) {
        boolean stateChanged;

        synchronized (ML) {
            // Compares the public State values rather than the state objects, so for example
            // State_2 to State_3 (both WARMING_UP) swaps the object without a notification.
            stateChanged = ML.state.getSpinDownState() != state.getSpinDownState();
            L.i("gotoState from", ML.state, "to", state);
            L.setPrefix("" + state.toString());
            ML.state = state;
            // Every state but READY restarts the poller; the poll time each state compares against
            // its limit is whatever mPoller reports after this restart.
            if (state.isSpindownInProgress()) {
                mPoller.restart();
            } else {
                mPoller.stop();
                // Clearing here makes State_10's null check fail for any run that did not produce
                // both passes.
                ML.currentBrakeOffResult = null;
                ML.currentBrakeOnResult = null;
            }
        }

        // Sent after leaving this block, but every caller already holds ML through handleEvent, so
        // listeners still run with the lock held.
        if (stateChanged) {
            notifySpinDownStateChanged(state.getSpinDownState());
        }
        // Always true, which is why states return this call's value as "event accepted".
        return true;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    private void notifySpinDownStateChanged(@NonNull State spinDownState) {
        L.i("notifySpinDownStateChanged", spinDownState);
        // Iterates a snapshot of the copy-on-write set; the other notify helpers below do the
        // same.
        for (Listener listener : mListeners) {
            listener.onSpinDownStateChanged(spinDownState);
        }
    }

    private void notifyBrakeOffSpindownResult(@NonNull SpinDownResult result) {
        L.i("sendBrakeOffSpindownResult", result);
        for (Listener listener : mListeners) {
            listener.onBrakeOffSpindownComplete(result);
        }
    }

    private void notifyBrakeOnSpindownResult(@NonNull SpinDownResult result) {
        L.i("sendBrakeOnSpindownResult", result);
        for (Listener listener : mListeners) {
            listener.onBrakeOnSpindownComplete(result);
        }
    }

    private void notifyDeterminedBrakeFactor(double brakeFactor) {
        L.i("sendDeterminedBrakeFactor", brakeFactor);
        for (Listener listener : mListeners) {
            listener.onBrakeFactorCalculated(brakeFactor);
        }
    }

}
