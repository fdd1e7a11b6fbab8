/*
 * Holds the sequence number carried by a packet-response frame, taken from the first byte of its
 * payload.
 */
package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;

public class DTCP_PacketResponsePacket extends DTCP_Packet {
	
	private final int sequence;

	public DTCP_PacketResponsePacket(byte[] data) {
		super(Packet.Type.DTCP_PacketResponsePacket);
		// The payload must hold at least one byte. An empty array throws
		// ArrayIndexOutOfBoundsException.
		this.sequence = Convert.decode1Byte(data[0]); 
	}
	
	public int getSequence() {
		return sequence;
	}
	
	@Override
	public String toString() {
		return "DTCP_PacketResponsePacket [sequence=" + sequence + "]";
	}

}
