/*
 * Response to the initialize-parameters request (op code 0x02): the parent constructor decodes the
 * response code, and encodeRequest gives the op-code byte for the request.
 */
package com.ralrevio.connector.packets.dfu.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {

    public DFUCPR_InitDfuParamsPacket(@NonNull byte[] bytes) {
        super(Packet.Type.DFUCPR_InitDfuParamsPacket, bytes);
    }

    public static byte encodeRequest() {
        return (byte) 0x02;
    }

    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
    }

}
