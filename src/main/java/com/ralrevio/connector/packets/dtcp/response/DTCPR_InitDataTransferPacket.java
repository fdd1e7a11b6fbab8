/*
 * Represents the reply to an init-data-transfer request and encodes that seven-byte request. The
 * request describes a block of data by its length and CRC-16 but does not contain the data itself.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;

public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {
	
	public DTCPR_InitDataTransferPacket(byte[] data, @NonNull DTCPR_RspCode rspCode) {
		super(Packet.Type.DTCPR_InitDataTransferPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(byte[] data) {
		// The checksum covers the whole array, and its low 16 bits are written below.
		int crc16 = BTLEDataStream.computeCRC16(data);
		byte[] cookedData = new byte[7]; 
		cookedData[0] = DTCP_OpCode.INIT_DATA_TRANSFER;
		cookedData[1] = 1;	
		// The length goes out in two bytes, low byte first. For example, a 600-byte array gives
		// 0x58, 0x02.
		cookedData[2] = (byte) ((data.length) & 0xff);
		cookedData[3] = (byte) ((data.length >> 8) & 0xff);
		cookedData[4] = (byte) ((crc16) & 0xff);
		cookedData[5] = (byte) ((crc16 >> 8) & 0xff);
		cookedData[6] = 2;
		return cookedData;
	}

}
