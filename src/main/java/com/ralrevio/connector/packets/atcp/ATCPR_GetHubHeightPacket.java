/*
 * Handles get hub height. encode returns the GET_HUB_HEIGHT op code as the whole request. The
 * response constructor runs after ATCPR_Packet.create has read the op code and response code
 * bytes, and reads an unsigned 16-bit hub height.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetHubHeightPacket extends ATCPR_Packet {

    private final int mHubHeightMm;

    protected ATCPR_GetHubHeightPacket(@ATCP_RspCode.ATCP_RspCodeEnum int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_GetHubHeightPacket, responseCode);
        mHubHeightMm = decoder.uint16();
    }

    public int getHubHeight() {
        return mHubHeightMm;
    }

    @Override
    public String toString() {
        return "ATCPR_GetHubHeightPacket [" + mHubHeightMm + "]";
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_HUB_HEIGHT.getCode();
    }
}
