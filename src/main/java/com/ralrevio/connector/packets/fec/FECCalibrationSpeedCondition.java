/*
 * Speed-condition codes taken from the two-bit field of the calibration status. fromCode scans
 * VALUES and returns null for any code without a constant, such as 3.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum FECCalibrationSpeedCondition {
    NOT_APPLICABLE(0x0),
    TOO_LOW(0x1),
    OK(0x2);

    /**
     * Cached once because values() builds a new array on each call.
     */
    @NonNull
    public static final FECCalibrationSpeedCondition[] VALUES = FECCalibrationSpeedCondition
            .values();

    private final int code;

    FECCalibrationSpeedCondition(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Converts a code to a FECCalibrationSpeedCondition
     */
    @Nullable
    public static FECCalibrationSpeedCondition fromCode(int code) {
        for (FECCalibrationSpeedCondition c : VALUES) {
            if (c.code == code) {
                return c;
            }
        }

        return null;
    }
}
