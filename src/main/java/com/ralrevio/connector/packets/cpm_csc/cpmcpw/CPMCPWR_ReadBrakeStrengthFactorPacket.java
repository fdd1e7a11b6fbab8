/*
 * Reply to a read-brake-strength-factor command, holding the factor the trainer reports, plus the
 * request builder.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadBrakeStrengthFactorPacket extends CPMCPWR_Packet {

    final double reportedBrakeStrengthFactor;
	
	protected CPMCPWR_ReadBrakeStrengthFactorPacket(@NonNull CPMCPWR_RspCode code, @NonNull Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadBrakeStrengthFactorPacket, code);
		
		// The wire value is in thousandths, so 1500 becomes 1.5.
		reportedBrakeStrengthFactor = decoder.uint16() / 1000.0;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_ReadBrakeStrengthFactorPacket [getRspCode()=" + getRspCode() + ": " + reportedBrakeStrengthFactor + "]";
	}
	
    /**
     * The request is the bare opcode byte, with no parameters.
     */
    public static byte encodeRequest() {
        return CPMCPW_OpCode.TRAINER_READ_BRAKE_STRENGTH_FACTOR.getCode();
    }

	public double getReportedBrakeStrengthFactor() {
		return reportedBrakeStrengthFactor;
	}
}
