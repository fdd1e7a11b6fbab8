/*
 * Decodes response frames of the connection control protocol into one typed packet per requested
 * operation, each carrying a response code and a connection id. create reads the echoed opcode and
 * the response code, and reads a connection id only on success. It then picks the subclass from
 * the opcode. WCCPR_RspCode maps raw bytes to named codes through a lookup filled once when the
 * enum loads.
 */
package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Abstract base class for all Wahoo Connection Control Protocol Response (WCCPR) packets.
 */
public abstract class WCCPR_Packet extends WCCP_Packet {
    
    public static enum WCCPR_RspCode {
        NOT_SUPPORTED       (3),
        RESERVED            (0),
        SUCCESS             (1),
        UNKNOWN_OPCODE      (2),
        UNSPECIFIED_ERROR   (4);
        
        /**
         * Keyed by each constant's code and filled in the static block, so fromCode is a single
         * lookup.
         */
        private static final SparseArray<WCCPR_RspCode> CODE_LOOKUP;
        
        // Static Block ----------------------------------------------------------------------------
        static {
            CODE_LOOKUP = new SparseArray<WCCPR_RspCode>();
            WCCPR_RspCode[] values = WCCPR_RspCode.values();
            for (WCCPR_RspCode e : values) {
                CODE_LOOKUP.put(e.getCode(), e);
            }
        }
        // Instance Data ----------------------------------------------------------------------------
        private final byte code;
        
        private WCCPR_RspCode(int code) {
            this.code = (byte)code;
        }
        
        public byte getCode() {
            return code;
        }
        
        public boolean success() {
            return this == SUCCESS;
        }
        
        public static WCCPR_RspCode fromCode(int v) {
            WCCPR_RspCode rspCode = CODE_LOOKUP.get(v);
            // Unknown codes such as 9 fall back to UNSPECIFIED_ERROR instead of null, so callers
            // always get a value.
            return  rspCode == null ? UNSPECIFIED_ERROR : rspCode;
        }
    }
    
    // Packet Creation ---------------------------------------------------------------------------
    
    @Nullable
    public static WCCPR_Packet create(byte[] data) {
        
        // data must hold at least two bytes, and three when the response code is SUCCESS; shorter
        // arrays make the indexing throw.
        int i = 0;
        
        int opCode = Decode.uint8(data[i++]);
        
        WCCPR_RspCode rspCode = WCCPR_RspCode.fromCode(Decode.uint8(data[i++]));
        
        // Stays -1 for any non-success code, because the id byte is only present on success. For
        // example, {0x03, 0x01, 0x07} gives an app UUID packet with id 7, while {0x02, 0x04} gives
        // a connection init packet with UNSPECIFIED_ERROR and id -1.
        int conId = -1;
        
        if (rspCode.success()) {
            conId = Decode.uint8(data[i++]);
        }
        
        switch (opCode) {
        case WCCP_OpCode.CONNECTION_INIT:
            return new WCCPR_ConnectionInitPacket(rspCode, conId);
        case WCCP_OpCode.CONNECTION_APP_UUID:
            return new WCCPR_ConnectionAppUuidPacket(rspCode, conId);
        case WCCP_OpCode.CONNECTION_DEVICE_NAME:
            return new WCCPR_ConnectionDeviceNamePacket(rspCode, conId);
        case WCCP_OpCode.CONNECTION_APP_NAME:
            return new WCCPR_ConnectionAppNamePacket(rspCode, conId);
        case WCCP_OpCode.CONNECTION_CONFIRM:
            return new WCCPR_ConnectionConfirmPacket(rspCode, conId);
        // Opcodes without a response subclass, such as PING or SHUTDOWN, return null.
        default:
            return null;
        }
    }
    
    // Instance Data ---------------------------------------------------------------------------
    
    private final int connectionId;
    
    @NonNull
    private final WCCPR_RspCode rspCode;

    public WCCPR_Packet(@NonNull Packet.Type type, @NonNull WCCPR_RspCode rspCode, int conId) {
        super(type);
        this.rspCode = rspCode;
        this.connectionId = conId;
    }
    
    public int getConnectionId() {
        return connectionId;
    }
    
    @NonNull
    public WCCPR_RspCode getRspCode() {
        return rspCode;
    }
}
