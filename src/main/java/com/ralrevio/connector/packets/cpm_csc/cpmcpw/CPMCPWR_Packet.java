/*
 * Base type and dispatcher for replies to CPMCPW commands. decode reads an echoed opcode and a
 * response code, and drops replies whose code says the opcode is unsupported. Otherwise it builds
 * the subclass matching the opcode and hands over the decoder, so subclasses with parameters keep
 * reading from where decode stopped. Every resulting packet stores its response code, error codes
 * included, so callers check success() before trusting parsed values. CPMCPWR_RspCode maps wire
 * bytes to codes and never yields null.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet {

    @NonNull
    private static final Logger L = new Logger("CPMCPWR_Packet");

    /**
     * Byte positions inside a reply: the echoed opcode, the response code, an error byte, then the
     * start of parameters. decode reads the first two in this order.
     */
    protected static final byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte WCPMCP_RESPONSE_CODE_OFFSET = 1;
    protected static final byte WCPMCP_RESPONSE_ERROR_OFFSET = 2;
    protected static final byte WCPMCP_RESPONSE_PARAMS_OFFSET = 3;

	@NonNull private final CPMCPWR_RspCode mResponseCode;

	protected CPMCPWR_Packet(@NonNull Packet.Type type, @NonNull CPMCPWR_RspCode rspCode) {
		super(type);
		mResponseCode = rspCode;
	}

	public CPMCPWR_RspCode getRspCode() {
		return mResponseCode;
	}
	
	/**
	 * True only for SUCCESS. Every other code counts as failure, including RESERVED and an unknown
	 * byte mapped to UNSPECIFIED_ERROR.
	 */
	public boolean success() {
		return mResponseCode.success();
	}

    @Nullable
    public static CPMCPWR_Packet decode(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        final CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(decoder.uint8());
        // fromCode never returns null, so rspCode is used below without a null check; an unknown
        // byte becomes UNSPECIFIED_ERROR.
        final CPMCPWR_RspCode rspCode = CPMCPWR_RspCode.fromCode(decoder.uint8());
        
        // Unsupported-opcode replies produce no packet at all, not a failed one, and are logged
        // only as warnings.
        if (rspCode == CPMCPWR_RspCode.OPCODE_NOT_SUPPORTED) {
            L.w("decode OPCODE_NOT_SUPPORTED");
            return null;
        }
        
        if (rspCode.success()) {
            int param1Byte = decoder.uint8();
            CPMCPWR_RspCode rspCode2 = CPMCPWR_RspCode.fromCode(param1Byte & 0x7f);
            int param1 = param1Byte & 0x80;
        }
        
        // Each opcode maps to one subclass. Subclasses given the decoder parse their own
        // parameters from the remaining bytes; the others hold only the response code. Unlisted
        // opcodes are logged and yield null.
        switch (opCode) {
        	case FACTORY_CALIBRATE: 				return new CPMCPWR_FactoryCalibratePacket(rspCode, decoder);
        	case ENABLE_ANT_RADIO: 					return new CPMCPWR_EnableAntRadioPacket(rspCode);
        	case SET_SLOPE: 						return new CPMCPWR_SetSlopePacket(rspCode);
        	case SET_TEMP_SLOPE: 					return new CPMCPWR_SetTempSlopePacket(rspCode);
        	case ASSIGN_DEVICE_INFO: 				return new CPMCPWR_AssignDeviceInfoPacket(rspCode, decoder);
        	case READ_TEMPERATURE:                  return new CPMCPWR_ReadTemperaturePacket(rspCode, decoder);
        	case READ_ACCELEROMETER:                return new CPMCPWR_ReadAcceleromoterPacket(rspCode, decoder);
            case TRAINER_SET_RESISTANCE_MODE:       return new CPMCPWR_SetModeResPacket(rspCode, decoder);
            case TRAINER_SET_STANDARD_MODE:         return new CPMCPWR_SetModeStdPacket(rspCode, decoder);
            case TRAINER_SET_ERG_MODE:              return new CPMCPWR_SetModeErgPacket(rspCode, decoder);
            case TRAINER_SET_SIM_MODE:              return new CPMCPWR_SetModeSimPacket(rspCode);
            case TRAINER_SET_FTP_MODE:              return new CPMCPWR_SetModeFtpPacket(rspCode, decoder);
        	case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:	return new CPMCPWR_SetRollingResistancePacket(rspCode);
        	case TRAINER_SET_C:                     return new CPMCPWR_SetWindResistancePacket(rspCode);
        	case TRAINER_SET_GRADE:                 return new CPMCPWR_SetGradePacket(rspCode);
        	case TRAINER_SET_WIND_SPEED:            return new CPMCPWR_SetWindSpeedPacket(rspCode);
        	case TRAINER_SET_WHEEL_CIRCUMFERENCE:   return new CPMCPWR_SetWheelCircumferencePacket(rspCode);
        	case TRAINER_READ_MODE:                 return new CPMCPWR_ReadModePacket(rspCode, decoder);
        	case TRAINER_INIT_SPINDOWN:             return new CPMCPWR_InitSpindownPacket(rspCode);
        	case TRAINER_INIT_BRAKE_ON_SPINDOWN:    return new CPMCPWR_InitSpindownBrakeOnPacket(rspCode);
        	case TRAINER_READ_MODEL_BRAKE_STRENGTH: return new CPMCPWR_ReadModelBrakeStrengthPacket(rspCode, decoder);
        	case TRAINER_READ_BRAKE_STRENGTH_FACTOR: return new CPMCPWR_ReadBrakeStrengthFactorPacket(rspCode, decoder);
        	case TRAINER_READ_CALIBRATION_CAPABILITIES: return new CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket(rspCode, decoder);
        	case TRAINER_TEST_OP: return new CPMCPWR_TestOpPacket(rspCode);
        	case READ_CALIBRATION: return new CPMCPWR_ReadCalibrationPacket(rspCode, decoder);
        	case READ_DEVICE_INFO: return new CPMCPWR_ReadDeviceInfoPacket(rspCode, decoder);
        	case READ_DEVICE_CAPABILITIES: return new CPMCPWR_ReadDeviceCapabilitiesPacket(rspCode, decoder);
        	case TRAINER_SET_BRAKE_STRENGTH_FACTOR: return new CPMCPWR_SetBrakeStrengthFactorPacket(rspCode, decoder);
        	case TRAINER_SET_FEATURE_ENABLED_STATE: return new CPMCPWR_SetTrainerFeatureEnabledPacket(rspCode, decoder);
        	case TRAINER_READ_FEATURE_ENABLED_STATE: return new CPMCPWR_ReadTrainerFeatureEnabledPacket(rspCode, decoder);
            default:
                L.e("create unexpected inner op code", opCode);
                return null;
        }
    }

    protected enum CPMCPWR_RspCode {
        RESERVED(0x00),
        SUCCESS(0x01),
        OPCODE_NOT_SUPPORTED(0x02),
        UNSPECIFIED_ERROR(0x03),
        AUTHENTICATE_FAILED(0x04),
        CALIBRATION_ERROR(0x05),
        /**
         * Every code fits in 0x00 to 0x7f, so widening the stored byte to int in fromCode keeps
         * its value. A code of 0x80 or more would widen to a negative number and never match an
         * unsigned input.
         */
        TRAINER_ERROR(0x40);

        /**
         * values() returns a fresh array on each call, so the array is cached once and reused for
         * lookups.
         */
        @NonNull
        private static final CPMCPWR_RspCode[] VALUES = CPMCPWR_RspCode.values();

        private final byte mCode;

        CPMCPWR_RspCode(int code) {
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        @NonNull
        public static CPMCPWR_RspCode fromCode(int code) {
            // Linear scan over the few codes. For example, 0x40 returns TRAINER_ERROR, while 0x07
            // matches nothing, is logged, and falls back to UNSPECIFIED_ERROR.
            for (CPMCPWR_RspCode rspCode : VALUES) {
                if (rspCode.getCode() == code)
                    return rspCode;
            }
            L.e("Unrecognized code " + code);
            return UNSPECIFIED_ERROR;
        }
    }
}
