package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.packets.Packet;

/**
 * Shutdown command
 */
public class WCCP_ShutdownPacket extends WCCP_Packet {
    
    /**
     * Package-private, so instances come from code in this package such as WCCP_Packet.create.
     */
    WCCP_ShutdownPacket() {
        super(Packet.Type.WCCP_ShutdownPacket);
    }

    @Override
    public String toString() {
        return "WCCPR_ShutdownPacket []";
    }
    
    // Encoding ---------------------------------------------------------------------------

    /**
     * Encode the Shutdown Request to be sent to the remote device.
     */
    public static byte encodeRequest() {
        // The request is the single opcode byte; 0x07 fits in a byte without loss.
        return WCCP_OpCode.SHUTDOWN;
    }
}
