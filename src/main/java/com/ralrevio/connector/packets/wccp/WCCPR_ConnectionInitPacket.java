package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.packets.Packet;

/**
 * Wahoo Connection Control Protocol Response (WCCPR) - ConnectionInit Packet
 * 
 * Sent in response to sending a {@link WCCPR_ConnectionInitPacket#encodeRequest}
 */
public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {
    
    // Packet Creation ---------------------------------------------------------------------------
    
    public WCCPR_ConnectionInitPacket(@NonNull WCCPR_RspCode rspCode, int conId) {
        // conId is -1 unless the response code was SUCCESS.
        super(Packet.Type.WCCPR_ConnectionInitPacket, rspCode, conId);
    }

    // Object Methods ---------------------------------------------------------------------------

    @Override
    public String toString() {
        return "WCCPR_ConnectionInitPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    // Encoding ---------------------------------------------------------------------------

    /**
     * Encode the ConnectionInit Request to be sent to the remote device.
     */
    public static byte[] encodeRequest(@NonNull ConfirmConnection.Role role) {
        // Unlike the other requests this one carries no connection id; an id only comes back in a
        // SUCCESS response.
        return new byte[] { WCCP_OpCode.CONNECTION_INIT, role.getCode() };
    }

}
