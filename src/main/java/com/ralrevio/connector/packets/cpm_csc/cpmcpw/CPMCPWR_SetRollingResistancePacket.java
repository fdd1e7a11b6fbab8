/*
 * Builds the request that sets only the rolling resistance coefficient, and represents its
 * acknowledgement, which holds only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF command. */
public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetRollingResistancePacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float rollingResistance) {
		// The coefficient is scaled by 10000 and truncated, the same scale the simulation-mode
		// request uses: 0.5 gives 5000 = 0x1388, sent as 0x88, 0x13.
		int value = WFUtility.USHORT((int) (rollingResistance * 10000.0f));
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode(), (byte) value, (byte) (value >> 8) };
	}
}
