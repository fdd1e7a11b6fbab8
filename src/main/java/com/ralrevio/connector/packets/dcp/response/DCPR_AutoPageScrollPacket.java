/*
 * Response to a request that sets automatic page scrolling, plus the encoder for that request. The
 * response keeps only its result code, and the data array is never read.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

    public DCPR_AutoPageScrollPacket(byte[] data, DCPR_Packet.DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_AutoPageScrollPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
    }
    
    /**
     * After the op code and a zero byte, the interval is written low byte first: 300 (0x012C)
     * gives {0x0D, 0x00, 0x2C, 0x01}.
     */
    public static byte[] encodeRequest(int scrollInterval) {
        if (scrollInterval < 0 || scrollInterval > 0xFFFF) { throw new IllegalArgumentException("arg must be between 0 and 0xFFFF"); }
        return new byte[] { DCP_Packet.DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode(), 0x00, (byte) (scrollInterval), (byte) (scrollInterval >> 8) };
    }
}
