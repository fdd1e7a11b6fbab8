/*
 * Decodes a transfer acknowledgement down to its one sequence byte, which appears only in
 * toString. The array must not be null, and only its first byte is read.
 */
package com.ralrevio.connector.packets.firmware;

import android.support.annotation.NonNull;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's acknowledgement of a data packet during a firmware transfer; each one lets the
 * next data packet go. Byte 0 is the sequence number acknowledged, when present.
 */
public class FCP_PacketResponsePacket extends FCP_Packet {

	private final int sequence;

	public FCP_PacketResponsePacket(@NonNull byte[] data) {
		super(Packet.Type.FCP_PacketResponsePacket);
		// -1 marks an empty acknowledgement with no sequence byte.
		sequence = data.length > 0 ? Convert.decode1Byte(data[0]) : -1;
	}

	@Override
	public String toString() {
		return "FCP_PacketResponsePacket [sequence=" + sequence + "]";
	}
}
