/*
 * Builds the grade request and represents its bare acknowledgement, which carries only the
 * response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_SET_GRADE command. */
public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetGradePacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetGradePacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float grade) {
		// The grade, -1 to 1, is offset by 1 and scaled to 0 to 65534: 0 gives 32767.
		int value = WFUtility.USHORT((int) ((grade + 1.0f) * 32767.0f));
		// Example: grade 0.5 gives 1.5 × 32767, truncated to 49150 = 0xBFFE, which is sent as 0xFE
		// then 0xBF.
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_GRADE.getCode(), (byte) value, (byte) (value >> 8) };
	}
}
