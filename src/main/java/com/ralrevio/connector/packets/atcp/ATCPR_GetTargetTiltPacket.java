/*
 * Handles get target tilt. encode returns the GET_TARGET_TILT op code byte as the whole request,
 * and the response constructor reads a signed 16-bit count of hundredths.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * The target tilt of the KICKR Advanced.
 */
public class ATCPR_GetTargetTiltPacket extends ATCPR_Packet {

    private final double mTargetTilt;

    protected ATCPR_GetTargetTiltPacket(@ATCP_RspCode.ATCP_RspCodeEnum int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_GetTargetTiltPacket, responseCode);

        final int tilt100ths = decoder.sint16();

        // Dividing by 100.0 rather than 100 keeps the fraction; for example, a raw 37 gives 0.37
        // instead of 0.
        mTargetTilt = tilt100ths / 100.0;
    }

    public double getTargetTilt() {
        return mTargetTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTargetTiltPacket [" + mTargetTilt + "]";
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TARGET_TILT.getCode();
    }
}
