/*
 * Decodes the reply that lists which calibration types a trainer supports and which it currently
 * requires, and builds the request for it. The reply holds two unsigned 16-bit masks, read in
 * order: supported first, then required. isSupported and isRequired both pass a calibration type
 * and one of these masks to isBitSet, which turns the type into a single bit.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_READ_CALIBRATION_CAPABILITIES command. */
public class CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket extends CPMCPWR_Packet implements CalibrationStatus.Data {

	/**
	 * These are the bit positions in both masks. Only the low seven bits are ever tested, so any
	 * higher bit set by the trainer has no effect.
	 */
	private static final int FLAG_WHEEL_CIRCUMFERENCE = 0x01;
	private static final int FLAG_SYSTEM_DRAG_SPINDOWN = 0x02;
	private static final int FLAG_BRAKE_STRENGTH_SPINDOWN = 0x04;
	private static final int FLAG_MANUAL_ZERO = 0x08;
	private static final int FLAG_FACTORY_CALIBRATION = 0x10;
	private static final int FLAG_SLOPE = 0x20;
	private static final int FLAG_TEMPERATURE_SLOPE = 0x40;

	private final int supported;
	private final int required;

	protected CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket, rspCode);
		supported = decoder.uint16();
		required = decoder.uint16();
	}

	@Override
	public boolean isRequired(@NonNull CalibrationStatus.CalibrationType type) {
		return isBitSet(type, required);
	}

	@Override
	public boolean isSupported(@NonNull CalibrationStatus.CalibrationType type) {
		return isBitSet(type, supported);
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket [" + getRspCode() + "]";
	}

	/**
	 * Tests the one bit that belongs to the type. For example, flags 0x0A answers true for
	 * SYSTEM_DRAG_SPINDOWN (0x02) and MANUAL_ZERO (0x08), and false for every other listed type. A
	 * type with no case here is reported through Logger.assert_ and counts as not set.
	 */
	private boolean isBitSet(@NonNull CalibrationStatus.CalibrationType type, int flags) {
		switch (type) {
		case WHEEL_CIRCUMFERENCE:
			return (flags & FLAG_WHEEL_CIRCUMFERENCE) > 0;
		case SYSTEM_DRAG_SPINDOWN:
			return (flags & FLAG_SYSTEM_DRAG_SPINDOWN) > 0;
		case BRAKE_STRENGTH_SPINDOWN:
			return (flags & FLAG_BRAKE_STRENGTH_SPINDOWN) > 0;
		case MANUAL_ZERO:
			return (flags & FLAG_MANUAL_ZERO) > 0;
		case FACTORY_CALIBRATION:
			return (flags & FLAG_FACTORY_CALIBRATION) > 0;
		case SLOPE:
			return (flags & FLAG_SLOPE) > 0;
		case TEMPERATURE_SLOPE:
			return (flags & FLAG_TEMPERATURE_SLOPE) > 0;
		default:
			Logger.assert_(type);
			return false;
		}
	}

	/**
	 * The request is the opcode byte alone, with no parameters.
	 */
	public static byte[] encodeRequest() {
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_READ_CALIBRATION_CAPABILITIES.getCode());
		return encoder.toByteArray();
	}
}
