/*
 * Decodes a grade notification from the trainer into a float, inverting the request's scaling. The
 * payload must not be null, and only its first two bytes are read.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/** A TRAINER_SET_GRADE notification: the grade the trainer applies, -1 to 1. */
public class CPMCPW_SetGradePacket extends CPMCPW_Packet {

	private final float grade;

	public CPMCPW_SetGradePacket(@NonNull byte[] payload) {
		super(Packet.Type.CPMCPW_SetGradePacket);
		// The same scaling as the request: 32767 is level.
		grade = payload.length >= 2 ? ((payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8)) / 32767.0f - 1.0f : 0;
	}

	public float getGrade() {
		return grade;
	}

	@Override
	public String toString() {
		return "CPMCPW_SetGradePacket [grade=" + grade + "]";
	}
}
