/*
 * Packet reporting the outcome of a manual zero calibration. It carries only a torque offset,
 * whose sign signals success.
 */
package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;

public class ManualZeroCalibrationResultPacket extends Packet implements ManualZeroCalibration.ManualZeroCalibrationResult {
	
	private final int mTorqueOffset;
	private final int mTemperatureDegC;
	private final int mStrainTicks;

	public ManualZeroCalibrationResultPacket(int torqueOffset) {
		super(Type.ManualZeroCalibrationResultPacket);
		mTorqueOffset = torqueOffset;
		// This constructor supplies no strain ticks or temperature, so both getters report -1.
		mStrainTicks = -1;
		mTemperatureDegC = -1;
	}

	@Override
	public int getStrainTicks() {
		return mStrainTicks;
	}

	@Override
	public int getTemperatureDegC() {
		return mTemperatureDegC;
	}

	@Override
	public int getTorqueOffset() {
		return mTorqueOffset;
	}
	
	/**
	 * A negative offset means failure. For example, -1 gives false, while 0 and any positive
	 * offset give true.
	 */
	public boolean isSuccess() {
		return mTorqueOffset >= 0;
	}

	@Override
	public String toString() {
		return "ManualZeroCalibrationResultPacket [" + mTorqueOffset + "]";
	}
}
