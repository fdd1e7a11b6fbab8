/*
 * Maps connection params to a concrete ANTDevice. The crux flag on the params is checked first and
 * wins over the sensor type. Otherwise the sensor type picks a dedicated class, and every type
 * without one, heart rate included, falls back to the crux device with a warning in the log. Each
 * device gets the same context, params and observer.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Builds the ANT device for a connection's ANT sensor type. Crux-based params, and the types with
 * no device class of their own, get the raw-channel ANTDeviceCrux.
 */
public class ANTDeviceFactory {

    @NonNull
    private static final Logger L = new Logger("ANTDeviceFactory");

    @NonNull
    public static ANTDevice create(@NonNull Context context, @NonNull ANTConnectionParams cp,
                                   @NonNull BaseDevice.Observer observer) {
        final ANTSensorType antSensorType = cp.getANTSensorType();
        // Checked before the switch, so a crux-based power meter, for example, gets ANTDeviceCrux
        // and never ANTDevicePower.
        if (cp.isCruxBased()) {
            L.i("create crux", cp);
            return createCrux(context, cp, observer);
        }

        switch (antSensorType) {
            case ANTPLUS_BIKE_POWER:
                return new ANTDevicePower(context, cp, observer);
            case ANTPLUS_BIKE_SPEED:
                return new ANTDeviceSpeed(context, cp, observer);
            case ANTPLUS_BIKE_CADENCE:
                return new ANTDeviceCadence(context, cp, observer);
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return new ANTDeviceSpeedCadence(context, cp, observer);
            case ANTPLUS_STRIDE:
                return new ANTDeviceStride(context, cp, observer);
            case ANTPLUS_MUSCLE_OXYGEN:
                return new ANTDeviceMoxy(context, cp, observer);
            case ANTPLUS_SHIFTING:
                return new ANTDeviceShifting(context, cp, observer);
            case ANTPLUS_TYRE_PRESSURE:
                return new ANTDeviceTyrePressure(context, cp, observer);
            case SHIMANO_DI2:
                // Of the dedicated classes, only the Di2 device takes the params' pre-discovery
                // flag.
                return new ANTDeviceShimanoDi2(context, cp, observer, cp.isPreDiscoveryEnabled());
            case ANTPLUS_FITNESS_EQUIPMENT:
                return new ANTDeviceFEC(context, cp, observer);
            // Pioneer left and right reach crux without the warning logged below.
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return createCrux(context, cp, observer);
            // Heart rate shares the default branch, so it logs the warning too.
            case ANTPLUS_HEART_RATE:
            default:
                L.w("create no device class, using crux", antSensorType);
                return createCrux(context, cp, observer);
        }
    }

    @NonNull
    private static ANTDevice createCrux(@NonNull Context context, @NonNull ANTConnectionParams cp,
                                        @NonNull BaseDevice.Observer observer) {
        // The key is built from the sensor type and the device number alone.
        final String key = ANTConnectionParams.getShortName(cp.getANTSensorType(), cp.getDeviceNumber());
        return new ANTDeviceCrux(context, cp, observer, key, cp.isPreDiscoveryEnabled());
    }
}
