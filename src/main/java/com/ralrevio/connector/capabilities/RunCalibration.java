/*
 * Capability interface for starting, following and ending an automatic running calibration. The
 * start and reset calls return a Result at once, while progress and the final outcome come through
 * Listener callbacks.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;

/**
 * Automatic calibration of a running sensor's speed against a reference speed (GPS or a given
 * speed provider).
 */
public interface RunCalibration extends Capability {

    public enum Result {
        SUCCESS, STOPPED, NO_REFERENCE_SPEED, NO_SENSOR_SPEED, SPEED_TOO_LOW, OUT_OF_RANGE, SEND_FAILED, BUSY;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Callbacks cover the run itself (start, progress, stop) and the answers to calibration reads,
     * writes and resets.
     */
    public interface Listener {

        void onCalibrationStarted();

        void onCalibrationStopped(@NonNull Result result);

        /** Speeds are null while not known. */
        void onCalibrationProgress(int percentDone, @Nullable Speed reference, @Nullable Speed current, @Nullable Speed calibrated);

        void onCalibrationSent(@NonNull ActivityControl.CalibrationData calibrationData);

        void onGetCalibration(boolean success, @Nullable ActivityControl.CalibrationData calibrationData);

        void onResetCalibration(boolean success);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    boolean isCalibrating();

    /** 0 to 100, 0 while waiting for the first speeds. */
    int getProgress();

    /** Null before the first calibration ended. */
    @Nullable
    Result getLastCalibrationResult();

    /** Calibrates against the phone's GPS speed. */
    @NonNull
    Result startAutoCalibration();

    @NonNull
    Result startAutoCalibration(@NonNull SpeedProvider speedProvider);

    void stopAutoCalibration();

    /** Puts the device back to its factory calibration. */
    @NonNull
    Result sendResetCalibration();
}
