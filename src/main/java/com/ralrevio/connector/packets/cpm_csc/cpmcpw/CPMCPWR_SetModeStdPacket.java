/*
 * Encodes a standard-mode command carrying a level and decodes the reply, which may echo that
 * level back.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_SET_STANDARD_MODE command. */
public class CPMCPWR_SetModeStdPacket extends CPMCPWR_Packet {

	private final int level;

	public CPMCPWR_SetModeStdPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_SetModeStdPacket, rspCode);

		if (decoder.remaining() > 0) {
			level = decoder.uint8();
		} else {
			// -1 records an empty reply. hasLevel treats any negative value as absent, and a
			// decoded unsigned byte is never negative.
			level = -1;
		}
	}

	public int getLevel() {
		return level;
	}

	public boolean hasLevel() {
		return level >= 0;
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetModeStdPacket [level=" + level + ", getRspCode()=" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeReq(int level) {
		byte[] data = new byte[2];

		data[0] = CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode();
		// Only the low 8 bits of level are sent, so 257 goes out as 1.
		data[1] = (byte) level;

		return data;
	}
}
