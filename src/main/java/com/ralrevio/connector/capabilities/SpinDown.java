package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;

/**
 * Basic trainer spindown calibration. Unlike most capabilities here, it does not extend
 * Capability.
 */
public interface SpinDown {
    /**
     * Enumeration of error codes that can be sent to the listener onSpindownFailed() callback
     */
    enum ErrorCode {
        /**
         * The codes fall into three groups: link problems (Bluetooth, connection), the rider
         * speeding up mid-spindown, and timeouts in the wait, spin-up and spin-down phases.
         */
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        BLUETOOTH_CONNECTIVITY_ERROR,
        CONNECTION_ERROR,
        WAIT_TARGET_SPEED_TIMEOUT,
        SPIN_UP_TIMEOUT,
        SPIN_DOWN_TIMEOUT,

    }

    /**
     * Firmware version and serial number may be null. Offset, time and temperature are primitives
     * and always present.
     */
    interface SpinDownResult {
        int getResultOffset();

        float getResultTime();

        float getResultTemp();

        @Nullable
        String getFirmwareVersion();

        @Nullable
        String getSerialNumber();
    }


    /**
     * When sendStartSpinDown cannot start immediately, it returns false and the outcome is
     * reported through one of these callbacks instead.
     */
    interface Listener {
        void onSpindownFailed(@NonNull ErrorCode errorCode);

        void onSpindownStarted();

        void onSpindownComplete(@NonNull SpinDownResult spinDownResult);

        void onSpindownStateChanged();


    }


    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);


    /**
     * set the SpinDown state to CALIBRATING, and issue the request to the trainer to start it's self calibration sequence
     *
     * @return false if the request was not sent because the SpinDown could not be started immediately,  and a listener callback will
     * be sent, or true if the request was sent.
     */
    boolean sendStartSpinDown();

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
     * @return the trainer speed value that must be abled to be maintained for at least 3 seconds before a spindown can be started.  If a
     * spindown is already in progress, this is the speed value that must be maintained in order for the spindown to be successful.  If a
     * spindown is not in progress,  or is not in one of these states, this will return null
     * STATE_WAITING_TO_SPEEDUP
     * STATE_SPEEDING_UP
     * STATE_WAITING_TO_START
     * STATE_SPINNING_DOWN
     */
    @Nullable
    Speed getSpindownTargetSpeed();

    /**
     * @return the current trainer speed,  if a spindown is in progress,  this is the speed at which it has either been requested to spin up to,  or is currently being spun down from.
     * if a spindown is not in progress,  this will return null
     */
    @Nullable
    Speed getSpindownSpeed();


    /**
     * @return a SpinDownResult object whose getResultOffset() value returns the last successful spindown results  or null
     */
    @Nullable
    SpinDownResult getLastSpinDownResult();

}
