/*
 * Decodes the reply to a crank-length request. On a success response code it reads one unsigned
 * 16-bit value and halves it into millimetres; otherwise it stores -1. encodeRequest builds the
 * one-byte request whose reply CPMCPSR_Packet.create routes to this constructor.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {

    private final double crankLengthMm;

    @SuppressWarnings("unused")
    public CPMCPSR_GetCrankLengthPacket(int rspCode, @NonNull Decoder decoder) {
        super(Type.CPMCPSR_GetCrankLengthPacket, rspCode);

        // Crank length is sent in half millimetres
        if (success()) {
            // For example, a raw value of 345 gives 172.5 mm.
            crankLengthMm = decoder.uint16() / 2.0;
        } else {
            // -1 marks that there is no value, and no payload bytes are read, so the decoder is
            // left as it was.
            crankLengthMm = -1;
        }
    }

    public double getCrankLengthMm() {
        return crankLengthMm;
    }

    @Override
    public String toString() {
        return "CPMCPSR_RequestCrankLengthPacket [crankLengthMm=" + crankLengthMm + " rspCode=" + getRspCode() + "]";
    }

    //
    // Encodes
    //

    public static byte[] encodeRequest() {
        return new byte[]{CPMCPS_OpCode.REQUEST_CRANK_LENGTH.getCode()};
    }
}
