/*
 * Handles get wheel base. encode returns the GET_WHEEL_BASE op code byte as the request, and the
 * response constructor reads one unsigned 16-bit value that getWheelBase returns unscaled.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetWheelBasePacket extends ATCPR_Packet {

    private final int mWheelBase;

    protected ATCPR_GetWheelBasePacket(@ATCP_RspCode.ATCP_RspCodeEnum int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_GetWheelBasePacket, responseCode);
        mWheelBase = decoder.uint16();
    }

    public int getWheelBase() {
        return mWheelBase;
    }

    @Override
    public String toString() {
        return "ATCPR_GetWheelBasePacket [" + mWheelBase + "]";
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_WHEEL_BASE.getCode();
    }
}
