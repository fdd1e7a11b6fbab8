/*
 * Describes a sensor recorded with a workout: its IDs, network and sensor type, and product name.
 * It also gives an optional gear configuration, manual zero calibration result and device info,
 * plus battery info that is declared non-null.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.support.cfg.bike.gear.StdBikeGearCfg;

public interface StdFitSensor {

    @SuppressWarnings("unused")
    int getAntId();

    @NonNull
    HardwareConnectorTypes.NetworkType getPreferredNetworkType();

    @SuppressWarnings("unused")
    int getSensorId();

    @NonNull
    HardwareConnectorTypes.SensorType getSensorType();

    @NonNull
    String getProductTypeName();

    /**
     * Looked up per gear type (front or rear). It returns null when no configuration is available
     * for that gear.
     */
    @Nullable
    StdBikeGearCfg getStdBikeGearCfg(GearSelection.GearType gearType);

    @Nullable
    ManualZeroCalibration.ManualZeroCalibrationResult getManualZeroCalibrationResult();

    /**
     * Returns the value of one device-info field, or null when the sensor has none for that type.
     */
    @Nullable
    String getDeviceInfo(@NonNull DeviceInfo.Type type);

    @NonNull
    StdFitBatteryInfo getStdFitBatteryInfo();
}
