/*
 * Base type for display control protocol packets, and the factory that turns a received frame into
 * one of them. create reads the first byte as an op code, copies the rest of the frame and hands
 * those bytes to the packet class for that op code, so subclasses index their data from just after
 * the op code. Response frames go on to DCPR_Packet.create for a second level of dispatch. Codes
 * that are unknown or have no decoder here are logged, and create returns null.
 */
package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;

public abstract class DCP_Packet extends Packet {

    private static final Logger L = new Logger("DCP_Packet");

    public enum DCP_OpCode {
        NULL(0x00),
        RESPONSE(0x09),
        DISPLAY_STATE(0x01),
        GET_DISPLAY_STATE(0x04),
        SET_BACKLIGHT(0x02),
        GET_BACKLIGHT(0x05),
        SET_PAGE(0x03),
        GET_PAGE(0x06),
        SET_DATE(0x07),
        GET_DATE(0x08),
        SET_COLOR_INVERTED(0x0A),
        GET_COLOR_INVERTED(0x0B),
        GET_CONFIG_VERSIONS(0x0C),
        SET_AUTO_PAGE_SCROLL(0x0D),
        SET_DATE_DISPLAY_OPTIONS(0x0E),
        GET_DATE_DISPLAY_OPTIONS(0x0F),
        SET_SLEEP_ON_DISCONNECT(0x10),
        GET_SLEEP_ON_DISCONNECT(0x11),
        PLAY_SOUND(0x12),
        SET_NOTIFICATION_DISPLAY(0x13),
        GET_NOTIFICATION_DISPLAY(0x14);

        /**
         * Maps each wire code to its constant. fromCode returns null for a code that has no
         * constant, e.g. 0x15, because SparseArray.get gives null for a missing key.
         */
        private static final SparseArray<DCP_OpCode> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<DCP_OpCode>();
            for (DCP_OpCode opCode : DCP_OpCode.values()) {
                CODE_LOOKUP.put(opCode.getCode(), opCode);
            }
        }

        private final byte code;

        private DCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DCP_OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    protected DCP_Packet(Packet.Type type) {
        super(type);
    }

    public static DCP_Packet create(Decoder decoder) {
        DCP_OpCode opCode = DCP_OpCode.fromCode(decoder.uint8());
        byte[] remainingBytes = decoder.copyRemaining();

        if (opCode == null) {
            L.e("create unexpected DCP op code", opCode);
            return null;
        }

        switch (opCode) {
        case DISPLAY_STATE:
            return new DCP_DisplayStatePacket(remainingBytes);
        case SET_PAGE:
            // A SET_PAGE frame arriving here is turned into a successful page-index response built
            // from the same bytes.
            return new DCPR_PageIndexPacket(remainingBytes, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);
        case RESPONSE:
            return DCPR_Packet.create(remainingBytes);
        default:
            L.e("create unexpected DCP op code", opCode);
            break;
        }
        return null;
    }

}
