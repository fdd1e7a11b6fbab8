/*
 * Wraps an Android GATT service whose 16-bit code is one of the listed Types, together with
 * wrappers for the characteristics it supports. create reads the code from characters 4 to 8 of
 * the service UUID and looks it up. It returns null when the code is unknown or the UUID cannot be
 * parsed. The constructor wraps each raw characteristic once through BTLECharacteristic.create,
 * logging and skipping those that come back null, and makes the resulting collection read-only.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class BTLEService {

    public enum Type {

        GENERAL (0x1800),

        GENERIC (0x1801),

        DEVICE (0x180A),

        BATTERY (0x180F),

        HEARTRATE (0x180D),

        LINK_LOSS (0x1803),

        TX_POWER (0x1804),

        THERMOMETER (0x1809),

        BLOOD_PRESSURE (0x1810),

        BLOOD_GLUCOSE (0x1808),

        CYC_SPEED_CADENCE (0x1816),

        CYC_POWER_METER (0x1818),

        RUN_SPEED_CADENCE (0x1814),

        FIRMWARE (0xEE01),

        DISPLAY (0xEE02),

        DATA_TRANSFER (0xEE03),

        ADV_FITNESS_MACHINE (0xEE0B),

        SCALE (0x1901),

        IMMEDIATE_ALERT(0x1802),

        NORDIC_DFU(0x1530),

        WAHOO_DFU (0xEE0A),

        BOLT (0xEE06),

        GYMCONNECT (0xEE07),

        ;

        private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<Type>();

        static {
            for (Type s : values()) {
                // A code of 0 is left out so that fromCode(0) returns null. Every listed Type has
                // a nonzero code, so all of them are registered.
                if (s.getCode() != 0) {
                    CODE_LOOKUP.put(s.getCode(), s);
                }
            }
        }

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static Type fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        public UUID getWahooUuid() {
            // Places the four upper-case hex digits of the code into a fixed vendor base: DISPLAY,
            // 0xEE02, gives A026EE02-0A7D-4AB3-97FA-F1500F9FEB8B.
            String fmt = String.format("%04x", code).toUpperCase(Locale.US);
            return UUID.fromString("A026" + fmt + "-0A7D-4AB3-97FA-F1500F9FEB8B");
        }
    }

    @Nullable
    public static BTLEService create(BluetoothGattService rawService) {
        try {
            // Only these four digits are compared. 0000180d-0000-1000-8000-00805f9b34fb gives
            // 180d, hex 0x180D, which is HEARTRATE. A vendor-based UUID A026EE01-… gives EE01,
            // which is FIRMWARE. The rest of the UUID is not checked.
            final int code = Integer.parseInt(rawService.getUuid().toString().substring(4,8), 16);
            Type serviceType = Type.fromCode(code);
            if (serviceType != null) {
                return new BTLEService(rawService, serviceType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private final Logger logger;

    private final BluetoothGattService mService;

    private final Type mType;

    private final Collection<BTLECharacteristic> mBTLECharacteristics;

    private BTLEService(BluetoothGattService service, Type type) {
        mService = service;
        mType = type;

        logger = new Logger("BTLEService " + mType);

        logger.d("alloc-construct");

        Collection<BTLECharacteristic> btleCharacteristics = new ArrayList<BTLECharacteristic>();

        // Characteristics are read only once, here, so any added to the raw service later do not
        // appear in getCharacteristics.
        Collection<BluetoothGattCharacteristic> rawChars = service.getCharacteristics();
        for (BluetoothGattCharacteristic rawChar : rawChars) {
            BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(rawChar);
            if (btleCharacteristic != null) {
                btleCharacteristics.add(btleCharacteristic);
            } else {
                logger.w("Unsupported characteristic " + rawChar.getUuid());
            }
        }

        // Made read-only so callers of getCharacteristics cannot change the collection this
        // service holds.
        mBTLECharacteristics = Collections.unmodifiableCollection(btleCharacteristics);
    }

    public Collection<BTLECharacteristic> getCharacteristics() {
        return mBTLECharacteristics;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        return mService.getUuid();
    }

    public BluetoothGattService getService() {
        return mService;
    }

    @Override
    public String toString() {
        return mType.toString();
    }

}
