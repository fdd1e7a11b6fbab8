/*
 * Builds the FACTORY_CALIBRATE command and decodes its response. The response keeps the device's
 * response code plus a strain-ticks byte when the device sent one.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/** Response to a FACTORY_CALIBRATE command: the strain ticks the device settled on. */
public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {

	private final int strainTicks;

	public CPMCPWR_FactoryCalibratePacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_FactoryCalibratePacket, rspCode);
		// The strain ticks follow only on success; Integer.MIN_VALUE marks them absent.
		strainTicks = decoder.remaining() > 0 ? decoder.uint8() : Integer.MIN_VALUE;
	}

	public int getStrainTicks() {
		return strainTicks;
	}

	@Override
	public String toString() {
		return "CPMCPWR_FactoryCalibratePacket [" + getRspCode() + " strainTicks=" + strainTicks + "]";
	}

	@NonNull
	public static byte[] encodeRequest(int passcode, byte strainTicks) {
		// The passcode goes low byte first and only its low 16 bits are sent: 0x1234 gives 0x34
		// then 0x12. The strain byte follows.
		return new byte[] { CPMCPW_OpCode.FACTORY_CALIBRATE.getCode(), (byte) passcode, (byte) (passcode >> 8), strainTicks };
	}
}
