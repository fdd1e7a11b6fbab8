/*
 * Holds a page index read from one byte of a display message, and builds the get and set page
 * requests. Because the caller supplies the offset, the same class decodes both a response and a
 * page change the display reports itself. A failed or short message yields 0, so callers must
 * check the response code to tell that apart from a real index 0.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

/**
 * The page the display shows, as a response to SET_PAGE or GET_PAGE, or as a SET_PAGE sent by
 * the display itself. The index byte sits at the offset the creator gives.
 */
public class DCPR_PageIndexPacket extends DCPR_Packet {

    private final int pageIndex;

    public DCPR_PageIndexPacket(byte[] value, int offset, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_PageIndexPacket, rspCode);
        // Read only on success and when present; otherwise 0.
        if (successfull() && value.length > offset) {
            pageIndex = Convert.decode1Byte(value[offset]);
        } else {
            pageIndex = 0;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_PAGE.getCode() };
    }

    public static byte[] encodeSetRequest(int pageIndex) {
        // Only the low 8 bits go out: page 3 sends 0x03, and page 256 sends 0x00.
        return new byte[] { DCP_Packet.DCP_OpCode.SET_PAGE.getCode(), (byte) pageIndex };
    }

    /**
     * With an action byte after the page index, telling the display how to change page.
     */
    public static byte[] encodeSetRequest(int pageIndex, int action) {
        return new byte[] { DCP_Packet.DCP_OpCode.SET_PAGE.getCode(), (byte) pageIndex, (byte) action };
    }
}
