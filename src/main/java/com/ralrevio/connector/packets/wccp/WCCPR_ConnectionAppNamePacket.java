package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.packets.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Wahoo Connection Control Protocol Response (WCCPR) - ConnectionAppName Packet
 * 
 * Sent in response to sending a {@link WCCPR_ConnectionAppNamePacket#encodeRequest}
 */
public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {
    
    // Packet Creation ---------------------------------------------------------------------------
    
    public WCCPR_ConnectionAppNamePacket(@NonNull WCCPR_RspCode rspCode, int conId) {
        super(Packet.Type.WCCPR_ConnectionAppNamePacket, rspCode, conId);
    }

    // Object Methods ---------------------------------------------------------------------------

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    // Encoding ---------------------------------------------------------------------------
    
    /**
     * Encode the ConnectionAppName Request to be sent to the remote device.
     */
    public static @Nullable byte[] encodeRequest(int conId, @NonNull String appName) {
        // Layout: opcode, connection id, then the name bytes with no length prefix or terminator.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        
        // Write Byte 0
        {
            buff.write(WCCP_OpCode.CONNECTION_APP_NAME);
        }
        
        // Write Byte 1
        {
            // The cast keeps only the low 8 bits, so conId 256 is sent as 0.
            buff.write((byte) conId);
        }
        
        // The limit counts chars, not bytes. getBytes uses the default charset, so non-ASCII names
        // can encode to more than 18 bytes.
        if (appName.length() > 18) {
            // Truncate app name to max of 18 characters
            appName = appName.substring(0, 18);
        }
        
        // Write Remaining name buff
        try {
            buff.write(appName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            // OutputStream.write(byte[]) declares IOException, but a ByteArrayOutputStream writes
            // to memory and does not throw it.
            throw new AssertionError(e.getMessage());
        }
        
        return buff.toByteArray();
    }
}
