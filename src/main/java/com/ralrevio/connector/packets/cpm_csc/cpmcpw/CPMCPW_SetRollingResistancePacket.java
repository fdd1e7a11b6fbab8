/*
 * Decodes a resistance coefficient notification from a 16-bit raw value into a float. The payload
 * must not be null, and only its first two bytes are read.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/** A TRAINER_SET_C notification: the resistance coefficient the trainer applies. */
public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

	private final float resistance;

	public CPMCPW_SetRollingResistancePacket(@NonNull byte[] payload) {
		super(Packet.Type.CPMCPW_SetRollingResistancePacket);
		// The same scaling as the request, in 1/1000.
		resistance = payload.length >= 2 ? ((payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8)) / 1000.0f : 0;
	}

	public float getResistance() {
		return resistance;
	}

	@Override
	public String toString() {
		return "CPMCPW_SetRollingResistancePacket [resistance=" + resistance + "]";
	}
}
