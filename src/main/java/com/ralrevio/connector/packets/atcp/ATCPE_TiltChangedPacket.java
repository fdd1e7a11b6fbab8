/*
 * Event packet for a current tilt change. The constructor reads one signed 16-bit count of
 * hundredths and divides it by 100.0, so a raw 125 gives getTilt a value of 1.25.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * The tilt of the KICKR Advanced has changed
 */
public class ATCPE_TiltChangedPacket extends ATCPE_Packet {

    private final double mTilt;

    protected ATCPE_TiltChangedPacket(@NonNull Decoder decoder, @NonNull ATCP_EventCode eventCode) {
        super(Type.ATCPE_TiltChangedPacket, eventCode);

        final int tilt100ths = decoder.sint16();

        mTilt = tilt100ths / 100.0;
    }

    public double getTilt() {
        return mTilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltChangedPacket [" + mTilt + "]";
    }
}
