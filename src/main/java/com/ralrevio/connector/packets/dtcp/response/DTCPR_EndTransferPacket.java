/*
 * Represents the reply to an end-transfer request, keeping only the response code, and encodes
 * that three-byte request.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class DTCPR_EndTransferPacket extends DTCPR_Packet {
	
	public DTCPR_EndTransferPacket(byte[] data, @NonNull DTCPR_RspCode rspCode) {
		super(Packet.Type.DTCPR_EndTransferPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(int receivedSequenceNumber) {
		byte[] data = new byte[3]; 
		data[0] = DTCP_OpCode.END_TRANSFER;
		// Only the low 16 bits of the sequence number are sent, low byte first. For example, 300
		// (0x12C) is written as 0x2C, 0x01.
		data[1] = (byte) ((receivedSequenceNumber) & 0xff);
		data[2] = (byte) ((receivedSequenceNumber>> 8) & 0xff);
		return data;
	}

}
