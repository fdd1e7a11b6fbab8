/*
 * Temperature-condition codes whose four constants cover every value of a two-bit field. fromCode
 * therefore never returns null for an input masked with 0x03, but it returns null for other ints.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum FECCalibrationTemperatureCondition {
    NOT_APPLICABLE(0x0),
    TOO_LOW(0x1),
    OK(0x2),
    TOO_HIGH(0x3);

    /**
     * Cached once because values() builds a new array on each call.
     */
    @NonNull
    public static final FECCalibrationTemperatureCondition[] VALUES = FECCalibrationTemperatureCondition
            .values();

    private final int code;

    FECCalibrationTemperatureCondition(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Converts a code to a FECCalibrationTemperatureCondition
     */
    @Nullable
    public static FECCalibrationTemperatureCondition fromCode(int code) {
        for (FECCalibrationTemperatureCondition c : VALUES) {
            if (c.code == code) {
                return c;
            }
        }

        return null;
    }
}
