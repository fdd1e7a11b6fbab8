/*
 * Holds the reply to a set-crank-length command, which carries only the response code.
 * encodeRequest builds that command: the opcode byte, then the length in half millimetres as an
 * unsigned 16-bit little-endian value.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.NonNull;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {

    public CPMCPSR_SetCrankLengthPacket(int rspCode) {
        super(Type.CPMCPSR_SetCrankLengthPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPSR_SetCrankLengthPacket [getRspCode()=" + getRspCode() + "]";
    }

    //
    // Encodes
    //

    @NonNull
    public static byte[] encodeRequest(double crankLengthMm) {
        // Half millimetres, truncated toward zero: 172.5 becomes 345 (0x0159) and is sent
        // low byte first, as 59 01.
        final int crankLengthDecimaleMM = (int) (crankLengthMm * 2);
        final int crankLengthDecimaleMMLSB = WFUtility.USHORT(crankLengthDecimaleMM);
        // Shifting right by 8 gives the high byte, and the (byte) casts below keep only the low 8
        // bits of each value.
        final int crankLengthDecimaleMMMSB = crankLengthDecimaleMMLSB >> 8;
        return new byte[]{CPMCPS_OpCode.SET_CRANK_LENGTH.getCode(), (byte) crankLengthDecimaleMMLSB, (byte) crankLengthDecimaleMMMSB};
    }
}
