/*
 * Builds the five-byte set-temperature-slope command. Its reply carries only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/** Response to a SET_TEMP_SLOPE command. */
public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetTempSlopePacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetTempSlopePacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float slope, int celsius) {
		// The slope travels in thousandths and is truncated, so 1.5 becomes 1500. Celsius is
		// written first, then the slope, each as two bytes with the low byte first.
		int slopeRaw = (int) (slope * 1000.0);
		byte[] data = new byte[5];
		data[0] = CPMCPW_OpCode.SET_TEMP_SLOPE.getCode();
		data[1] = (byte) celsius;
		data[2] = (byte) (celsius >> 8);
		data[3] = (byte) slopeRaw;
		data[4] = (byte) (slopeRaw >> 8);
		return data;
	}

}
