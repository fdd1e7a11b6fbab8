/*
 * Encodes a resistance-mode command and decodes its reply. Resistance is a fraction from 0 to 1,
 * carried on an inverted 14-bit scale in both directions.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetModeResPacket extends CPMCPWR_Packet {

	private final float resistance;

	public CPMCPWR_SetModeResPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_SetModeResPacket, rspCode);

		if (decoder.remaining() > 0) {
			int value = decoder.uint16();
			// The scale is inverted: raw 0 means full resistance 1.0, and raw 16383 means 0.0.
			resistance = 1.0f - (value / 16383.0f);
		} else {
			// -1 marks a reply with no payload, and hasResistance then reports false.
			resistance = -1;
		}
	}

	public boolean hasResistance() {
		return resistance >= 0;
	}

	public float getResistance() {
		return resistance;
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetModeResPacket [resistance=" + resistance + ", getRspCode()=" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float resistance) {

		// This is the inverse of the decode. A resistance of 0.25 gives 0.75 * 16383 = 12287.25,
		// which the cast truncates to 12287.
		int value16 = (int) ((1.0f - resistance) * 16383.0f);

		int value = WFUtility.USHORT(value16);

		byte[] data = new byte[3];

		data[0] = CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode();
		// The value is written little-endian, low byte first.
		data[1] = (byte) value;
		data[2] = (byte) (value >> 8);

		return data;
	}

}
