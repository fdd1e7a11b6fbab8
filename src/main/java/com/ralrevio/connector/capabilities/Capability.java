/*
 * Defines the base contract shared by device capabilities: an enum naming every kind of capability
 * a device may offer, and a base data type that carries the time a reading was received. Most
 * capability interfaces in this package extend Capability, and their Data types extend
 * Capability.Data, so each reading they deliver to listeners exposes its receipt time in the same
 * way.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Interface contract for a device that supports capabilities.
 * 
 * Primarily used for sensors with one or more types of data.
 */
public interface Capability {

    /**
     * The constants carry no explicit codes, so each one's name and ordinal are its only
     * identifiers here. Inserting or reordering constants changes the ordinal of every constant
     * after the change.
     */
    public enum CapabilityType {
        CrankRevs, 
        Heartrate, 
        WheelRevs, 
        FirmwareUpgrade, 
        Battery, 
        BatteryPercent, 
        Rflkt, 
        FirmwareDebug, 
        BikeTrainer, 
        CalibrationStatus, 
        ManualZeroCalibration, 
        CrankLength, 
        BikeTorque, 
        BikePower, 
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance, 
        BikePedalPowerContribution,
        BikePedalSmoothness, 
        BikeTorqueEffectiveness,
        DeviceInfo, 
        ConfirmConnection, 
        RunStepRate, 
        RunSpeed, 
        RunDistance, 
        RunStride, 
        RunSteps, 
        RunMotion, 
        ActivityDownload,
        RunSmoothness,
        DeviceTap,
        ActivityControl,
        Connection,
        RunCalibration,
        FirmwareVersion,
        XMotion,
        Gps,
        BoltWifi,
        BoltCfg,
        PressureCapability,
        TemperatureCapability,
        BoltShare,
        BoltWorkout,
        Accelerometer,
        SpinDown,
        Kickr,
        KickrAdvanced,
        KickrCfg,
        BoltNotif,
        BoltSensor,

        FEMeasurement,
        FEType,
        FEState,
        FEStateName,
        FEProgramName,
        FESensorInput,
        ButtonInput,
        FEUserDataControlPoint,
        FEControl,
        GearSelection, 
        SaturatedHemoglobin,
        HemoglobinConcentration,
        SpinDownAdvanced,
        BoltFit,
        SessionStateControlPoint,

        GenericSpeed,
        GenericCadence,
        GenericPower,
        GenericGrade,
        KickrSerialCheck,
        TyrePressure,
        BoltFile,
        Headwind,
        PioneerPedalMonitor,

        RawAnt,
        CruxCapability,
        Elevation,
        Environment
    }

    /**
     * Base of every capability reading; the time it reports is when the reading was received.
     */
    public interface Data {
        /**
         * Deprecated; getTimeMs gives the receipt time as plain milliseconds.
         */
        @Deprecated
        public @NonNull TimeInstant getTime();
        public long getTimeMs();
    }
}
