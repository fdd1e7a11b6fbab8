/*
 * Reads the first byte of a CPMCPW message as an opcode and picks a concrete packet type for the
 * rest. A RESPONSE opcode hands the decoder on to CPMCPWR_Packet.decode. Spindown-result,
 * set-grade and set-C opcodes build notification packets from a copy of the bytes after the
 * opcode. Mode opcodes build reply packets marked SUCCESS that read straight from the decoder. The
 * nested enum maps between opcode bytes and names, and it serves both this decoding and the
 * request encoders.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/** Abstract base class for all CPMCPW packets. */
public abstract class CPMCPW_Packet extends Packet {

	@NonNull
	private static final Logger L = new Logger("CPMCPW_Packet");

	protected CPMCPW_Packet(@NonNull Packet.Type type) {
		super(type);
	}

	@Nullable
	public static CPMCPW_Packet decode(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
		final int opCodeValue = decoder.uint8();
		CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(opCodeValue);
		if (opCode == null) {
			L.e("decode invalid opCodeCode", opCodeValue);
			return null;
		}

		// The remaining bytes are copied before the switch. The notification packets below take
		// this array, while the RESPONSE and mode cases keep reading from the decoder itself.
		byte[] payload = decoder.copyRemaining();

		switch (opCode) {
			case RESPONSE:
				// Replies wrapped in a RESPONSE opcode are parsed further by the reply decoder,
				// which works from the same decoder.
				return CPMCPWR_Packet.decode(decoder);
			case TRAINER_SPINDOWN_RESULT:
				return new CPMCPW_SpindownResultPacket(payload);
			case TRAINER_SET_GRADE:
				return new CPMCPW_SetGradePacket(payload);
			case TRAINER_SET_C:
				return new CPMCPW_SetRollingResistancePacket(payload);
			case TRAINER_SET_STANDARD_MODE:
				// A mode opcode that arrives without a RESPONSE wrapper is still turned into the
				// matching reply packet. It uses the SUCCESS code and the same constructor as a
				// real reply, so callers handle both forms alike.
				return new CPMCPWR_SetModeStdPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
			case TRAINER_SET_SIM_MODE:
				// The SIM-mode packet takes only the response code, so no further bytes are read
				// for it.
				return new CPMCPWR_SetModeSimPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS);
			case TRAINER_SET_ERG_MODE:
				return new CPMCPWR_SetModeErgPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
			case TRAINER_SET_RESISTANCE_MODE:
				return new CPMCPWR_SetModeResPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
			case TRAINER_SET_FTP_MODE:
				return new CPMCPWR_SetModeFtpPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
			// Any opcode the enum knows but this switch does not list, NULL included, is logged
			// and yields null. Callers must therefore handle a null packet.
			default:
				L.e("create unrecognized op code", opCode);
				return null;
		}
	}

	// ============================================================================================
	// CPMCPW_OpCode
	// ============================================================================================

	/**
	 * Command codes of a {@link CPMCPW_Packet}
	 */
	public enum CPMCPW_OpCode {
		// @formatter:off
	    // Data type support commands (Commands)
	    RESPONSE(0x01),
	    RESERVED_02(0x02),
	    FACTORY_CALIBRATE(0x03),
	    SET_SLOPE(0x04),
	    SET_TEMP_SLOPE(0x05),
	    ENABLE_ANT_RADIO(0x06),
	    ASSIGN_DEVICE_INFO(0x07),
	    READ_TEMPERATURE(0x08),
	    READ_CALIBRATION(0x09),
	    READ_DEVICE_INFO(0x0A),
	    SET_DEVICE_CAPABILITIES(0x0B),
	    READ_DEVICE_CAPABILITIES(0x0C),
	    RESERVED_20(0x20),
	    READ_ACCELEROMETER(0x21),
	    
	    // Commands for device of Trainer subtype
	    TRAINER_SET_RESISTANCE_MODE(0x40),			// Trainer resistance mode
	    TRAINER_SET_STANDARD_MODE(0x41),				// Trainer standard mode
	    TRAINER_SET_ERG_MODE(0x42),					// Trainer ERG mode
	    TRAINER_SET_SIM_MODE(0x43),					// Trainer SIM mode
	    TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44),
	    TRAINER_SET_C(0x45),							// Trainer set C
	    TRAINER_SET_GRADE(0x46),						// Trainer set grade
	    TRAINER_SET_WIND_SPEED(0x47),
	    TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
	    TRAINER_INIT_SPINDOWN(0x49),
	    TRAINER_READ_MODE(0x4A),						// Read trainer mode
	    TRAINER_SET_FTP_MODE(0x4B),					// Trainer FTP mode
	    
	    TRAINER_CONNECT_ANT_SENSOR(0x4F),
	    TRAINER_TEST_OP(0x50),
	    TRAINER_SET_CONTROL_PASSCODE(0x51),
	    TRAINER_RESET_CONTROL_PASSCODE(0x52),
	    TRAINER_ENABLE_CONTROL(0x53),
	    TRAINER_SET_FEATURE_ENABLED_STATE(0x54),	// Enable/disable trainer features
	    TRAINER_READ_FEATURE_ENABLED_STATE(0x55),	// Read trainer features enabled state

	    TRAINER_SPINDOWN_RESULT(0x5A),
	    TRAINER_SET_BRAKE_STRENGTH_FACTOR(0x5B),
	    TRAINER_INIT_BRAKE_ON_SPINDOWN(0x5C),
	    TRAINER_READ_BRAKE_STRENGTH_FACTOR(0x5D),
	    TRAINER_READ_CALIBRATION_CAPABILITIES(0x5E),
	    TRAINER_READ_MODEL_BRAKE_STRENGTH(0x5F),

	    KURT_SET_DRIVE_CIRCUMFERENCE(0x80),
	    KURT_SET_SPINDOWN_PARAMS(0x81),
	    KURT_SET_DRAG_PARAMS(0x82),
	    KURT_SET_MOMENT_OF_INERTIA(0x83),
	    KURT_SPINDOWN_RESULT(0x8A),
	    /**
	     * NULL (0xFF) is what fromCode returns for any byte with no matching constant.
	     */
	    NULL(0xFF);
		// @formatter:on

		@NonNull
		private static SparseArray<CPMCPW_OpCode> CODE_LOOKUP = new SparseArray<CPMCPW_OpCode>();

		/**
		 * One shared values() array, built once so that each lookup does not clone it again.
		 */
		@NonNull
		public static final CPMCPW_OpCode[] VALUES = values();

		static {
			// The static block runs after every constant exists, so each opcode is in the table
			// before fromCode can be called.
			for (CPMCPW_OpCode op : VALUES)
				CODE_LOOKUP.put(op.getCode(), op);
		} // populate code lookup table

		private final byte code;

		private CPMCPW_OpCode(int i) {
			// The code is stored as a byte so the encoders can drop it straight into a request
			// array or pass it to Encoder.uint8.
			code = (byte) i;
		}

		public byte getCode() {
			return code;
		}

		@NonNull
		public static CPMCPW_OpCode fromCode(int code) {
			// An unmapped code returns NULL rather than null, which matches the @NonNull contract
			// on this method.
			CPMCPW_OpCode result = CODE_LOOKUP.get(code);
			return (result != null) ? result : NULL;
		}
	}

}
