/*
 * Sensor protocols, each with a stable integer code and the drawable used as its icon.
 */
package com.ralrevio.support.view;

import com.ralrevio.support.R;

/** Currently supported sensor protocols */
public enum Protocol {
    ANT_PLUS(0, R.drawable.ic_protocol_ant),
    BLE(1, R.drawable.ic_protocol_btle_blue);

    /** Integer value */
    private int mValue;

    /** Resource for icon */
    private int mIconResource;

    private Protocol(int value, int iconResource) {
        mValue = value;
        mIconResource = iconResource;
    }

    int getIconResource() {
        return mIconResource;
    }

    /**
     * Linear search by code; any code without a match falls back to BLE, so fromInt(7) returns
     * BLE.
     */
    static Protocol fromInt(int value) {
        for (Protocol p : Protocol.values()) {
            if (p.mValue == value) {
                return p;
            }
        }
        return BLE;
    }
}
