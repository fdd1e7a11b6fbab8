/*
 * Immutable key for an ANT sensor, made from its sensor type and device number, and stored in a
 * sensor status's ANT list. Two ids are equal only when both fields match.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

public class BANTSensorIdImplem implements BoltSensor.BANTSensorId {

    @NonNull
    private final ANTSensorType mANTSensorType;

    private final int mDeviceNumber;

    public BANTSensorIdImplem(@NonNull ANTSensorType antSensorType, int deviceNumber) {
        this.mANTSensorType = antSensorType;
        this.mDeviceNumber = deviceNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BANTSensorIdImplem that = (BANTSensorIdImplem) o;

        // The device number is compared first because it is the cheaper check. The type is then
        // compared by reference.
        if (mDeviceNumber != that.mDeviceNumber)
            return false;
        return mANTSensorType == that.mANTSensorType;
    }

    @Override
    @NonNull
    public ANTSensorType getANTSensorType() {
        return mANTSensorType;
    }

    @Override
    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, so equal ids hash alike. For example, a
        // type hash h and device number 5 give 31*h+5.
        int result = mANTSensorType.hashCode();
        result = 31 * result + mDeviceNumber;
        return result;
    }

    @Override
    public String toString() {
        return "BANTSensorIdImplem [" + mANTSensorType + ":" + mDeviceNumber + "]";
    }
}
