/*
 * Response holding the display backlight level, plus encoders for the get and set requests. The
 * level is read only when the response reports success. Otherwise it is 0, which isBacklightOn
 * reports as off.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_BacklightPacket extends DCPR_Packet {

    private final int backlightPercent;

    public DCPR_BacklightPacket(byte[] data, DCPR_Packet.DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_BacklightPacket, rspCode);
        if (successfull()) {
            backlightPercent = Convert.decode1Byte(data[2]);
        } else {
            backlightPercent = 0;
        }
    }

    public int getBacklightPercent() {
        return backlightPercent;
    }

    public boolean isBacklightOn() {
        return backlightPercent > 0;
    }

    @Override
    public String toString() {
        return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" +
                getRspCode() + "]";
    }

    /**
     * No range check is done, and only the low 8 bits of percent are sent, so 256 would go out as
     * 0.
     */
    public static byte[] encodeSetRequest(int percent) {
        return new byte[] { DCP_Packet.DCP_OpCode.SET_BACKLIGHT.getCode(), (byte) percent };
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_BACKLIGHT.getCode() };
    }
}
