/*
 * Response to the start-DFU request (op code 0x01): the parent decodes the response code, and
 * encodeRequest returns the matching op-code byte.
 */
package com.ralrevio.connector.packets.dfu.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {

    public DFUCPR_StartDfuPacket(@NonNull byte[] bytes) {
        super(Packet.Type.DFUCPR_StartDfuPacket, bytes);
    }

    public static byte encodeRequest() {
        return (byte) 0x01;
    }

    @Override
    public String toString() {
        return "DFUCPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
    }

}
