/*
 * Wraps the switch input byte and tests one switch's bit, the bit being chosen by that switch's
 * ordinal in ShimanoRemoteSwitch.
 */
package com.ralrevio.connector.pages.shimano;

/**
 * The raw switch input byte of a Shimano page: one bit per switch that is held down, bit 0 for
 * the left switch and bit 1 for the right.
 */
public class RemoteSwitchInput {

    private final int mRawValue;

    public RemoteSwitchInput(int rawValue) {
        mRawValue = rawValue;
    }

    public boolean isPressed(ShimanoRemoteSwitch remoteSwitch) {
        // Example: raw 0x02 gives LEFT not pressed and RIGHT pressed; bits above bit 1 are never
        // looked at.
        return (mRawValue & (1 << remoteSwitch.ordinal())) != 0;
    }

    @Override
    public String toString() {
        return "0x" + Integer.toHexString(mRawValue);
    }
}
