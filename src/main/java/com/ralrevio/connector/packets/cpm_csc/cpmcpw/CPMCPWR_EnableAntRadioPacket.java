/*
 * Builds the one-way ENABLE_ANT_RADIO command and holds the device's response code to it.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/** Response to an ENABLE_ANT_RADIO command. */
public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

	public CPMCPWR_EnableAntRadioPacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_EnableAntRadioPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_EnableAntRadioPacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(boolean enable) {
		// Two bytes: the op code, then 1 to enable or 0 to disable.
		return new byte[] { CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode(), (byte) (enable ? 1 : 0) };
	}
}
