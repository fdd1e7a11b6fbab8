/*
 * Immutable value describing one sensor as reported in a sensor status. It holds the sensor's id,
 * product type, connection state, paired and available flags, signal strength, version and serial
 * strings, and the ANT and BTLE ids it is known by. BSensorStatusPacket builds instances when
 * decoding and reads them through the BSensorStatus interface when encoding.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.ArrayList;
import java.util.List;

public class BSensorStatusImplem implements BoltSensor.BSensorStatus {

    private final int sensorId;

    @NonNull
    private final ProductType productType;

    @NonNull
    private final HardwareConnectorEnums.SensorConnectionState state;

    /**
     * Decoded from bit 1 of the status flags byte.
     */
    private final boolean paired;

    /**
     * Decoded from bit 0 of the status flags byte.
     */
    private final boolean avail;

    /**
     * Signal strength in dBm. It is normally negative, because the wire byte holds its magnitude
     * and is negated on decode.
     */
    private final int rssi;

    /**
     * Empty when the status body ends before the optional version section.
     */
    @NonNull
    private final String hardwareVersion;

    @NonNull
    private final String firmwareVersion;

    /**
     * Empty when the status body carries no trailing serial number.
     */
    @NonNull
    private final String serialNumber;

    /**
     * The list reference is kept exactly as passed in the constructor. The getters hand out
     * copies.
     */
    @NonNull
    private final List<BoltSensor.BANTSensorId> antSensorIds;

    @NonNull
    private final List<BoltSensor.BBTLESensorId> btleSensorIds;

    public BSensorStatusImplem(int sensorId,
                               @NonNull ProductType productType,
                               @NonNull HardwareConnectorEnums.SensorConnectionState state,
                               boolean paired,
                               boolean avail,
                               int rssi,
                               @NonNull String hardwareVersion,
                               @NonNull String firmwareVersion,
                               @NonNull String serialNumber,
                               @NonNull List<BoltSensor.BANTSensorId> antSensorIds,
                               @NonNull List<BoltSensor.BBTLESensorId> btleSensorIds) {
        this.sensorId = sensorId;
        this.productType = productType;
        this.state = state;
        this.paired = paired;
        this.avail = avail;
        this.rssi = rssi;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.antSensorIds = antSensorIds;
        this.btleSensorIds = btleSensorIds;
    }

    @Override
    @NonNull
    public List<BoltSensor.BANTSensorId> getBANTSensorIds() {
        // A fresh ArrayList is returned on each call, so changes the caller makes to the result do
        // not reach this object's list.
        return new ArrayList<>(antSensorIds);
    }

    @Override
    @NonNull
    public List<BoltSensor.BBTLESensorId> getBBTLESensorIds() {
        return new ArrayList<>(btleSensorIds);
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return state;
    }

    @Override
    @NonNull
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    @NonNull
    public String getHardwareVersion() {
        return hardwareVersion;
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        return productType;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public int getSensorId() {
        return sensorId;
    }

    @Override
    @NonNull
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean isAvailable() {
        return avail;
    }

    @Override
    public boolean isPaired() {
        return paired;
    }

    @Override
    public String toString() {
        // Formats the rssi with a dBm suffix and the id lists through ToString.collection. The
        // serial number is not included.
        return "BSensorStatusImplem [" + sensorId +
                " " + productType +
                " " + rssi + "dBm" +
                " " + state +
                " paired=" + paired +
                " avail=" + avail +
                " fw=" + firmwareVersion +
                " hw=" + hardwareVersion +
                " ant=" + ToString.collection(antSensorIds) +
                " btle=" + ToString.collection(btleSensorIds) + "]";
    }
}
