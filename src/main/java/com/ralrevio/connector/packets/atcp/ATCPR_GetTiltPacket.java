/*
 * Handles get tilt. encode returns the GET_TILT op code byte as the request, and the response
 * constructor reads a signed 16-bit count of hundredths, so a raw -75 becomes -0.75.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetTiltPacket extends ATCPR_Packet {

    private final double mTilt;

    protected ATCPR_GetTiltPacket(@ATCP_RspCode.ATCP_RspCodeEnum int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_GetTiltPacket, responseCode);
        final int tilt100ths = decoder.sint16();
        mTilt = tilt100ths / 100.0;
    }

    public double getTilt() {
        return mTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltPacket [" + mTilt + "]";
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TILT.getCode();
    }
}
