/*
 * Builds the ERG request with a target power, and decodes the reply, which may echo that target
 * back.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_SET_ERG_MODE command, with the target watts when echoed. */
public class CPMCPWR_SetModeErgPacket extends CPMCPWR_Packet {

	private final int ergWatts;

	public CPMCPWR_SetModeErgPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_SetModeErgPacket, rspCode);
		// The payload may be empty; -1 marks the watts absent for hasErgWatts.
		ergWatts = decoder.remaining() >= 2 ? decoder.uint16() : -1;
	}

	/**
	 * uint16 values are never negative, so this tells a real echo, even 0 W, apart from the -1
	 * marker.
	 */
	public boolean hasErgWatts() {
		return ergWatts >= 0;
	}

	public int getErgWatts() {
		return ergWatts;
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetModeErgPacket [" + getRspCode() + " ergWatts=" + ergWatts + "]";
	}

	@NonNull
	public static byte[] encodeRequest(int power) {
		int value = WFUtility.USHORT(power);
		// The power passes through WFUtility.USHORT and goes low byte first: 250 W becomes 0xFA,
		// 0x00.
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode(), (byte) value, (byte) (value >> 8) };
	}
}
