/*
 * Builds the TRAINER_INIT_BRAKE_ON_SPINDOWN command from a brake resistance and holds the device's
 * response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_INIT_BRAKE_ON_SPINDOWN command. */
public class CPMCPWR_InitSpindownBrakeOnPacket extends CPMCPWR_Packet {

	public CPMCPWR_InitSpindownBrakeOnPacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_InitSpindownBrakeOnPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownBrakeOnPacket [" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(float brakeResistance) {
		// Scaled as the resistance mode sends a resistance: 0 is 16383 and 1 is 0.
		int value = WFUtility.USHORT((int) ((1.0f - brakeResistance) * 16383.0f));
		// The scaled value goes low byte first; for a value of 8191, which 0.5 gives, the bytes
		// are 0xFF then 0x1F.
		return new byte[] { CPMCPW_OpCode.TRAINER_INIT_BRAKE_ON_SPINDOWN.getCode(), (byte) value, (byte) (value >> 8) };
	}
}
