package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.packets.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Wahoo Connection Control Protocol Response (WCCPR) - ConnectionDeviceName Packet
 * 
 * Sent in response to sending a {@link WCCPR_ConnectionDeviceNamePacket#encodeRequest}
 */
public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {
    
    // Packet Creation ---------------------------------------------------------------------------
    
    public WCCPR_ConnectionDeviceNamePacket(@NonNull WCCPR_RspCode rspCode, int conId) {
        // conId is -1 unless the response code was SUCCESS.
        super(Packet.Type.WCCPR_ConnectionDeviceNamePacket, rspCode, conId);
    }

    // Object Methods ---------------------------------------------------------------------------

    @Override
    public String toString() {
        return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    // Encoding ---------------------------------------------------------------------------
    
    /**
     * Encode the ConnectionDeviceName Request to be sent to the remote device.
     */
    public static @Nullable byte[] encodeRequest(int conId, @NonNull String deviceName) {
        // Layout: opcode, connection id, then the name bytes with no length prefix or terminator.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        
        // Write Byte 0
        {
            buff.write(WCCP_OpCode.CONNECTION_DEVICE_NAME);
        }
        
        // Write Byte 1
        {
            // The cast keeps only the low 8 bits, so conId 256 is sent as 0.
            buff.write((byte) conId);
        }
        
        // The limit counts chars, not bytes. getBytes uses the default charset, so non-ASCII names
        // can encode to more than 18 bytes.
        if (deviceName.length() > 18) {
            // Truncate device name to max of 18 characters
            deviceName = deviceName.substring(0, 18);
        }
        
        // Write Remaining name buff
        try {
            buff.write(deviceName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            // The in-memory stream does not throw IOException; the catch only satisfies the
            // declared signature of write(byte[]).
            throw new AssertionError(e.getMessage());
        }
        
        return buff.toByteArray();
    }
}
