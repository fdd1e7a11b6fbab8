/*
 * Decodes the trainer's reply carrying a model brake strength and builds the matching request. The
 * constructor reads one unsigned 32-bit value. encodeRequest logs its argument, then writes the
 * read-model-brake-strength opcode followed by the given percent.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadModelBrakeStrengthPacket extends CPMCPWR_Packet {

	@NonNull
	private static final Logger L = new Logger("CPMCPWR_ReadModelBrakeStrengthPacket");

	private final double reportedModelBrakeStrength;

	protected CPMCPWR_ReadModelBrakeStrengthPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadModelBrakeStrengthPacket, rspCode);
		// The wire value is in millionths, so a raw 2500000 becomes a strength of 2.5.
		reportedModelBrakeStrength = decoder.uint32() / 1000000.0;
	}

	public double getReportedModelBrakeStrength() {
		return reportedModelBrakeStrength;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadModelBrakeStrengthPacket [" + getRspCode() + "]";
	}

	/**
	 * Sends the opcode followed by brakePercent as a single byte.
	 */
	public static byte[] encodeRequest(int brakePercent) {

		L.i("encodeRequest", brakePercent);

		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_READ_MODEL_BRAKE_STRENGTH.getCode());
		encoder.uint8(brakePercent);

		return encoder.toByteArray();
	}

}
