/*
 * An event with no payload: create builds it without the decoder, so nothing after the event code
 * is read.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.connector.packets.Packet;

/**
 * Event: the machine now uses the user data sent to it. It carries nothing more.
 */
public class GCUDCPE_UserInfoInEffectPacket extends GCUDCPE_Packet {

    GCUDCPE_UserInfoInEffectPacket() {
        super(Packet.Type.GCUDCPE_UserInfoInEffectPacket);
    }

    @Override
    public String toString() {
        return "GCUDCPE_UserInfoInEffectPacket []";
    }
}
