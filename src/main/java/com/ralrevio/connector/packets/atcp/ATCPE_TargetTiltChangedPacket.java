/*
 * Event packet for a target tilt change. The constructor reads a signed 16-bit count of hundredths
 * and divides it by 100.0, so a raw -250 becomes -2.5, which getTargetTilt returns.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * The target tilt of the KICKR Advanced has changed
 */
public class ATCPE_TargetTiltChangedPacket extends ATCPE_Packet {

    private final double mTargetTilt;

    protected ATCPE_TargetTiltChangedPacket(@NonNull Decoder decoder, @NonNull ATCP_EventCode eventCode) {
        super(Type.ATCPE_TargetTiltChangedPacket, eventCode);

        final int tilt100ths = decoder.sint16();

        mTargetTilt = tilt100ths / 100.0;
    }

    public double getTargetTilt() {
        return mTargetTilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TargetTiltChangedPacket [" + mTargetTilt + "]";
    }
}
