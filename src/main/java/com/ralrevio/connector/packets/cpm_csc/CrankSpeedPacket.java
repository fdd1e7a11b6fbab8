/*
 * Immutable packet carrying a single crank cadence reading in revolutions per minute, already
 * computed by whoever constructs it.
 */
package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.packets.Packet;

public class CrankSpeedPacket extends Packet {
	private final double crankSpeedRpm;

	public CrankSpeedPacket(double crankSpeedRpm) {
		super(Type.CrankSpeedPacket);
		this.crankSpeedRpm = crankSpeedRpm;
	}
	
	public double getCrankSpeedRpm() {
		return crankSpeedRpm;
	}
	
	@Override
	public String toString() {
		return "CrankSpeedPacket [" + crankSpeedRpm + "rpm]";
	}
}
