/*
 * Wraps an Android GATT characteristic together with a known characteristic type and the
 * descriptors it supports. The nested Type enum maps each type to a 16-bit code, derives two
 * 128-bit UUIDs from that code, and decides per type whether the connection should enable
 * indications or notifications. The factory create looks up a raw characteristic's UUID through
 * Type.fromUuid and builds a wrapper only when a type matches, converting each raw descriptor
 * through BTLEDescriptor.create along the way. Wrappers compare and hash by UUID alone.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BTLECharacteristic {

    /**
     * Codes are given either as a 16-bit number or as a full UUID string whose fifth to eighth
     * characters supply the code; either way each code fits in four hex digits.
     */
    public static enum Type {
        GENERAL_APPEARANCE(0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),
        GENERAL_DEVICE_NAME(0x2A00),
        GENERAL_RECONNECTION_ADDRESS(0x2A03),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),

        GENERIC_SERVICE_CHANGED(0x2A05),

        DEVICE_MODEL_NUMBER(0x2A24),
        DEVICE_SYSTEM_ID(0x2A23),
        DEVICE_FIRMWARE_REV(0x2A26),
        DEVICE_SERIAL_NUMBER(0x2A25),
        DEVICE_HARDWARE_REV(0x2A27),
        DEVICE_SOFTWARE_REV(0x2A28),
        DEVICE_MANUFACTURER_NAME(0x2A29),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),
        DEVICE_PNP_ID(0x2A50),

        BATTERY_LEVEL(0x2A19),
        BATTERY_POWER_STATE(0x2A1A),
        BATTERY_LEVEL_STATE(0x2A1B),

        HEARTRATE_MEASUREMENT(0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),

        LINKLOSS_ALERT_LEVEL(0x2A06),

        TX_POWER_LEVEL(0x2A07),

        THERMOMETER_MEASUREMENT(0x2A1C),
        THERMOMETER_TYPE(0x2A1D),
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E),
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),

        BLOOD_PRESSURE_MEASUREMENT(0x2A35),
        BLOOD_PRESSURE_FEATURE(0x2A49),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),
        BLOOD_GLUCOSE_FEATURE(0x2A51),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52),

        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),

        SENSOR_LOCATION(0x2A5D),

        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00),
        CYC_POWER_METER_MEASUREMENT(0x2A63),
        CYC_POWER_METER_CONTROL_POINT(0x2A66),
        CYC_POWER_METER_FEATURE(0x2A65),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

        WAHOO_ADVANCED_TRAINER_CONTROL_POINT(0xE037),

        ENVIRONMENTAL_PRESSURE(0x1902),
        ENVIRONMENTAL_TEMPERATURE(0x1903),

        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),
        RUN_SPEED_CADENCE_FEATURE(0x2A54),
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),

        FIRMWARE_CONTROL_POINT(0xE002),
        FIRMWARE_DEBUG(0xE004),

        WAHOO_CONNECTION_CONTROL_POINT(0xE009),

        DISPLAY_CONTROL_POINT(0xE006),
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),
        DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),

        DATA_TRANSFER_CONTROL_POINT(0xE007),

        SCALE_MEASUREMENT(0x2B01),

        SCALE_CONTROL_POINT(0xE003),

        TICKRX_CONTROL_POINT_LEGACY(0xE00C),
        TICKRX_CONTROL_POINT(0xE011),

        TICKRX_MOTION_ANALYSIS(0xE00D),
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00E),

        MOTION_ANALYSIS_MEASUREMENT(0xE010),

        // Nordic DFU
        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"),
        NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        // Wahoo DFU
        WAHOO_DFU_CONTROL_POINT(0xE030),
        WAHOO_DFU_PACKET(0xE02F),

        WAHOO_DFU_STATUS_REPORT(0xE031),
        WAHOO_DFU_REVISION(0xE032),

        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
        NEW_ALERT(0x2A46),
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        CURRENT_TIME(0x2A2B),
        LOCAL_TIME_INFORMATION(0x2A0F),

        BOLT_WIFI(0xE018),
        BOLT_CFG(0xE019),
        BOLT_SHARE(0xE01A),
        BOLT_WORKOUT(0xE01C),
        BOLT_NOTIF(0xE022),
        BOLT_SENSOR(0xE023),
        BOLT_FIT(0xE027),
        BOLT_FILE(0xE036),

        GYMCONN_FE_SENSOR_MEASUREMENT_INPUT(0xe016),
        GYMCONN_FE_PROGRAM_NAME(0xe01b),
        GYMCONN_FE_MEASUREMENT(0xe01d),
        GYMCONN_FE_STATE(0xe01e),
        GYMCONN_FE_TYPE(0xe01f),
        GYMCONN_FE_STATE_NAME(0xe020),
        GYMCONN_FE_USER_DATA_CONTROL_POINT(0xe024),
        GYMCONN_FE_CONTROL_CONTROL_POINT(0xe028),

        WAHOO_HEADWIND_CONTROL_POINT(0xe038),

        ANCS_DATA("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb"),
        ANCS_HEADER("9fbf120d-6301-42d9-8c58-25e699a21dbd"),
        ANCS_CP("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9");

        @NonNull
        private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<Type>();

        @NonNull
        private static final Map<Type, UUID> BT_UUID_LOOKUP = new HashMap<>();

        @NonNull
        private static final Map<Type, UUID> WF_UUID_LOOKUP = new HashMap<>();

        static {
            for (Type type : Type.values()) {
                final int code = type.getCode();
                CODE_LOOKUP.put(code, type);
                // The code is padded to four uppercase hex digits and placed into two fixed bases.
                // For BATTERY_LEVEL (0x2A19) the first becomes
                // 00002A19-0000-1000-8000-00805f9b34fb, the standard Bluetooth base UUID.
                final String hex = String.format("%04x", code).toUpperCase(Locale.US);
                BT_UUID_LOOKUP.put(type, UUID.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb"));
                WF_UUID_LOOKUP.put(type, UUID.fromString("A026" + hex + "-0A7D-4AB3-97FA-F1500F9FEB8B"));
            }
        }

        private final int mCode;

        Type(int code) {
            mCode = code;
        }

        /**
         * getUuidCode reads no static field, which lets this constructor call it before the lookup
         * maps exist.
         */
        Type(@NonNull String uuid) {
            mCode = getUuidCode(UUID.fromString(uuid));
        }

        @Nullable
        public UUID getBluetoothBasedUuid() {
            // Every constant gets an entry in the static block, so this returns a value for any
            // Type.
            return BT_UUID_LOOKUP.get(this);
        }

        public int getCode() {
            return mCode;
        }

        @Nullable
        public UUID getWahooBasedUuid() {
            return WF_UUID_LOOKUP.get(this);
        }

        /**
         * Only the two power meter control point types ask for indications; every other type
         * returns false.
         */
        public boolean requiresIndicate() {
            switch (this) {
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                case CYC_POWER_METER_CONTROL_POINT:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Types listed before the first return always want notifications. The firmware control
         * point wants them only when the running API level is above 19, so API 19 gives false and
         * API 20 gives true. The connection control point depends on productType matching the
         * single product type checked. All other types return false.
         */
        public boolean requiresNotification(ProductType productType) {
            switch (this) {
                case DATA_TRANSFER_CONTROL_POINT:
                case NORDIC_DFU_CONTROL_POINT:
                case NORDIC_DFU_PACKET:
                case WAHOO_DFU_CONTROL_POINT:
                case WAHOO_DFU_PACKET:
                case WAHOO_DFU_REVISION:
                case WAHOO_DFU_STATUS_REPORT:

                case HEARTRATE_MEASUREMENT:
                case DISPLAY_CONTROL_POINT:

                case CYC_POWER_METER_MEASUREMENT:
                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                case CYC_SPEED_CADENCE_MEASUREMENT:

                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                case TICKRX_CONTROL_POINT:

                case RUN_SPEED_CADENCE_MEASUREMENT:
                case MOTION_ANALYSIS_MEASUREMENT:
                case DISPLAY_WAHOO_ENVIRONMENTAL:
                // BOLT
                case BOLT_WIFI:
                case BOLT_SENSOR:
                case BOLT_CFG:
                case BOLT_SHARE:
                case BOLT_WORKOUT:
                case BOLT_FIT:
                case BOLT_FILE:
                case BOLT_NOTIF:
                // GymConnect
                case GYMCONN_FE_MEASUREMENT:
                case GYMCONN_FE_TYPE:
                case GYMCONN_FE_STATE:
                case GYMCONN_FE_STATE_NAME:
                case GYMCONN_FE_PROGRAM_NAME:
                case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                // Advanced trainer
                case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
                // Headwind
                case WAHOO_HEADWIND_CONTROL_POINT:
                    return true;

                case FIRMWARE_CONTROL_POINT:
                    return Build.VERSION.SDK_INT > 19;

                // Special rules for Timex M054
                case WAHOO_CONNECTION_CONTROL_POINT:
                    return productType == ProductType.TIMEX_M054;

                default:
                    return false;
            }
        }

        @Nullable
        public static Type fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        @Nullable
        public static Type fromUuid(@NonNull UUID uuid) {
            return fromCode(getUuidCode(uuid));
        }

        private static int getUuidCode(@NonNull UUID uuid) {
            // UUID.toString gives 36 lowercase characters, so substring(4, 8) is always four hex
            // digits; for 00002a19-0000-1000-8000-00805f9b34fb it yields "2a19", which parses to
            // 0x2A19.
            return Integer.parseInt(uuid.toString().substring(4, 8), 16);
        }
    }

    @NonNull
    private final Logger L = new Logger("BTLECharacteristic"); // not static

    @NonNull
    private final BluetoothGattCharacteristic mRawCharacteristic;

    @NonNull
    private final Type mType;

    @NonNull
    private final Collection<BTLEDescriptor> mDescriptors;

    private BTLECharacteristic(@NonNull BluetoothGattCharacteristic rawCharacteristic, @NonNull Type type) {
        mRawCharacteristic = rawCharacteristic;
        mType = type;

        // Descriptors that BTLEDescriptor.create cannot map are logged and skipped. The kept ones
        // are frozen in an unmodifiable view, which getDescriptors hands out as is.
        Collection<BTLEDescriptor> descriptors = new ArrayList<BTLEDescriptor>();
        for (BluetoothGattDescriptor rawDescriptor : mRawCharacteristic.getDescriptors()) {
            BTLEDescriptor descriptor = BTLEDescriptor.create(rawDescriptor);
            if (descriptor != null)
                descriptors.add(descriptor);
            else
                L.w("construct", mType, "unsupported descriptor " + rawDescriptor.getUuid());
        }
        mDescriptors = Collections.unmodifiableCollection(descriptors);

        // The prefix is set after the descriptor loop, so the warnings above are logged before it
        // takes effect.
        L.setPrefix(mType.name());
    }

    public boolean containsDescriptor(@NonNull BTLEDescriptor.Type type) {
        return getDescriptor(type) != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECharacteristic other = (BTLECharacteristic) obj;
        // Equality rests on the raw characteristic's UUID alone; the type and descriptors are not
        // compared, which matches hashCode.
        if (!this.getUuid().equals(other.getUuid()))
            return false;
        return true;
    }

    @Nullable
    public BTLEDescriptor getDescriptor(@NonNull BTLEDescriptor.Type type) {
        // Linear scan that returns the first descriptor of the requested type, or null if none was
        // kept.
        for (BTLEDescriptor descriptor : mDescriptors)
            if (descriptor.isType(type))
                return descriptor;
        return null;
    }

    public Collection<BTLEDescriptor> getDescriptors() {
        return mDescriptors;
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic1() {
        return mRawCharacteristic;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    @NonNull
    public UUID getUuid() {
        return mRawCharacteristic.getUuid();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same UUID-only basis as equals: 31 * 1 plus the UUID's hash.
        result = prime * result + this.getUuid().hashCode();
        return result;
    }

    public boolean isType(Type type) {
        return getType().equals(type);
    }

    /**
     * Notification support is judged by whether the client characteristic configuration descriptor
     * is present, not by the characteristic's property bits.
     */
    public boolean supportsNotification() {
        return getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION) != null;
    }

    public boolean supportsRead() {
        // Tests the read bit of the raw property mask; any nonzero result means the characteristic
        // is readable.
        return (mRawCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    @Override
    public String toString() {
        // Concatenating with an empty string yields the enum constant's name.
        return "" + mType;
    }

    @Nullable
    public static BTLECharacteristic create(@NonNull BluetoothGattCharacteristic rawCharacteristic) {
        try {
            Type type = Type.fromUuid(rawCharacteristic.getUuid());
            if (type != null)
                return new BTLECharacteristic(rawCharacteristic, type);
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
