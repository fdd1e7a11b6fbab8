/*
 * Represents an incoming ping and supplies the fixed three-byte success reply: RESPONSE, PING,
 * then the SUCCESS code.
 */
package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to WCCP_CONNECTION_PING
 */
public class WCCP_PingPacket extends WCCP_Packet {
    
    public WCCP_PingPacket() {
        super(Packet.Type.WCCP_PingPacket);
    }

    @Override
    public String toString() {
        return "WCCP_PingPacket []";
    }
    
    // Response ---------------------------------------------------------------------------
    
    @NonNull
    private static final byte[] PING_RSP = new byte[] { 
            WCCP_OpCode.RESPONSE, 
            WCCP_OpCode.PING,
            WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode() };
    
    /**
     * Encode the PING RSP.
     */
    public static byte[] encodePingRsp() {
        // Returns the same shared array on every call, so callers must not modify it.
        return PING_RSP;
    }
}
