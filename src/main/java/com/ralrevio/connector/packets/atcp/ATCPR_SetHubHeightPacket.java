/*
 * Handles set hub height. encode builds the request bytes. The response constructor reads back an
 * unsigned 16-bit hub height after ATCPR_Packet.create has consumed the op code and response code.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class ATCPR_SetHubHeightPacket extends ATCPR_Packet {

    private final int mHubHeight;

    protected ATCPR_SetHubHeightPacket(@ATCP_RspCode.ATCP_RspCodeEnum int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_SetHubHeightPacket, responseCode);
        mHubHeight = decoder.uint16();
    }

    public int getHubHeight() {
        return mHubHeight;
    }

    @Override
    public String toString() {
        return "ATCPR_SetHubHeightPacket [" + mHubHeight + "]";
    }

    /**
     * Set Hub Height - op code followed by a Uint16 with the desired hub height
     */
    public static byte[] encode(int hubHeight) {
        Encoder encoder = new Encoder();
        encoder.uint8(ATCP_OpCode.SET_HUB_HEIGHT.getCode());
        // The op code byte goes first and the height second as an unsigned 16-bit value, mirroring
        // the response layout that the constructor reads after the response code.
        encoder.uint16(hubHeight);
        return encoder.toByteArray();
    }
}
