/*
 * Models a device-control response packet, where byte 0 echoes the request's opcode, byte 1 holds
 * a response code and parameters start at byte 2. The static create method reads the first two
 * bytes and turns the code into a DCPR_RspCode. It then picks a subclass by opcode and hands it
 * the whole array. Subclasses read their parameters from RESPONSE_PARAMS_OFFSET and use
 * successfull() to skip them when the response failed.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public abstract class DCPR_Packet extends DCP_Packet {
    
    // @formatter:off
    public static enum DCPR_RspCode {
        NOT_SUPPORTED(0x3),
        RESERVED(0x0),
        SUCCESS(0x1),
        UNKNOWN_OPCODE(0x2),
        UNSPECIFIED_ERROR(0x4);
        
        /**
         * Filled in the static block below, which runs after every constant exists, so values()
         * returns all five.
         */
        private static final SparseArray<DCPR_RspCode> CODE_LOOKUP = new SparseArray<DCPR_RspCode>();
        static {
            for (DCPR_RspCode rspCode : values()) {
                CODE_LOOKUP.put(rspCode.getCode(), rspCode);
            }
        }

        private final byte code;
        private DCPR_RspCode(int code) {
            this.code = (byte) code;
        }
        public byte getCode() {
            return code;
        }
        /**
         * The byte widens to an int key, so a byte with its high bit set becomes negative and,
         * like any unlisted code, falls back to UNSPECIFIED_ERROR; 0x0 maps to RESERVED, not to
         * the fallback.
         */
        public static DCPR_RspCode fromCode(byte code) {
            DCPR_RspCode rspCode = CODE_LOOKUP.get(code);
            if (rspCode != null) {
                return rspCode;
            } else {
                return UNSPECIFIED_ERROR;
            }
        }
    };
    // @formatter:on
    
    protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte RESPONSE_ERROR_OFFSET = 1;
    protected static final byte RESPONSE_PARAMS_OFFSET = 2;
    
    private static final Logger L = new Logger("DCPR_Packet");
    
    private final DCPR_RspCode rspCode;
    
    protected DCPR_Packet(Packet.Type type, DCPR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }
    
    public boolean successfull() {
        return rspCode == DCPR_RspCode.SUCCESS;
    }
    
    public DCPR_RspCode getRspCode() {
        return rspCode;
    }
    
    /**
     * The array needs at least two bytes, or the index reads throw. A GET opcode and its SET
     * opcode map to the same subclass, and only the page-index packet is given the parameter
     * offset as an argument. Unhandled opcodes are logged and yield null, so callers must check
     * the result.
     */
    public static DCPR_Packet create(byte[] value) {
        final DCP_OpCode dcpOpCode = DCP_OpCode.fromCode(value[RESPONSE_TO_OPCODE_OFFSET]);
        final DCPR_RspCode rspCode = DCPR_RspCode.fromCode(value[RESPONSE_ERROR_OFFSET]);
        
        switch (dcpOpCode) {
        case SET_SLEEP_ON_DISCONNECT:
            return new DCPR_SleepOnDisconnectPacket(value, rspCode);
            
        case PLAY_SOUND:
            return new DCPR_PlaySoundPacket(value, rspCode);
            
        case SET_AUTO_PAGE_SCROLL:
            return new DCPR_AutoPageScrollPacket(value, rspCode);
            
        case GET_BACKLIGHT:
        case SET_BACKLIGHT:
            return new DCPR_BacklightPacket(value, rspCode);

        case GET_COLOR_INVERTED:
        case SET_COLOR_INVERTED:
            return new DCPR_ColorInvertedPacket(value, rspCode);

        case SET_PAGE:
        case GET_PAGE:
            return new DCPR_PageIndexPacket(value, RESPONSE_PARAMS_OFFSET, rspCode);
            
        case SET_DATE:
        case GET_DATE:
            return new DCPR_DatePacket(value, rspCode);

        case SET_DATE_DISPLAY_OPTIONS:
        case GET_DATE_DISPLAY_OPTIONS:
            return new DCPR_DateDisplayOptionsPacket(value, rspCode);

        case SET_NOTIFICATION_DISPLAY:
        case GET_NOTIFICATION_DISPLAY:
            return new DCPR_NotificationDisplayPacket(value, rspCode);

            
        case GET_CONFIG_VERSIONS:
            return new DCPR_ConfigVersionsPacket(value, rspCode);
            
        default:
            L.e("create unexpected DCPR op code", dcpOpCode);
            break;
        }
        
        return null;
    }
}
