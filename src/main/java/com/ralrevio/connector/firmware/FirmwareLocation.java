/*
 * Names a device's firmware slot, and opposite maps one slot to the other.
 */
package com.ralrevio.connector.firmware;

import android.support.annotation.NonNull;

/**
 * Which of a device's two firmware slots runs (or is to be written).
 */
public enum FirmwareLocation {

    UNKNOWN, A_SIDE, B_SIDE;

    /**
     * The other slot. UNKNOWN stays UNKNOWN.
     */
    @NonNull
    public FirmwareLocation opposite() {
        switch (this) {
            case A_SIDE:
                return B_SIDE;
            case B_SIDE:
                return A_SIDE;
            // UNKNOWN, and any constant added later, maps to UNKNOWN.
            default:
                return UNKNOWN;
        }
    }
}
