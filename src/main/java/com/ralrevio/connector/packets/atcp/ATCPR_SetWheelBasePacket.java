/*
 * Holds the wheel base in millimetres read from a set-wheel-base response and builds the matching
 * request. The request is one opcode byte followed by the value as a 16-bit field. Decoding and
 * encoding use the same uint16 layout, so a value that is sent can be read back unchanged.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class ATCPR_SetWheelBasePacket extends ATCPR_Packet {

    private final int mWheelBaseMm;

    protected ATCPR_SetWheelBasePacket(int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_SetWheelBasePacket, responseCode);
        // The response body is read as a single uint16, with no scaling, so the stored number is
        // the millimetre value itself.
        mWheelBaseMm = decoder.uint16();
    }

    public int getWheelBaseMm() {
        return mWheelBaseMm;
    }

    @Override
    public String toString() {
        return "ATCPR_SetWheelBasePacket [" + mWheelBaseMm + "]";
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Static
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static byte[] encode(int wheelBaseMm) {
        final Encoder encoder = new Encoder();
        // The opcode byte comes first so the peripheral can identify the request before reading
        // the 16-bit value.
        encoder.uint8(ATCP_OpCode.SET_WHEEL_BASE.getCode());
        encoder.uint16(wheelBaseMm);
        return encoder.toByteArray();
    }
}
