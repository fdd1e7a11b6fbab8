/*
 * Wraps an Android GATT descriptor together with a Type recognised from its UUID. Type maps
 * four-digit codes to enum values and back, and builds each value's UUID on the standard Bluetooth
 * base UUID. fromUuid reads the code from characters 4 to 8 of the UUID string. create is the only
 * way to build a wrapper, and it returns null for descriptors whose code is not listed. Equality
 * and hashing use the characteristic UUID, the descriptor UUID and the type, not object identity.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BTLEDescriptor {

    public enum Type {

        HRS(0x180D),

        NONE(0),

        CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),

        CHARACTERISTIC_USER_DESCRIPTION(0x2901),

        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),

        SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),

        CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),

        CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),

        VALID_RANGE(0x2906),

        EXTERNAL_REPORT_REFERENCE(0x2907),

        REPORT_REFERENCE(0x2908),

        NUMBER_OF_DIGITS(0x2909),

        TRIGGER_SETTING(0x290a);

        private static final Map<Type, UUID> BT_UUID_LOOKUP = new HashMap<Type, UUID>();

        private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<Type>();

        static {
            // Both lookups are filled once when the enum loads, so getBlutoothBasedUuid and
            // fromCode are plain lookups.
            for (Type s : values()) {
                int code = s.getCode();

                CODE_LOOKUP.put(code, s);

                // Worked example: 0x290a formats as 290a and is upper-cased to 290A, giving
                // 0000290A-0000-1000-8000-00805f9b34fb. UUID parsing ignores case, and toString
                // gives the UUID back in lower case.
                String fmt = String.format("%04x", code).toUpperCase(Locale.US);
                BT_UUID_LOOKUP.put(s,
                        UUID.fromString("0000" + fmt + "-0000-1000-8000-00805f9b34fb"));
            }
        }

        private final int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * @return the "standard" bluetooth specification based UUID for this descriptor type
         */
        public UUID getBlutoothBasedUuid() {
            return BT_UUID_LOOKUP.get(this);
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static Type fromCode(int code) {
            // Returns null for codes not in the enum; code 0 maps to NONE.
            return CODE_LOOKUP.get(code);
        }

        public static Type fromUuid(UUID uuid) {
            // Characters 4 to 8 of the lower-case UUID string hold the 16-bit code:
            // 00002902-0000-… gives 2902, parsed as hex 0x2902, which is
            // CLIENT_CHARACTERISTIC_CONFIGURATION. The rest of the UUID is not checked, so any
            // UUID with those four digits maps to the same Type. Non-hex characters there make
            // parseInt throw NumberFormatException.
            return fromCode(Integer.parseInt(uuid.toString().substring(4, 8), 16));
        }

        public static boolean isClientConfigDecriptor(UUID uuid) {
            return fromUuid(uuid) == CLIENT_CHARACTERISTIC_CONFIGURATION;
        }
    }

    @NonNull
    private final BluetoothGattDescriptor mRawDescriptor;

    @NonNull
    private final BluetoothGattCharacteristic mRawCharacteristic;

    @NonNull
    private final Type mType;

    private BTLEDescriptor(@NonNull BluetoothGattDescriptor rawDescriptor, @NonNull Type type) {
        this.mRawDescriptor = rawDescriptor;
        // The owning characteristic is captured once here, so equals and hashCode can compare it
        // without going back to the raw descriptor.
        this.mRawCharacteristic = rawDescriptor.getCharacteristic();
        this.mType = type;
    }

    /**
     * Two wrappers are equal when their characteristics have the same UUID, their descriptors have
     * the same UUID and their types match, even if they wrap different raw objects.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLEDescriptor other = (BTLEDescriptor) obj;
        if (mRawCharacteristic == null) {
            if (other.mRawCharacteristic != null) {
                return false;
            }
        } else if (!mRawCharacteristic.getUuid().equals(other.mRawCharacteristic.getUuid())) {
            return false;
        }

        if (mRawDescriptor == null) {
            if (other.mRawDescriptor != null) {
                return false;
            }
        } else if (!mRawDescriptor.getUuid().equals(other.mRawDescriptor.getUuid())) {
            return false;
        }

        if (mType != other.mType) {
            return false;
        }

        return true;
    }


    @NonNull
    public BluetoothGattDescriptor getRawDescriptor() {
        return mRawDescriptor;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    @NonNull
    public UUID getUuid() {
        return mRawDescriptor.getUuid();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mRawCharacteristic == null) ? 0 : mRawCharacteristic.getUuid().hashCode());
        result = prime * result + ((mRawDescriptor == null) ? 0 : mRawDescriptor.getUuid().hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    public boolean isType(Type type) {
        return mType.equals(type);
    }

    public boolean matches(BluetoothGattDescriptor descriptor) {
        // Compares only the descriptor UUID, unlike equals, so the same descriptor on another
        // characteristic also matches.
        return mRawDescriptor.getUuid().equals(descriptor.getUuid());
    }

    @Override
    public String toString() {
        return mType.name();
    }

    public static BTLEDescriptor create(BluetoothGattDescriptor rawDescriptor) {
        // Returns null both when the code is not a listed Type and when reading or parsing the
        // UUID throws. The exception is only printed, so callers must check for null.
        try {
            final Type type = Type.fromUuid(rawDescriptor.getUuid());
            if (type != null) {
                return new BTLEDescriptor(rawDescriptor, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
