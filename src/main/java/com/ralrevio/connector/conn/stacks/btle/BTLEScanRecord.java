package com.ralrevio.connector.conn.stacks.btle;

import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.BTLEService;
import com.ralrevio.connector.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers that parse raw BLE advertising bytes. The bytes are a sequence of structures,
 * each made of a length byte, a type byte and data, where the length counts the type byte plus the
 * data.
 */
class BTLEScanRecord {

    private static final Logger L = new Logger("BTLEScanRecord");

    private static class AdvertisingDataType {

        public final static int FLAGS = 0x01;

        public final static int INCOMPLETE_UUIDS_16 = 0x02;

        public final static int COMPLETE_UUIDS_16 = 0x03;

        public final static int INCOMPLETE_UUIDS_32 = 0x04;

        public final static int COMPLETE_UUIDS_32 = 0x05;

        public final static int INCOMPLETE_UUIDS_128 = 0x06;

        public final static int COMPLETE_UUIDS_128 = 0x07;

        public final static int SHORT_LOCAL_NAME = 0x08;

        public final static int COMPLETE_LOCAL_NAME = 0x09;

        public final static int MANUFACTURER_SPECIFIC_DATA = 0xff;
    }

    /**
     * Returns the {@link BTLEAdvData} for the given Sensor Type.
     * 
     * @return BTLEAdvData or null if not present
     */
    @Nullable
    public static BTLEAdvData getAdvDataFromScanRecord(@NonNull SensorType sensorType,
            @NonNull byte[] scanRecord) {
        int pos = 0;
        while (pos < scanRecord.length) {
            // A length of zero marks trailing padding. The byte is signed, so lengths above 127
            // read as negative and also end the scan.
            int rdLen = scanRecord[pos++];
            if (rdLen <= 0 || pos >= scanRecord.length)
                break;

            int rdType = scanRecord[pos] & 0xff;
            if (rdType == AdvertisingDataType.MANUFACTURER_SPECIFIC_DATA) {
                // Found manufacturer specific data section
                byte[] rdData = Arrays.copyOfRange(scanRecord, pos + 1, pos + rdLen);

                // Only the first manufacturer-specific structure is used, and the scan stops here.
                return BTLEAdvData.create(sensorType, rdData);
            }
            // pos points at the type byte, so adding the length lands on the next length byte.
            // Example: length 3 read at index 0 puts the type at 1, the data at 2 and 3, and the
            // next length at 1 + 3 = 4.
            pos += rdLen;
        }

        return null;
    }

    /**
     * Returns the Set of BTLE Service UUID codes found in the scan record.
     * 
     * NB that a single device may advertise multiple services (some devices are a
     * combination of CSC and HR for example).
     * 
     * @return the Set of BTLE service UUID codes found in the scan record.
     */
    @NonNull
    public static Collection<Integer> getServiceUuidCodesFromScanRecord(
            @NonNull byte[] scanRecord) {
        L.v("getServiceUuidCodesFromScanRecord", Arrays.toString(scanRecord));

        // NB: It is not unusual for a device to advertise multiple services

        Collection<Integer> serviceUuidCodes = new HashSet<Integer>();

        int pos = 0;
        while (pos < scanRecord.length) {
            int rdLen = scanRecord[pos++];
            if (rdLen <= 0 || pos >= scanRecord.length)
                break;

            // -1 means this structure gave no code, either because it is another type or because
            // it is cut short.
            int serviceUuidCode = -1;

            // Not masked to unsigned. The types compared below are all below 0x80, so they still
            // match.
            final int DATA_TYPE = scanRecord[pos];

            switch (DATA_TYPE) {
                case AdvertisingDataType.COMPLETE_UUIDS_16:
                case AdvertisingDataType.INCOMPLETE_UUIDS_16: {
                    // The 16 bit ID is located 2 bytes from the start of the data.
                    if (pos + 2 < scanRecord.length) {
                        // Only the first UUID in a 16-bit list is taken. The bounds check keeps a
                        // truncated record from reading past the array.
                        serviceUuidCode = Decode.uint16(scanRecord[pos + 1], scanRecord[pos + 2]);
                    }
                    break;
                }

                case AdvertisingDataType.COMPLETE_UUIDS_128:
                case AdvertisingDataType.INCOMPLETE_UUIDS_128: {
                    if (pos + 14 < scanRecord.length) {
                        // In the little-endian 128-bit form, a standard UUID's 16-bit code sits at
                        // data bytes 12 and 13. Only the first UUID in the list is taken.
                        serviceUuidCode = Decode.uint16(scanRecord[pos + 13], scanRecord[pos + 14]);
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            if (serviceUuidCode != -1) {
                // UUID code found so add it to list
                serviceUuidCodes.add(serviceUuidCode);
            }

            pos += rdLen;
        }

        return serviceUuidCodes;
    }

    /**
     * @return the appropriate SensorType for the device
     */
    @Nullable
    public static SensorType getSensorTypeFromScanRecord(@NonNull byte[] scanRecord) {
        Collection<Integer> serviceUuidCodes = getServiceUuidCodesFromScanRecord(scanRecord);

        return getSensorTypeFromServiceUuidCodes(serviceUuidCodes);
    }

    /**
     * Return the code for a 128 bit uuid.
     */
    private static int getUuidCode(@NonNull UUID uuid) {
        // All standard service UUIDs reduces the string to 4
        return Integer.parseInt(uuid.toString().substring(4, 8), 16);
    }


    @Nullable
    public static SensorType getSensorTypeFromServiceUuids(@NonNull Collection<ParcelUuid> serviceUuids) {
        List<Integer> serviceUuidCodes = new ArrayList<>();

        for (ParcelUuid serviceUuid : serviceUuids) {
            // Takes hex characters 4 to 8 of the UUID string. Example:
            // 0000180d-0000-1000-8000-00805f9b34fb gives "180d", which is 0x180D.
            int code = getUuidCode(serviceUuid.getUuid());
            serviceUuidCodes.add(code);
        }

        return getSensorTypeFromServiceUuidCodes(serviceUuidCodes);
    }

    /**
     * The first match in this order wins. A device advertising both HR and CSC is reported as
     * HEARTRATE. If the BOLT code is present with its feature disabled, the result is null even
     * when a later service code is also present.
     */
    @Nullable
    private static SensorType getSensorTypeFromServiceUuidCodes(
            @NonNull Collection<Integer> serviceUuidCodes) {
        // NB: It is not unusual for a device to advertise multiple services

        if (serviceUuidCodes.contains(BTLEService.Type.HEARTRATE.getCode())) {
            // HR device
            return SensorType.HEARTRATE;
        } else if (serviceUuidCodes.contains(BTLEService.Type.CYC_SPEED_CADENCE.getCode())) {
            // CSC device
            return SensorType.BIKE_SPEED_CADENCE;
        } else if (serviceUuidCodes.contains(BTLEService.Type.CYC_POWER_METER.getCode())) {
            // CP device
            return SensorType.BIKE_POWER;
        } else if (serviceUuidCodes.contains(BTLEService.Type.DISPLAY.getCode())) {
            // Display device
            return SensorType.DISPLAY;
        } else if (serviceUuidCodes.contains(BTLEService.Type.RUN_SPEED_CADENCE.getCode())) {
            // Footpod device
            return SensorType.FOOTPOD;
        } else if (serviceUuidCodes.contains(BTLEService.Type.BOLT.getCode())) {
            // Bolt device, only when its feature flag is enabled
            if (Features.isEnabled(16))
                return SensorType.BOLT;
            else
                return null;
        } else if (serviceUuidCodes.contains(BTLEService.Type.GYMCONNECT.getCode())) {
            // GymConnect Fitness Equipment device
            return SensorType.FITNESS_EQUIP;
        } else if (serviceUuidCodes.contains(BTLEService.Type.WAHOO_DFU.getCode())) {
            // BTLE DFU device
            return SensorType.DFU;
        }

        // No recognised service code, including an empty collection.
        return null;
    }
}
