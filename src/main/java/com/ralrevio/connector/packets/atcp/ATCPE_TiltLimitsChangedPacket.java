/*
 * Event packet for changed tilt limits. The constructor reads two signed 16-bit values in order,
 * minimum first and then maximum, and stores both as doubles.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * The tilt limits of the KICKR Advanced have changed
 */
public class ATCPE_TiltLimitsChangedPacket extends ATCPE_Packet {

    private final double mMinimumTilt;
    private final double mMaximumTilt;

    protected ATCPE_TiltLimitsChangedPacket(@NonNull Decoder decoder, @NonNull ATCP_EventCode eventCode) {
        super(Type.ATCPE_TiltLimitsChangedPacket, eventCode);

        // No division by 100 is applied here, unlike the tilt packets, so a raw -500 stays -500.0.
        mMinimumTilt = decoder.sint16();
        mMaximumTilt = decoder.sint16();
    }

    public double getMinimumTilt() {
        return mMinimumTilt;
    }

    public double getMaximumTilt() {
        return mMaximumTilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltLimitsChangedPacket [" + mMinimumTilt + "," + mMaximumTilt + "]";
    }

}
