/*
 * Represents the response to the erase request, carrying only the base response code. It also
 * builds the request as the single command byte 0x21. The constructor does not read the Decoder,
 * so no payload bytes are consumed.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Erase all sessions from the device.
 */
public class TXCPR_EraseActivitiesPacket extends TXCPR_Packet {

    public TXCPR_EraseActivitiesPacket(TXCP_RspCode response, Decoder decoder) {
        super(Type.TXCPR_EraseActivitiesPacket, response);
    }

    @Override
    public String toString() {
        return "TXCPR_EraseActivitiesPacket [" +
                "getRspCode()=" + getRspCode() +
                ']';
    }

    public static byte encodeRequest() {
        return (byte) 0x21;
    }

}
