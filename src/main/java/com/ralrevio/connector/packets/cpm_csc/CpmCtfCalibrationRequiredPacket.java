package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.packets.Packet;

/**
 * A CPMCTF packet indicating that the trainer calibration is required.
 */
public class CpmCtfCalibrationRequiredPacket extends Packet {
	
	/**
	 * Carries no payload; the packet type alone signals the condition.
	 */
	public CpmCtfCalibrationRequiredPacket() {
		super(Type.CpmCtfCalibrationRequiredPacket);
	}

	@Override
	public String toString() {
		return "CpmCtfCalibrationRequiredPacket []";
	}
}
