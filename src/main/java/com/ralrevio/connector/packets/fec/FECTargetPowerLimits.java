/*
 * Maps target-power status codes 0 to 3 to at-target, too-low, too-high and undetermined
 * constants, with lookups over a cached values array.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum FECTargetPowerLimits {

    AT_TARGET_POWER(0x00),
    TOO_LOW(0x01),
    TOO_HIGH(0x02),
    UNDETERMINED(0x03);

    @NonNull
    public static final FECTargetPowerLimits[] VALUES = values();

    private final int code;

    private FECTargetPowerLimits(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static FECTargetPowerLimits fromCode(int code, @NonNull FECTargetPowerLimits defVal) {
        FECTargetPowerLimits value = FECTargetPowerLimits.fromCode(code);
        return ((value == null) ? defVal : value);
    }
    
    /**
     * Scans all constants and returns null for any code above 3; the two-argument overload swaps
     * that null for defVal.
     */
    @Nullable
    public static FECTargetPowerLimits fromCode(int code) {
        for (FECTargetPowerLimits value : VALUES) {
            if (value.code == code) return value;
        }
        return null;
    }
}
