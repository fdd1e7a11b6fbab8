/*
 * Encodes a brake strength factor command and decodes the reply, which carries the factor the
 * trainer reports back.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_SET_BRAKE_STRENGTH_FACTOR command. */
public class CPMCPWR_SetBrakeStrengthFactorPacket extends CPMCPWR_Packet {

	final double reportedBrakeStrengthFactor;

	public CPMCPWR_SetBrakeStrengthFactorPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket, rspCode);

		// The reply holds the factor in thousandths as an unsigned 16-bit value, so a raw 1250
		// becomes 1.25.
		this.reportedBrakeStrengthFactor = decoder.uint16() / 1000.0;
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetBrakeStrengthFactorPacket [getRspCode()=" + getRspCode() + ": "
				+ reportedBrakeStrengthFactor + "]";
	}

	public static byte[] encodeReq(double factor) {

		Encoder encoder = new Encoder();

		encoder.uint8(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode());
		// The factor is scaled to thousandths and the cast truncates toward zero, so 1.2345 goes
		// out as 1234.
		encoder.uint16((int) (factor * 1000));

		return encoder.toByteArray();
	}

	public double getReportedBrakeStrengthFactor() {
		return reportedBrakeStrengthFactor;
	}
}
