package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Does not extend Capability. Status is asked for per CalibrationType.
 */
public interface CalibrationStatus {

    public enum CalibrationType {
        WHEEL_CIRCUMFERENCE, 
        SYSTEM_DRAG_SPINDOWN, 
        BRAKE_STRENGTH_SPINDOWN, 
        MANUAL_ZERO, 
        FACTORY_CALIBRATION, 
        SLOPE, 
        TEMPERATURE_SLOPE;

        /**
         * Cached copy of values(), which builds a new array on every call. The array is shared, so
         * callers must not write into it.
         */
        @NonNull
        public static final CalibrationType[] VALUES = values();
    }

    /**
     * Answers come per CalibrationType.
     */
    public interface Data {
        public boolean isRequired(@NonNull CalibrationType type);

        public boolean isSupported(@NonNull CalibrationType type);
    }

    /**
     * Unlike most listeners here, data may be null.
     */
    public interface Listener {
        public void onCalibrationStatus(@Nullable Data data);
    }

    /**
     * Primitive counterpart of the Boolean overload below. fallbackValue stands in for an unknown
     * result.
     */
    public boolean isRequired(@NonNull CalibrationType type, boolean fallbackValue);

    /**
     * Null means the answer is not known.
     */
    @Nullable
    public Boolean isRequired(@NonNull CalibrationType type);

    public boolean isSupported(@NonNull CalibrationType type, boolean fallbackValue);

    @Nullable
    public Boolean isSupported(@NonNull CalibrationType type);

    /**
     * Request calibration status.
     * 
     * @return false iff unable to send request.
     */
    public boolean sendGetCalibrationStatus();

    /**
     * Add a Listener for CalibrationStatus data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);
}
