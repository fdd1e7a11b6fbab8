/*
 * Represents the display's acknowledgement of a sound request, and builds that request.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

/**
 * Response to PLAY_SOUND.
 */
public class DCPR_PlaySoundPacket extends DCPR_Packet {

    public DCPR_PlaySoundPacket(byte[] value, DCPR_RspCode rspCode) {
        // The raw bytes are accepted but never read; only the response code is kept.
        super(Packet.Type.DCPR_PlaySoundPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_PlaySoundPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Plays a sound of the loaded configuration: opcode, the sound's binary key, its source, then
     * the option byte. Only the low 8 bits of each are sent.
     */
    public static byte[] encodeRequest(int binaryKey, int source, int options) {
        // Example: key 300 (0x12C) is sent as 0x2C after the cast.
        return new byte[] { DCP_Packet.DCP_OpCode.PLAY_SOUND.getCode(), (byte) binaryKey, (byte) source, (byte) options };
    }
}
