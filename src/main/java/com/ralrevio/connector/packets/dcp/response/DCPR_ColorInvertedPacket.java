/*
 * Response holding whether the display colors are inverted, plus encoders for the get and set
 * requests. The flag byte is read only on success and is 0 otherwise.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_ColorInvertedPacket extends DCPR_Packet {

    private final int inverted;

    public DCPR_ColorInvertedPacket(byte[] data, DCPR_Packet.DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_ColorInvertedPacket, rspCode);
        if (successfull()) {
            inverted = Convert.decode1Byte(data[2]);
        } else {
            inverted = 0;
        }
    }

    public int getInverted() {
        return inverted;
    }
    
    /**
     * Only a stored value of exactly 1 counts as inverted. A value of 0, 2 or anything else gives
     * false, while getInverted returns the raw value.
     */
    public boolean isInverted() {
        return inverted == 1;
    }

    @Override
    public String toString() {
        return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" +
                getRspCode() + "]";
    }

    public static byte[] encodeSetRequest(boolean inverted) {
        return new byte[] { DCP_Packet.DCP_OpCode.SET_COLOR_INVERTED.getCode(), (byte) (inverted ? 1 : 0) };
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_COLOR_INVERTED.getCode() };
    }

}
