package com.ralrevio.bolt.service.sensor;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.internal.GPSDevice;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;

/**
 * Sensor manager that also interrupts GPS devices once an hour during polling.
 */
public class BASensorManager extends StdSensorManager {

    @NonNull
    private final static StdSensorQuery GPS_SENSORS = new StdSensorQuery().only(HardwareConnectorTypes.NetworkType.GPS);

    public BASensorManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        // Fires only when pollSequence is an exact multiple of 3600 (e.g. 7200). A poll must
        // land on that exact second for the hourly interrupt to happen.
        if (pollSequence % (60 * 60) == 0) {
            // Interrupt the GPS devices every hour
            for (StdSensor sensor : getSensors(GPS_SENSORS)) {
                for (SensorConnection sensorConnection : sensor.getSensorConnections()) {
                    BaseDevice baseDevice = sensorConnection.getDevice();
                    // Only GPSDevice connections are interrupted; other device types on these
                    // sensors are left alone.
                    if (baseDevice instanceof GPSDevice) {

                        ((GPSDevice) baseDevice).interrupt();
                    }
                }
            }
        }
    }
}
