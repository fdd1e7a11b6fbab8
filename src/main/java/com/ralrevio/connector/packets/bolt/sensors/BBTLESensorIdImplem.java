/*
 * Immutable key for a Bluetooth LE sensor, made from its address string and advertising name, and
 * stored in a sensor status's BTLE list. Both strings must match for equality.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.bolt.BoltSensor;

public class BBTLESensorIdImplem implements BoltSensor.BBTLESensorId {

    @NonNull
    private final String machAddress;

    @NonNull
    private final String	advertisingName;

    public BBTLESensorIdImplem(@NonNull String machAddress, @NonNull String advertisingName) {
        this.machAddress = machAddress;
        this.advertisingName = advertisingName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BBTLESensorIdImplem that = (BBTLESensorIdImplem) o;

        // The strings are compared by content. Two ids with the same address but different names
        // are therefore distinct.
        if (!machAddress.equals(that.machAddress))
            return false;
        if (!advertisingName.equals(that.advertisingName))
            return false;
        return true;
    }

    @Override
    @NonNull
    public String getAdvertisingName() {
        return advertisingName;
    }

    @Override
    @NonNull
    public String getMachAddress() {
        return machAddress;
    }

    @Override
    public int hashCode() {
        // Each string hash is folded in with the multiplier 31, so equal ids hash alike. The
        // fields are non-null by contract, so no null guard is needed here.
        int result = machAddress.hashCode();
        result = 31 * result + advertisingName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BBTLESensorIdImplem [" + machAddress + " " + advertisingName +
                "]";
    }
}
