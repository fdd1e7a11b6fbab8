/*
 * Builds the passcode-protected slope request and represents its acknowledgement.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/** Response to a SET_SLOPE command. */
public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetSlopePacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetSlopePacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float slope, int passcode) {
		// There is no WFUtility.USHORT step here, so a negative slope keeps its two's complement
		// low bytes: -0.5 gives -500, sent as 0x0C, 0xFE after the passcode, which goes low byte
		// first.
		int slopeRaw = (int) (slope * 1000.0);
		return new byte[] { CPMCPW_OpCode.SET_SLOPE.getCode(), (byte) passcode, (byte) (passcode >> 8),
				(byte) slopeRaw, (byte) (slopeRaw >> 8) };
	}
}
