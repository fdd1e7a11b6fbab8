package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Spindown run in phases: a warm-up lasting WARM_UP_DURATION (3 * 60.0 = 180 seconds), then
 * spin-ups toward SPINUP_TARGET_SPEED of 36 kph before each spindown.
 */
public interface SpinDownAdvanced {

    /**
     * SPINUP_TARGET_SPEED is the speed at which SPINUPs must start for a succesful SPINDOWN result.
     */
    Speed SPINUP_TARGET_SPEED = Speed.fromKph(36.0);

    /**
     * Amount of time the system requires to warmup before starting spindowns
     */
    TimePeriod WARM_UP_DURATION = TimePeriod.fromSeconds(3 * 60.0);     // 3 minutes in seconds.


    /**
     * Grouped by origin: sensor-side errors, then failures to send each request, then response
     * timeouts and failed responses per request, then timeouts for each spin-up and spindown
     * phase.
     */
    enum ErrorCode {

        //SpinDownSensor Error Codes
        KICKR_NOT_PROVIDING_DATA,

        /**
         * an error occurred with the KICKR which caused the spindown to be aborted
         */
        ABORTED,

        /**
         * because of network latency,  the trainer did not recognize that the system had began slowing down
         */
        CONTINUED_SPEEDUP_DURING_SPINDOWN,


        //Request Transmission Errors
        START_WARMUP_REQUEST_FAILED,
        START_BRAKE_OFF_REQUEST_FAILED,
        START_BRAKE_ON_REQUEST_FAILED,
        SET_BRAKE_STRENGTH_REQUEST_FAILED,

        READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED,

        //Response Errors
        START_WARMUP_RSP_TIMEOUT,
        START_BRAKE_OFF_RSP_TIMEOUT,
        START_BRAKE_ON_RSP_TIMEOUT,
        SET_BRAKE_STRENGTH_RSP_TIMEOUT,

        START_WARMUP_RSP_FAILED,
        START_BRAKE_OFF_RSP_FAILED,
        START_BRAKE_ON_RSP_FAILED,
        SET_BRAKE_STRENGTH_RSP_FAILED,

        READ_BRAKE_MODEL_STRENGTH_RSP_FAILED,
        BRAKE_OFF_SPINUP_TIMEOUT,
        BRAKE_ON_SPINUP_TIMEOUT,
        BRAKE_OFF_SPINDOWN_TIMEOUT,
        BRAKE_ON_SPINDOWN_TIMEOUT,

    }

    /**
     * The states follow a run's phases: warm-up, brake-off spin-up and spindown, brake-on spin-up
     * and spindown, then FINALIZING restores the default brake setting.
     */
    enum State {

        /**
         * Ready to begin a Brake Off Spin Down
         */
        READY,

        /**
         * waiting for system to warm up,  spindown not allowed
         */
        WARMING_UP,

        /**
         * accelerating trainer to target speed, before brakes off spin down
         */
        BRAKE_OFF_SPINUP,

        /**
         * brake off spin down in progress
         */
        BRAKE_OFF_SPINDOWN,

        /**
         * accelerating trainer to target speed, before brakes on spin down
         */
        BRAKE_ON_SPINUP,

        /**
         * brake on spin down in progress
         */
        BRAKE_ON_SPINDOWN,


        /**
         * set the brakes back to their default setting
         */
        FINALIZING



    }


    /**
     * Unlike SpinDown.SpinDownResult, firmware version and serial number carry no nullability
     * annotation here.
     */
    interface SpinDownResult {
        int getResultOffset();

        float getResultTime();

        float getResultTemp();

        String getFirmwareVersion();

        String getSerialNumber();
    }


    /**
     * Brake-off and brake-on results arrive through separate callbacks. The brake factor is
     * reported on its own, as a percentage from 0 to 100 per getLastBrakeFactor.
     */
    interface Listener {
        void onSpindownFailed(@NonNull ErrorCode errorCode);

        void onSpinDownStateChanged(@NonNull State spindownState);

        void onBrakeOnSpindownComplete(@NonNull SpinDownResult spinDownResult);

        void onBrakeOffSpindownComplete(@NonNull SpinDownResult spinDownResult);


        void onBrakeFactorCalculated(double brakeFactor);
    }


    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * set the SpinDown state to CALIBRATING, and issue the request to the trainer to start it's self calibration sequence.
     *
     * @return the returns the result of the startSpinDown, true if the spindown was succesfully started or queued,  false if spinDown could not be started
     */
    boolean startSpindown(boolean doWarmup);

    /**
     * @return the current State of the spindowns state machine.
     */
    State getSpindownState();

    /**
     * @return if a spindown is in progress
     */

    boolean isSpindownInProgress();

    /**
     * cancel a spindown in-progress
     *
     * @return false if a spindown can not be aborted, such as if one is not in progress
     */
    boolean abortSpindown();

    /**
     * @return the trainer speed at which a spindown will start,  BikeSpeedSensor can not READ this,  but it can normally be assumed to be 36 kph
     */
    Speed getCurrentBikeSpeed();

    /**
     * @return a SpinDownResult object whose getResultOffset() value returns the last successful spindown results  or null if none have occurred
     */
    public SpinDownResult getLastBrakeOffSpinDownResult();

    /**
     * Returned separately from the brake-off result, matching its own completion callback.
     */
    public SpinDownResult getLastBrakeOnSpinDownResult();

    /**
     * @return between 0 and 100,  this is the percentage of brake force the trainer will use
     */
    public double getLastBrakeFactor();

    boolean resetBreakStrengthToDefault();

    /**
     * Reports the time left of the required warm-up, whose full length is WARM_UP_DURATION, 180
     * seconds.
     */
    public TimePeriod getWarmupTimeRemaining();

}
