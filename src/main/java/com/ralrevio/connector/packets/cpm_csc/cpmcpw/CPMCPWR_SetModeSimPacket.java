/*
 * Builds the simulation-mode request, which packs rider weight and both resistance coefficients
 * into one seven-byte message, and represents its bare acknowledgement.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_SET_SIM_MODE command. */
public class CPMCPWR_SetModeSimPacket extends CPMCPWR_Packet {

	public CPMCPWR_SetModeSimPacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetModeSimPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetModeSimPacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float weight, float rollingResistance, float windResistance) {
		// Weight in 1/100 kg, rolling resistance coefficient in 1/10000, wind resistance in 1/1000,
		// each a 16-bit value, low byte first.
		int weightRaw = WFUtility.USHORT((int) (weight * 100.0f));
		int crrRaw = WFUtility.USHORT((int) (rollingResistance * 10000.0f));
		int cRaw = WFUtility.USHORT((int) (windResistance * 1000.0f));
		// Each (int) cast truncates toward zero before WFUtility.USHORT. Weight 80 kg gives 8000 =
		// 0x1F40, sent as 0x40, 0x1F, and wind 0.5 gives 500, sent as 0xF4, 0x01.
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode(), (byte) weightRaw, (byte) (weightRaw >> 8),
				(byte) crrRaw, (byte) (crrRaw >> 8), (byte) cRaw, (byte) (cRaw >> 8) };
	}
}
