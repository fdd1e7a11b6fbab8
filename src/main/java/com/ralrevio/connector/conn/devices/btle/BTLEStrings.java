/*
 * Turns Android Bluetooth integers and devices into log text. Every switch ends in a default that
 * keeps the raw number behind a fixed prefix, so an unlisted code still prints something readable.
 * device() does not throw when the name permission is missing. The characteristic properties are
 * the one bitmask here, and a helper joins their names with '|'.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Readable names of the Android Bluetooth codes, for the logs.
 */
public class BTLEStrings {

    /**
     * The address and, where readable, the name of a device.
     */
    @NonNull
    public static String device(@Nullable BluetoothDevice device) {
        if (device == null) return "null";
        String name;
        // On newer Android, getName throws SecurityException without the Bluetooth connect
        // permission; the name is then dropped rather than failing the log call.
        try {
            name = device.getName();
        } catch (SecurityException e) {
            name = null;
        }
        // With a name, the result is the name, a space and the address; without one, it is the
        // address alone.
        return name != null ? name + " " + device.getAddress() : device.getAddress();
    }

    @NonNull
    public static String bondState(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                // Unlisted values keep their number, e.g. 99 gives BOND_UNKNOWN_99.
                return "BOND_UNKNOWN_" + bondState;
        }
    }

    @NonNull
    public static String getBluetoothGattStatus(int status) {
        // Gives the same text as gattStatus for every status.
        return gattStatus(status);
    }

    @NonNull
    public static String getAdvertiseCallbackStatus(int errorCode) {
        switch (errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                return "ADVERTISE_FAILED_DATA_TOO_LARGE";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                return "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                return "ADVERTISE_FAILED_ALREADY_STARTED";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                return "ADVERTISE_FAILED_INTERNAL_ERROR";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                return "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
            default:
                // For example, errorCode 42 gives ADVERTISE_FAILED_UNKNOWN_42.
                return "ADVERTISE_FAILED_UNKNOWN_" + errorCode;
        }
    }

    @NonNull
    public static String gattStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            // These raw values have no BluetoothGatt constant used here, so they are written as
            // literals, and the labels are the ones this code assigns. A switch needs distinct
            // labels, so a new constant or literal equal to one already listed will not compile.
            case 0x08:
                return "GATT_CONN_TIMEOUT";
            case 0x13:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case 0x16:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 0x3E:
                return "GATT_CONN_FAIL_ESTABLISH";
            case 0x85:
                return "GATT_ERROR";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                // The default prints the status in decimal while the literals above are hex, e.g.
                // 300 gives GATT_UNKNOWN_300.
                return "GATT_UNKNOWN_" + status;
        }
    }

    @NonNull
    public static String gattConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                // For example, 9 gives UNKNOWN_9; unlike the other methods, there is no prefix
                // naming the code's kind.
                return "UNKNOWN_" + state;
        }
    }

    @NonNull
    public static String gattCharacteristicProperties(int properties) {
        // Names appear in the order of the calls below, not sorted by bit. Bits not listed are
        // ignored, and 0 gives an empty string. Example: READ and NOTIFY set give READ|NOTIFY.
        StringBuilder sb = new StringBuilder();
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        return sb.toString();
    }

    private static void append(@NonNull StringBuilder sb, int properties, int flag, @NonNull String name) {
        if ((properties & flag) != 0) {
            // The separator goes only before the second and later names, so there is no leading or
            // trailing '|'.
            if (sb.length() > 0) sb.append('|');
            sb.append(name);
        }
    }

    @NonNull
    public static String scanCallbackErrorCode(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "SCAN_FAILED_INTERNAL_ERROR";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            default:
                // Unknown codes keep their number, e.g. 7 gives SCAN_FAILED_UNKNOWN_7.
                return "SCAN_FAILED_UNKNOWN_" + errorCode;
        }
    }
}
