/*
 * Builds the one-byte optical sensor test request and represents its acknowledgement. The only
 * outcome kept is the response code, which the constructor hands to CPMCPWR_Packet.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_TEST_OP (optical sensor test) command. */
public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {

	public CPMCPWR_TestOpPacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_TestOpPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_TestOpPacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest() {
		return new byte[] { CPMCPW_OpCode.TRAINER_TEST_OP.getCode() };
	}
}
