package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Wahoo Connection Control Protocol Response (WCCPR) - ConnectionConfirm Packet
 * 
 * Sent in response to sending a {@link WCCPR_ConnectionConfirmPacket#encodeRequest}
 */
public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {
    
    // Packet Creation ---------------------------------------------------------------------------
    
    public WCCPR_ConnectionConfirmPacket(@NonNull WCCPR_RspCode rspCode, int conId) {
        // conId is -1 unless the response code was SUCCESS (see WCCPR_Packet.create).
        super(Packet.Type.WCCPR_ConnectionConfirmPacket, rspCode, conId);
    }

    // Object Methods ---------------------------------------------------------------------------

    @Override
    public String toString() {
        return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    // Encoding ---------------------------------------------------------------------------
    
    /**
     * Encode the ConnectionConfirm Request to be sent to the remote device.
     */
    public static byte[] encodeRequest(int conId) {
        // Two bytes: opcode, then conId truncated to its low 8 bits (256 becomes 0).
        return new byte[] { WCCP_OpCode.CONNECTION_CONFIRM, (byte) conId };
    }
}
