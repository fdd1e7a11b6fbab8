/*
 * Builds the request that sets the wind resistance coefficient, and represents its
 * acknowledgement, which holds only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_SET_C (wind resistance) command. */
public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetWindResistancePacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float windResistance) {
		// The coefficient is scaled by 1000 and truncated, the same scale the simulation-mode
		// request uses: 0.5 gives 500, sent as 0xF4, 0x01.
		int value = WFUtility.USHORT((int) (windResistance * 1000.0f));
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_C.getCode(), (byte) value, (byte) (value >> 8) };
	}
}
