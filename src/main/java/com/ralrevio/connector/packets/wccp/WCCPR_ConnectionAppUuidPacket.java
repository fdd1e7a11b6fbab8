package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.connector.packets.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Wahoo Connection Control Protocol Response (WCCPR) - ConnectionAppUuid Packet
 * 
 * Sent in response to sending a {@link WCCPR_ConnectionAppUuidPacket#encodeRequest}
 */
public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {
    
    // Packet Creation ---------------------------------------------------------------------------
    
    public WCCPR_ConnectionAppUuidPacket(@NonNull WCCPR_RspCode rspCode, int conId) {
        // conId is -1 unless the response code was SUCCESS (see WCCPR_Packet.create).
        super(Packet.Type.WCCPR_ConnectionAppUuidPacket, rspCode, conId);
    }

    // Object Methods ---------------------------------------------------------------------------

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppUuidPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    // Encoding ---------------------------------------------------------------------------
    
    /**
     * Encode the ConnectionAppUuid Request to be sent to the remote device.
     */
    public static @Nullable byte[] encodeRequest(int conId, @NonNull UUID uuid) {
        // Layout: opcode, connection id, then the bytes produced by Encode.uuid.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        
        // Write Byte 0
        {
            buff.write(WCCP_OpCode.CONNECTION_APP_UUID);
        }
        
        // Write Byte 1
        {
            // The cast keeps only the low 8 bits of conId.
            buff.write((byte) conId);
        }
        
        // Write Remaining UUID buff
        try {
            buff.write(Encode.uuid(uuid));
        } catch (IOException e) {
            e.printStackTrace();
            // The catch exists only because write(byte[]) declares IOException; the in-memory
            // stream does not raise it.
            throw new AssertionError(e.getMessage());
        }
        
        return buff.toByteArray();
    }
}
