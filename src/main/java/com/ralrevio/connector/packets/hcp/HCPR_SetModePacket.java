/*
 * Builds the set-mode request and decodes its response, which reports the mode as one unsigned
 * byte.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP SetMode response.
 */
public class HCPR_SetModePacket extends HCPR_Packet {

    private final int mMode;

    public HCPR_SetModePacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPR_SetModePacket, rspCode);
        mMode = decoder.uint8();
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "HCPR_SetModePacket [" + mMode + "]";
    }

    @NonNull
    public static byte[] encode(int mode) {
        final Encoder encoder = new Encoder();
        encoder.uint8(HCP_OpCode.SET_MODE);
        encoder.sint16_latch(mode);
        return encoder.toByteArray();
    }
}
