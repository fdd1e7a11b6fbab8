package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * Handles get tilt limits. encode returns the GET_TILT_LIMITS op code byte as the request, and the
 * response constructor reads two signed 16-bit values, minimum first and then maximum.
 */
public class ATCPR_GetTiltLimitsPacket extends ATCPR_Packet {

    private final double mMinimumTilt;
    private final double mMaximumTilt;

    protected ATCPR_GetTiltLimitsPacket(@ATCP_RspCode.ATCP_RspCodeEnum int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_GetTiltLimitsPacket, responseCode);
        // Both limits are stored as read, with no division by 100, unlike the tilt responses.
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
        return "ATCPR_GetTiltLimitsPacket [" + mMinimumTilt + "," + mMaximumTilt + "]";
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TILT_LIMITS.getCode();
    }
}
