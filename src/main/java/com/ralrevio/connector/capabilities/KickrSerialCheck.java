/*
 * Declares a multi-step serial check that begin starts, cancel stops and getState reports on as a
 * KickrSerialCheckState. Each onRequire callback has a matching caller method: setInputSerial,
 * setInputBrakeStrength, or rejectAdvSpindown for the spindown. onComplete reports the outcome on
 * success, and onFailed reports it with a KickrSerialCheckErrorCode.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

public interface KickrSerialCheck {

    public enum KickrSerialCheckErrorCode {
        ABORTED,
        TIMEOUT,
        BLUETOOTH_ERROR,
        PARSE_ERROR,
        INVALID_SERIAL_INPUT,
        ERROR_SETTING_SERIAL,
        SPINDOWN_UNSUCCESSFUL,
        ERROR_SETTING_BRAKE_STRENGTH,
        SPINDOWN_UNAVAILABLE,
        ERROR_REBOOTING_DEVICE
    }

    public enum KickrSerialCheckState {
        READY,
        PROCESSING,
        AWAITING_SERIAL_INPUT,
        AWAITING_BRAKE_STRENGTH_INPUT,
        ADV_SPINDOWN,
        REBOOTING
    }

    public interface Listener {

        void onComplete();

        void onFailed(@NonNull KickrSerialCheckErrorCode errorCode);

        void onRequireInputSerial();

        void onRequireInputBrakeStrength();

        void onRequireAdvSpindown();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    void setInputSerial(@NonNull String serialInput);

    void setInputBrakeStrength(double brakeStrength);

    void rejectAdvSpindown();

    void begin();

    void cancel();

    @NonNull KickrSerialCheckState getState();
}
