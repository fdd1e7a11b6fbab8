/*
 * Builds the set-wheel-circumference command. Its reply carries only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_SET_WHEEL_CIRCUMFERENCE command. */
public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetWheelCircumferencePacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
	}

	public static byte[] encodeRequest(float wheelCircumferenceMM) {
		// The circumference is sent in tenths of a millimetre and truncated, so 2096.5 mm becomes
		// 20965. It is written as two bytes, low byte first.
		int value = WFUtility.USHORT((int) (wheelCircumferenceMM * 10.0));

		byte[] data = new byte[3];

		data[0] = CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode();
		data[1] = (byte) value;
		data[2] = (byte) (value >> 8);

		return data;
	}
}
