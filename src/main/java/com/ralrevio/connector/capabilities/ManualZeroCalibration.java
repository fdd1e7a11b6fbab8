package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ManualZeroCalibration extends Capability {

    public interface ManualZeroCalibrationResult {

        int getTorqueOffset();

        int getTemperatureDegC();

        int getStrainTicks();
    }

    public interface Listener {

        /**
         * The result from a manual zero calibration starting from a call to {@link ManualZeroCalibration#sendStartManualZeroCalibration()}.
         * 
         * @param success whether or not the calibration result was successful
         * @param result the result or null if !success
         */
        void onManualZeroCalibrationResult(boolean success, @Nullable ManualZeroCalibrationResult result);
    }

    /**
     * Returns only whether the request went out. The outcome arrives through
     * Listener.onManualZeroCalibrationResult.
     */
    boolean sendStartManualZeroCalibration();

    /**
     * Nullable, matching the listener's result, which is null whenever success is false.
     */
    @Nullable
    ManualZeroCalibrationResult getManualZeroCalibrationResult();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
