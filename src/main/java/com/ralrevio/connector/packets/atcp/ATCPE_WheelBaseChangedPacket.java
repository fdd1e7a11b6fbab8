/*
 * Event packet for a wheel base change. The constructor reads one unsigned 16-bit value after the
 * event code byte, and getWheelBase returns it as read, with no scaling.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_WheelBaseChangedPacket extends ATCPE_Packet {

    private final int mWheelBaseMm;

    protected ATCPE_WheelBaseChangedPacket(@NonNull Decoder decoder, @NonNull ATCP_EventCode eventCode) {
        super(Type.ATCPE_WheelBaseChangedPacket, eventCode);
        mWheelBaseMm = decoder.uint16();
    }

    public int getWheelBase() {
        return mWheelBaseMm;
    }

    @Override
    public String toString() {
        return "ATCPE_WheelBaseChangedPacket [" + mWheelBaseMm + "]";
    }
}
