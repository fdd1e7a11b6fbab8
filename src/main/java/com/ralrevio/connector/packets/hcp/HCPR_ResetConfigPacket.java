/*
 * Decodes the reset-config response, which has no fields after the response code, and supplies the
 * one-byte request that triggers the reset.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP ResetConfig response.
 */
public class HCPR_ResetConfigPacket extends HCPR_Packet {

    /**
     * Nothing is read from the decoder; any trailing bytes are left for the caller.
     */
    protected HCPR_ResetConfigPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPR_ResetConfigPacket, rspCode);
    }

    public static byte encode() {
        // The cast is needed because 0xF0 is 240, beyond byte range, so the stored byte is -16
        // while matching HCP_OpCode.RESET_CONFIG on the wire.
        return (byte)0xF0;
    }

    @Override
    public String toString() {
        return "HCPR_ResetConfigPacket []";
    }
}
