/*
 * Decodes the manufacturer-specific part of a BTLE advertisement into a manufacturer id plus a map
 * of typed values, and holds them as an immutable snapshot. Values are decoded only for fitness
 * equipment, so other sensor types yield just the id. Callers look values up by
 * BTLEAdvDataValue.Type, and a key that is present may still carry a null value.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class BTLEAdvData {

    @NonNull
    private static final Logger L = new Logger("BTLEAdvData");

    /**
     * Capability bits of the fitness equipment flags byte: bit 0 marks QR code support, bit 1 says
     * whether bit 2 is reported at all, and bit 2 gives the solicited advertising state.
     */
    private final static int FE_CAP_FLAG_QR = 1 << 0;

    private final static int FE_CAP_FLAG_REPORTS_SOLICITED_STATUS = 1 << 1;

    private final static int FE_CAP_FLAG_SOLICITED_STATUS = 1 << 2;

    /**
     * The Decoder reads fields in order: a 16-bit manufacturer id, then for fitness equipment a
     * type byte and a flags byte. Null input gives id 0 and no values, and any exception during
     * decoding is logged and null is returned.
     */
    @Nullable
    public static BTLEAdvData create(@NonNull SensorType sensorType, @Nullable byte[] rawAdvData) {
        try {
            Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> advDataValues = new EnumMap<>(
                    BTLEAdvDataValue.Type.class);

            int manufacturerId = 0;

            if (rawAdvData != null) {
                Decoder decoder = new Decoder(rawAdvData);

                manufacturerId = decoder.uint16();

                if (sensorType == SensorType.FITNESS_EQUIP) {
                    {
                        // The uint8 is narrowed to a signed byte, so type codes above 127 are
                        // stored as negatives; for example 0xC8 becomes -56.
                        Byte fitnessEquipType = (byte) decoder.uint8();
                        byte fitnessEquipCapsFlags = (byte) decoder.uint8();

                        {
                            BTLEAdvDataValue advDataValue = new BTLEAdvDataValue(BTLEAdvDataValue.Type.FITNESS_EQUIP_TYPE, fitnessEquipType);
                            L.v("create", advDataValue);
                            advDataValues.put(BTLEAdvDataValue.Type.FITNESS_EQUIP_TYPE, advDataValue);
                        }
                        {
                            Boolean qrCodeCompatible = (fitnessEquipCapsFlags & FE_CAP_FLAG_QR) > 0;
                            BTLEAdvDataValue advDataValue = new BTLEAdvDataValue(BTLEAdvDataValue.Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCodeCompatible);
                            L.v("create", advDataValue);
                            advDataValues.put(BTLEAdvDataValue.Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, advDataValue);
                        }
                        {
                            // Stays null unless bit 1 is set: flags 0x06 give true, 0x02 give
                            // false, and 0x04 give null because bit 2 alone is ignored.
                            Boolean solicitedAdvertise = null;

                            if ((fitnessEquipCapsFlags & FE_CAP_FLAG_REPORTS_SOLICITED_STATUS) > 0) {
                                solicitedAdvertise = (fitnessEquipCapsFlags & FE_CAP_FLAG_SOLICITED_STATUS) > 0;
                            }

                            // The entry is stored even when its value is null, so hasAdvDataType
                            // still reports it as present.
                            BTLEAdvDataValue advDataValue = new BTLEAdvDataValue(BTLEAdvDataValue.Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, solicitedAdvertise);
                            L.v("create", advDataValue);
                            advDataValues.put(BTLEAdvDataValue.Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, advDataValue);
                        }
                    }
                }
            }

            return new BTLEAdvData(manufacturerId, advDataValues);
        } catch (Exception e) {
            L.e("create Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private final int manufacturerId;

    @NonNull
    private final Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> advDataValues;

    private BTLEAdvData(int manufacturerId,
            @NonNull Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> advDataValues) {
        this.manufacturerId = manufacturerId;
        // The unmodifiable view keeps callers from changing the values after construction.
        this.advDataValues = Collections.unmodifiableMap(advDataValues);
    }

    @Nullable
    public BTLEAdvDataValue getAdvDataValue(@NonNull BTLEAdvDataValue.Type type) {
        return advDataValues.get(type);
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public boolean hasAdvDataType(BTLEAdvDataValue.Type type) {
        return advDataValues.containsKey(type);
    }

    @Nullable
    public BTLEAdvDataValue getBTLEAdvDataValue(@NonNull BTLEAdvDataValue.Type type) {
        return advDataValues.get(type);
    }

    @Override
    public String toString() {
        return "BTLEAdvData [ "
               + "manufacturerId=" + manufacturerId
               + " advDataValues=" + advDataValues.size() + "]";
    }

}
