/*
 * Classifies a raw gear byte. Only the exact values 0x00 and 0xFF are special, so any other int,
 * even one outside 0 to 255 such as -1, reads as VALID.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

/**
 * Whether a Shimano gear byte (a 1-based gear code or a number of speeds) holds a value: 0 means
 * the derailleur is not there, 0xFF that its value is invalid.
 */
public enum ShiftingFeatureStatus {

    VALID, NOT_AVAILABLE, INVALID;

    @NonNull
    public static ShiftingFeatureStatus fromRawValue(int rawValue) {
        if (rawValue == 0x00) return NOT_AVAILABLE;
        if (rawValue == 0xFF) return INVALID;
        return VALID;
    }
}
