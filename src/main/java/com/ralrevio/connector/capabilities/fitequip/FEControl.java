/*
 * Defines how a caller drives FE-C equipment settings: register a Listener, call a send method,
 * then read replies in Listener callbacks. Send methods return a boolean. Replies carry the
 * FEControlValueType or FEWorkoutControlType they concern, so one callback can serve every setter.
 * Get requests report through onFEControlFeatures or onFEControlValueSettings with GET_SUCCESS or
 * GET_FAILED. The nullable getters let callers read the current features and settings without
 * waiting on a callback.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * FE-C Control page.
 * <p>
 * Fields in this capability may be null until a capability update with Success is reported.
 */
public interface FEControl extends Capability {

    /**
     * Outcome of a get request, passed as the first argument of the three settings callbacks,
     * whose payload argument is nullable.
     */
    public enum FEControlEventType {
        GET_SUCCESS,
        GET_FAILED,
    }

    /**
     * Reasons passed to onSetValueRsp and onWorkoutControlRsp, where the error argument is
     * nullable.
     */
    public enum FEControlError {
        INVALID_PARAMETER,
        INVALID_STATE,
        CONTROL_SETTING_UNSUPPORTED,
        OTHER,
    }

    //*******************************************************************************
    // Listener interface

    public interface Listener {

        void onFEControlFeatures(@NonNull FEControlEventType eventType, @Nullable FEControlFeatures features);

        /**
         * One callback covers every value type, so valueType tells which setting the reply
         * describes.
         */
        void onFEControlValueSettings(@NonNull FEControlEventType eventType, @NonNull FEControlValueType valueType, @Nullable FEControlValueSettings settings);

        void onFEControlIndoorBikeValueSettings(@NonNull FEControlEventType eventType, @Nullable FEControlIndoorBikeValueSettings indoorBikeSettings);

        void onSetValueRsp(@NonNull FEControlValueType valueType, @Nullable FEControlError error);

        void onWorkoutControlRsp(@NonNull FEWorkoutControlType workoutControlType, @Nullable FEControlError error);
    }

    //*******************************************************************************
    // Inner classes

    public interface FEControlFeatures {
        public boolean supportsIncline();

        public boolean supportsIndoorBikeSimulation();

        public boolean supportsResistance();

        public boolean supportsSpeed();

        public boolean supportsSupportedSettingsReporting();

        public boolean supportsTargetHeartRate();

        public boolean supportsTargetPower();

        public boolean supportsWorkoutControl();
    }

    /**
     * Reported range for one value type, bounded by getMinimum and getMaximum, with an optional
     * step.
     */
    public interface FEControlValueSettings {
        @NonNull
        public FEControlValueType getFEControlValueType();

        public double getMaximum();

        // @return null if this value is not an increment value, use Floating Point comparison
        @Nullable
        public Double getMinimumIncrement();

        public double getMinimum();
    }

    /**
     * Groups the ranges for the four inputs that sendSetIndoorBikeSimulationSettings takes, in the
     * same order: wind speed, grade, CRR and CW.
     */
    public interface FEControlIndoorBikeValueSettings {
        @NonNull
        public FEControlValueSettings getWindSpeedSettings();

        @NonNull
        public FEControlValueSettings getGradeSettings();

        @NonNull
        public FEControlValueSettings getCRRSettings();

        public FEControlValueSettings getCWSettings();
    }

    /**
     * ENUMERATIONS
     **/
    public enum FEControlValueType {
        SPEED,
        INCLINATION,
        RESISTANCE,
        TARGET_POWER,
        TARGET_HR,
        INDOOR_BIKE_SIM_SETTINGS,
        INDOOR_BIKE_SIM_CONSTANTS
    }

    public enum FEWorkoutControlType {
        START,
        PAUSE,
        RESUME,
        STOP
    }


    //*******************************************************************************
    // Methods

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public @Nullable FEControlFeatures getFEControlFeatures();

    /**
     * Takes the same FEControlValueType that sendGetFEControlValueSettings and
     * onFEControlValueSettings use.
     */
    public @Nullable FEControlValueSettings getFEControlValueSettings(@NonNull FEControlValueType valueType);

    public @Nullable FEControlIndoorBikeValueSettings getFEControlIndoorBikeValueSettings();

    /**
     * Setter requests; onSetValueRsp takes the FEControlValueType of the setting it answers, since
     * these methods return only a boolean.
     */
    public boolean sendSetTargetHeartRate(int targetHeartRate);

    public boolean sendSetTargetPower(int targetPower);

    public boolean sendSetSpeed(double speed);

    public boolean sendSetIncline(double grade);

    public boolean sendSetResistance(int resistance);

    public boolean sendSetIndoorBikeSimulationSettings(double windSpeed, double grade, double crr,double cw);

    public boolean sendSetIndoorBikeSimulationConstants(double windResistanceCoefficient, double rimWidth);

    /**
     * Takes START, PAUSE, RESUME or STOP; onWorkoutControlRsp carries the same
     * FEWorkoutControlType back.
     */
    public boolean sendWorkoutControl(@NonNull FEWorkoutControlType workoutControlType);


    public boolean sendGetFEControlFeatures();

    public boolean sendGetFEControlValueSettings(@NonNull FEControlValueType type);
}
