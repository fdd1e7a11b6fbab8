/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ battery status, by its 3-bit value in the common battery page. */
public enum BatteryStatus {
    NEW(1), GOOD(2), OK(3), LOW(4), CRITICAL(5), INVALID(7), UNRECOGNIZED(-1);

    private final int mIntValue;

    BatteryStatus(int intValue) {
        mIntValue = intValue;
    }

    public static BatteryStatus getValueFromInt(int intValue) {
        for (BatteryStatus status : values()) {
            if (status.mIntValue == intValue) return status;
        }
        return UNRECOGNIZED;
    }
}
