/*
 * Groups the enums for sensor connection errors, sensor connection states and the state of the
 * connector's hardware. Each state enum carries a numeric code and can be turned back into its
 * constant with fromCode. SensorConnectionState looks codes up in a SparseArray filled once at
 * class load, while HardwareConnectorState scans its values. SensorConnectionError has no codes.
 */
package com.ralrevio.connector;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public class HardwareConnectorEnums {

    /**
     * Has no numeric code, so only the constant itself identifies an error.
     */
    public enum SensorConnectionError {
        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
        BTLE_READ_CHARACTERISTICS_ERROR,
        BTLE_WRITE_DESCRIPTOR_ERROR,
        BTLE_DISCOVER_SERVICES_FAILURE,
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        BTLE_CONNECTION_LOST,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_CONNECT_GATT_EXCEPTION,
        BTLE_UNEXPECTED_DISCONNECT,
        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,
        BTLE_DISABLED,
        BTLE_DESCRIPTOR_SET_VALUE_ERROR,
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
        BTLE_INTERUPTED,
        BTLE_UNEXPECTED_DFU_DEVICE, BTLE_WRITE_CHARACTERISTICS_ERROR, BTLE_REQUEST_MTU_TIMEOUT
    }
    public enum SensorConnectionState {
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3);

        public boolean isConnected() {
            return this == CONNECTED;
        }

        @NonNull
        public static final SensorConnectionState[] VALUES = SensorConnectionState.values();

        /**
         * The static block below fills this map. VALUES is already set by then because static
         * initializers run in source order.
         */
        @NonNull private static SparseArray<SensorConnectionState> CODE_LOOKUP = new SparseArray<>();
        static {
            for (SensorConnectionState stype : VALUES) {
                // A repeated code stops class loading with an AssertionError rather than letting a
                // later constant silently replace an earlier one in the map.
                if (CODE_LOOKUP.indexOfKey(stype.code) >= 0)
                    throw new AssertionError("Non unique code");
                CODE_LOOKUP.put(stype.code, stype);
            }
        }

        private final int code;

        private SensorConnectionState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static SensorConnectionState fromCode(int code) {
            // SparseArray.get returns null for a missing key, so any code outside 0..3 gives null.
            // For example, fromCode(2) gives CONNECTED.
            return CODE_LOOKUP.get(code);
        }

        public boolean isDisconnected() {
            return this == DISCONNECTED;
        }

        public boolean isDisconnecting() {
            return this == DISCONNECTING;
        }

        public boolean isConnecting() {
            return this == CONNECTING;
        }
    }
    public enum HardwareConnectorState {
        HARDWARE_READY(0),
        HARDWARE_NOT_SUPPORTED(1),
        HARDWARE_NOT_ENABLED(2);

        public boolean ready() {
            return this == HARDWARE_READY;
        }

        /**
         * True for HARDWARE_READY and HARDWARE_NOT_ENABLED, false only for HARDWARE_NOT_SUPPORTED.
         */
        public boolean isSupported() {
            return this != HARDWARE_NOT_SUPPORTED;
        }

        @NonNull
        public static final HardwareConnectorState[] VALUES = HardwareConnectorState.values();

        /**
         * The constructor narrows the int to a byte, which leaves the codes 0..2 unchanged.
         */
        private final byte code;

        private HardwareConnectorState(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        @Nullable
        public static HardwareConnectorState fromCode(int code) {
            for (HardwareConnectorState state : HardwareConnectorState.VALUES) {
                // The byte is widened to int for the comparison, so fromCode(2) returns
                // HARDWARE_NOT_ENABLED and fromCode(5) matches nothing and returns null.
                if (state.getCode() == code)
                    return state;
            }
            return null;
        }
    }

}
