/*
 * Maps the equipment-type byte of an FEC general data page to one of eight constants, each holding
 * its raw code. Lookups scan VALUES, a single cached values() array, so no new array is built per
 * call.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum FECEquipmentType {

    GENERAL(0x10), TREADMILL(0x13), ELLIPTICAL(0x14), STATIONARY_BIKE(0x15), ROWER(0x16), CLIMBER(0x17), NORDIC_SKIER(0x18), TRAINER(0x19);

    @NonNull
    public static final FECEquipmentType[] VALUES = values();

    private final int code;

    private FECEquipmentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isTrainer() {
        return this == FECEquipmentType.TRAINER;
    }

    @NonNull
    public static FECEquipmentType fromCode(int code, @NonNull FECEquipmentType defVal) {
        FECEquipmentType value = fromCode(code);
        return (value == null) ? defVal : value;
    }

    @Nullable
    public static FECEquipmentType fromCode(int code) {
        for (FECEquipmentType value : VALUES) {
            if (value.code == code)
                return value;
        }
        return null;
    }
}
