/*
 * Response to the validate-firmware request (op code 0x04): the parent decodes the response code,
 * and encodeRequest supplies the op-code byte that DFUCPR_Packet.create matches.
 */
package com.ralrevio.connector.packets.dfu.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

    public DFUCPR_ValidateFirmwarePacket(@NonNull byte[] bytes) {
        super(Packet.Type.DFUCPR_ValidateFirmwarePacket, bytes);
    }

    public static byte encodeRequest() {
        return (byte) 0x04;
    }

    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
    }
}
