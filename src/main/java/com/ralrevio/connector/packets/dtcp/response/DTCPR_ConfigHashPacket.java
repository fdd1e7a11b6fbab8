/*
 * Represents one acknowledgement in a configuration hash exchange. The data array is accepted but
 * never read, so only the response code passed in is kept.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to a CONFIG_HASH chunk. Success means the device holds the same hash bytes so far.
 */
public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

	public DTCPR_ConfigHashPacket(byte[] data, @NonNull DTCPR_RspCode rspCode) {
		super(Packet.Type.DTCPR_ConfigHashPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DTCPR_ConfigHashPacket [getRspCode()=" + getRspCode() + "]";
	}
}
