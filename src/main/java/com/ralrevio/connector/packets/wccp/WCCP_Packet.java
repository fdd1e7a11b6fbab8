/*
 * Top-level decoder for connection control frames: the first byte selects the message kind, and
 * the remaining bytes are copied out and passed on. Response frames go to WCCPR_Packet.create,
 * which reads the opcode of the request being answered from that remainder. Connection confirm
 * gets the remainder as its payload, while shutdown and ping carry none. The opcode constants
 * serve both as the leading byte and as the echoed opcode inside responses.
 */
package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Abstract base class for all Wahoo Connection Control Protocol Packets.
 */
public abstract class WCCP_Packet extends Packet {
    
    /** There are subclasses for Requests (send to remote device) and Response (received) */
    public static class WCCP_OpCode {
        public static final int NULL                       = 0x00;
        public static final int RESPONSE                   = 0x01;
        public static final int CONNECTION_INIT            = 0x02;  // use WCCPR_ConnectionInitPacket
        public static final int CONNECTION_APP_UUID        = 0x03;  // use WCCPR_ConnectionAppUuidPacket
        public static final int CONNECTION_DEVICE_NAME     = 0x04;  // use WCCPR_ConnectionDeviceNamePacket
        public static final int CONNECTION_APP_NAME        = 0x05;  // use WCCPR_ConnectionAppNamePacket
        public static final int CONNECTION_CONFIRM         = 0x06;  // use WCCPR_ConnectionConfirmPacket
        public static final int SHUTDOWN                   = 0x07;
        public static final int SW_RESET                   = 0x08;  // not implemented - ignore
        public static final int PING                       = 0x09;
        
        /**
         * Source-retention marker; it is discarded at compile time and has no runtime effect.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface WCCP_OpCodeEnum { }
    }
    
    @NonNull
    private static final String TAG = "WCCP_Packet";

    // PACKET CREATION ---------------------------------------------------------------------------

    protected WCCP_Packet(@NonNull Packet.Type type) {
        super(type);
    }

    /**
     * Create a packet from the incoming encoded bytes.
     */
    @Nullable
    public static Packet create(Decoder decoder) {
        int c0 = decoder.uint8();
        // The remainder is copied before dispatch so every branch sees the same bytes; the
        // shutdown and ping branches ignore it.
        byte[] data =  decoder.copyRemaining();
        
        switch (c0) {
        case WCCP_OpCode.RESPONSE:
            return WCCPR_Packet.create(data);
        case WCCP_OpCode.CONNECTION_CONFIRM:
            return new WCCP_ConnectionConfirmPacket(data);
        case WCCP_OpCode.SHUTDOWN:
            return new WCCP_ShutdownPacket();
        case WCCP_OpCode.PING:
            return new WCCP_PingPacket();
        // Unsupported leading bytes, including NULL and SW_RESET, are logged with their value and
        // yield null.
        default:
            Log.w(TAG, "create opCode not supported", c0);
            return null;
        }
    }
}
