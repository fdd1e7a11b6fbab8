/*
 * Response to the reset request: it holds only the response code and reads no payload, and
 * GCCCPR_Packet.create builds it for op code 0x0a.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import com.ralrevio.connector.packets.Packet;

public class GCCCPR_ResetPacket extends GCCCPR_Packet {

    public GCCCPR_ResetPacket(int rspCode) {
        super(Packet.Type.GCCCPR_ResetPacket, rspCode);
    }

    /**
     * Returns the request op code; it matches the 0x0a case in GCCCPR_Packet.create.
     */
    public static byte encode() {
        return 0x0a;
    }

    @Override
    public String toString() {
        return "GCCCPR_ResetPacket []";
    }
}
