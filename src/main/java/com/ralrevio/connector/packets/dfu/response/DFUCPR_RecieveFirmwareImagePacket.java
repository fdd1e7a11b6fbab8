/*
 * Response to the receive-firmware-image request (op code 0x03); only the response code is
 * decoded, by the parent constructor, and encodeRequest yields the same op-code byte.
 */
package com.ralrevio.connector.packets.dfu.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {

    public DFUCPR_RecieveFirmwareImagePacket(@NonNull byte[] bytes) {
        super(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, bytes);
    }

    public static byte encodeRequest() {
        return (byte) 0x03;
    }

    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode() + "]";
    }

}
