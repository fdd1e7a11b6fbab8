/*
 * Builds the single-byte TRAINER_INIT_SPINDOWN command and holds the device's response code to it.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_INIT_SPINDOWN command. */
public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

	public CPMCPWR_InitSpindownPacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_InitSpindownPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownPacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest() {
		return new byte[] { CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode() };
	}
}
