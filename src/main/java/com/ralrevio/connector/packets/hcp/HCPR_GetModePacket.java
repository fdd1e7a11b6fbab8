/*
 * Decodes the mode response, which is one unsigned byte, and supplies the one-byte request for it.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP Mode response.
 */
public class HCPR_GetModePacket extends HCPR_Packet {

    private final int mMode;

    public HCPR_GetModePacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPR_GetModePacket, rspCode);
        mMode = decoder.uint8();
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "HCPR_GetModePacket [" + mMode + "]";
    }

    /**
     * Same value as HCP_OpCode.GET_MODE.
     */
    public static byte encode() {
        return 0x03;
    }
}
