/*
 * Wraps the trainer's answer to a mode query as a Kickr.BikeTrainerMode, and builds the one-byte
 * query itself. The Decoder starts at the payload after the response code, which the caller has
 * already parsed.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_READ_MODE command: the mode the trainer is in. */
public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

	private final Kickr.BikeTrainerMode bikeTrainerMode;

	public CPMCPWR_ReadModePacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadModePacket, rspCode);
		// Null when the mode byte is missing or has no known mode.
		bikeTrainerMode = decoder.remaining() > 0 ? Kickr.BikeTrainerMode.fromCode(decoder.uint8()) : null;
	}

	public Kickr.BikeTrainerMode getBikeTrainerMode() {
		return bikeTrainerMode;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadModePacket [" + getRspCode() + " mode=" + bikeTrainerMode + "]";
	}

	@NonNull
	public static byte[] encodeRequest() {
		// The request has no parameters: it is the opcode alone.
		return new byte[] { CPMCPW_OpCode.TRAINER_READ_MODE.getCode() };
	}
}
