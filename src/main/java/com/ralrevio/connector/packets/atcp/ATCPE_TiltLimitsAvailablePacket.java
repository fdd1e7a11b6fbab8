/*
 * Event packet that reports tilt limits. The constructor reads two signed 16-bit values in order,
 * minimum first and then maximum, and stores both as doubles.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * The tilt limits of the KICKR Advanced are available
 */
public class ATCPE_TiltLimitsAvailablePacket extends ATCPE_Packet {

    private final double mMinimumTilt;
    private final double mMaximumTilt;

    protected ATCPE_TiltLimitsAvailablePacket(@NonNull Decoder decoder, @NonNull ATCP_EventCode eventCode) {
        super(Type.ATCPE_TiltLimitsAvailablePacket, eventCode);

        // These values are not divided by 100, unlike the tilt packets, so a raw 1000 is kept as
        // 1000.0.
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
        return "ATCPE_TiltLimitsAvailablePacket [" + mMinimumTilt + "," + mMaximumTilt + "]";
    }

}
