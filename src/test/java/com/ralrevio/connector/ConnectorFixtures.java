/*
 * Provides the observers that connector tests hand to helpers and devices, plus an int-to-byte
 * helper. DEVICE_OBSERVER ignores every device event and reports no discovery. HelperObserver
 * answers with a fixed product type, no current capabilities and a connected state. The ANT and
 * control point observers extend it: the first records every acknowledged page in send order, and
 * the second builds a real BTLE device from the test's Bluetooth adapter and reports it to its
 * helper. Tests read the recorded pages by index, so their order is part of the contract.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.bluetooth.BluetoothManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixtures shared by the connector tests: observers that ignore what they are told (or keep the
 * pages sent to an ANT trainer), and bytes written as ints.
 */
public final class ConnectorFixtures {

    /**
     * Private constructor: only the static members and nested classes are meant to be used.
     */
    private ConnectorFixtures() {
    }

    /**
     * Shared by every test that needs a device observer; it keeps no state, so sharing it carries
     * nothing from one test into the next.
     */
    public static final BaseDevice.Observer DEVICE_OBSERVER = new BaseDevice.Observer() {
        @Override
        public void onDeviceConnectionStateChanged(@NonNull BaseDevice baseDevice, @NonNull HardwareConnectorEnums.SensorConnectionState state) {
        }

        @Override
        public void onDeviceError(@NonNull BaseDevice baseDevice, @NonNull HardwareConnectorEnums.SensorConnectionError error) {
        }

        @Override
        public boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType) {
            return false;
        }

        @Override
        public void onNewCapabilityDetected(BaseDevice baseDevice, @NonNull CapabilityType capabilityType) {
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener callback) {
        }

        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener callback, @NonNull HardwareConnectorTypes.NetworkType... networkTypes) {
            // A new empty result on each call, so no caller sees another caller's result.
            return new DiscoveryResult();
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull BaseDevice baseDevice, @NonNull String currentFWVersion, @NonNull String requiredVersion) {
        }
    };

    /** A connected device of the given product that has no capabilities yet. */
    public static class HelperObserver implements CharacteristicHelper.Observer {

        @NonNull
        private final ProductType mProductType;

        public HelperObserver(@NonNull ProductType productType) {
            mProductType = productType;
        }

        @NonNull
        @Override
        public ProductType getProductType() {
            return mProductType;
        }

        @Override
        public void onNewCapabilityDetected(@NonNull CapabilityType capabilityType) {
        }

        @Nullable
        @Override
        public Capability getCurrentCapability(@NonNull CapabilityType capabilityType) {
            // Null for every type means each lookup finds no capability, as on a device that has
            // reported none.
            return null;
        }

        @Override
        public boolean isConnected() {
            // Always connected as far as helpers ask; whether a write goes out is left to the
            // device the subclass supplies.
            return true;
        }
    }

    /** As HelperObserver, for an ANT fitness equipment trainer that takes every acknowledged page (kept in sent). */
    public static class AntTrainerObserver extends HelperObserver implements ANTHelper.Observer {

        /**
         * Pages in the order they were sent, for example sent.get(1) is the second page. The list
         * is public and mutable so tests read it directly.
         */
        public final List<byte[]> sent = new ArrayList<>();

        public AntTrainerObserver() {
            super(ProductType.GENERIC_FITNESS_EQUIPMENT);
        }

        @Override
        public boolean sendAcknowledgedData(@NonNull Object callbackId, @NonNull byte[] value) {
            // ArrayList.add always returns true, so every acknowledged send reports success.
            return sent.add(value);
        }

        @Override
        public int getAntDeviceNumber() {
            // The same fixed device number is returned every time a helper asks.
            return 4567;
        }
    }

    /**
     * As HelperObserver, for a control point on a BTLE device that is not connected (its GATT
     * queue takes no command) with 20-byte packets.
     */
    public static class ControlPointObserver extends HelperObserver implements ControlPointHelper.Observer {

        @NonNull
        private final BTLEDevice mDevice;

        public ControlPointObserver(@NonNull Context context, @NonNull String name, @NonNull String address,
                                    @NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull ProductType productType) {
            super(productType);
            // The remote device comes from the adapter of the Bluetooth system service.
            // getRemoteDevice throws IllegalArgumentException if the address is not in
            // colon-separated form.
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // The device reports its state changes and errors to DEVICE_OBSERVER, which drops
            // them.
            mDevice = new BTLEDevice(context, new BTLEConnectionParams(name, bm.getAdapter().getRemoteDevice(address), sensorType),
                    DEVICE_OBSERVER);
        }

        @NonNull
        @Override
        public BTLEDevice getBtleDevice() {
            return mDevice;
        }

        @Override
        public int getMaxPacketSize() {
            return 20;
        }
    }

    /**
     * Each int is narrowed to its low 8 bits. 0xFA becomes the byte -6 and -60 stays -60, so tests
     * can write unsigned or signed values without casts. No arguments give an empty array.
     */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
