/*
 * Abstract base for control-point response packets, each carrying the response code the device
 * sent back. The static create reads an op code byte and a response code byte, then picks the
 * subclass from the op code and passes the same decoder on. Only the settings and control-features
 * subclasses read further bytes from it. GCCCP_RspCode turns a response code into a success test
 * or an FEControl error for callers.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class GCCCPR_Packet extends GCCCP_Packet {

    @NonNull
    private static final Logger L = new Logger("GCCCPR_Packet");

    /**
     * Holds the response codes and the helpers that interpret them; the helpers take a raw int, so
     * any value can be passed in.
     */
    public static class GCCCP_RspCode {

        /**
         * NONE has no case of its own in getFEControlError, so it maps to OTHER there.
         */
        public static final int NONE = 0x00;

        /**
         * The request was successfully completed.
         */
        public static final int SUCCESS = 0x01;

        /**
         * The request contained an op code that is not supported.
         */
        public static final int OP_CODE_NOT_SUPPORTED = 0x02;

        /**
         * The request contained an invalid parameter.
         */
        public static final int INVALID_PARAMETER = 0x03;

        /**
         * The requested operation failed.
         */
        public static final int OPERATION_FAILED = 0x04;

        /**
         * INVALID_STATE is one of only two codes with its own FEControl error; the other is
         * INVALID_PARAMETER.
         */
        public static final int INVALID_STATE = 0x05;

        /**
         * Returns null only for SUCCESS. INVALID_PARAMETER and INVALID_STATE get matching errors,
         * and every other value, including NONE, OP_CODE_NOT_SUPPORTED, OPERATION_FAILED and
         * unlisted ones such as 0x09, maps to OTHER.
         */
        @Nullable // If not failed
        public static FEControl.FEControlError getFEControlError(int rspCode) {
            switch (rspCode) {
                case SUCCESS:
                    return null;
                case INVALID_PARAMETER:
                    return FEControl.FEControlError.INVALID_PARAMETER;
                case INVALID_STATE:
                    return FEControl.FEControlError.INVALID_STATE;
                default:
                    return FEControl.FEControlError.OTHER;
            }
        }

        /**
         * Only 0x01 counts as success; NONE (0x00) is treated as failure.
         */
        public static boolean success(int rspCode) {
            return rspCode == SUCCESS;
        }

        /**
         * The annotation has source retention, so it only guides compile-time checks and does not
         * validate decoded values at run time.
         */
        @IntDef({
                NONE,
                SUCCESS,
                OP_CODE_NOT_SUPPORTED,
                INVALID_PARAMETER,
                OPERATION_FAILED,
                INVALID_STATE
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface GCCCP_RspCodeEnum {
        }
    }

    /**
     * Stored exactly as decoded, so it may hold values outside GCCCP_RspCodeEnum.
     */
    private final int rspCode;

    protected GCCCPR_Packet(@NonNull Packet.Type type, int rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * The int field is autoboxed, so the result is never null here.
     */
    public Integer getRspCode() {
        return rspCode;
    }

    public boolean success() {
        return GCCCPR_Packet.GCCCP_RspCode.success(rspCode);
    }

    /**
     * The op code must come first and the response code second. Any payload stays in the decoder
     * for the chosen constructor, so reading order here fixes what each subclass sees. Unknown or
     * unhandled op codes yield null.
     */
    @Nullable
    public static GCCCPR_Packet create(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        // The unsigned byte is narrowed to a signed byte. That is harmless for the labels below,
        // which all lie between 0x01 and 0x7D, but an op code of 0x80 or above would become
        // negative.
        final byte opCode = (byte) decoder.uint8();
        final int rspCode = decoder.uint8();

        switch (opCode) {
            case 0x01:
                return new GCCCPR_GetControlFeaturesPacket(rspCode, decoder);
            case 0x0a:
                return new GCCCPR_ResetPacket(rspCode);
            case 0x0b:
            case 0x0c:
            case 0x0d:
            case 0x0e:
                // Op codes 0x0b to 0x0e carry no payload; the op code alone selects the
                // workout-control type.
                return new GCCCPR_WorkoutControlPacket(rspCode, GCControl.GCWorkoutControlType.fromOpCode(opCode));
            case 0x15:
            case 0x17:
            case 0x19:
            case 0x1b:
            case 0x1d:
            case 0x47:
            case 0x49:
                // These set-value op codes also read no payload; the response code and the setting
                // type taken from the op code are all that is kept.
                return new GCCCPR_SetValuePacket(rspCode, GCControl.GCSettingControlType.fromOpCode(opCode));
            case 0x16:
            case 0x18:
            case 0x1a:
            case 0x1c:
            case 0x1e:
                // The signed byte is widened to int for logging, so 0x1e logs as 30.
                L.i("create opCode", (int) opCode, "not yet supported");
                Logger.assert_(GCCCP_Packet.GCCCP_OpCode.toString(opCode));
                return null;
            case 0x48:
            case 0x4a:
                L.i("create opCode", (int) opCode, "not yet supported");
                Logger.assert_(GCCCP_Packet.GCCCP_OpCode.toString(opCode));
                return null;
            case 0x65:
                return new GCCCPR_GetSpeedSettingsPacket(rspCode, decoder);
            case 0x66:
                return new GCCCPR_GetInclineSettingsPacket(rspCode, decoder);
            case 0x67:
                return new GCCCPR_GetResistanceSettingsPacket(rspCode, decoder);
            case 0x68:
                return new GCCCPR_GetTargetPowerSettingsPacket(rspCode, decoder);
            case 0x69:
                return new GCCCPR_GetTargetHeartRateSettingsPacket(rspCode, decoder);
            case 0x7D:
                return new GCCCPR_GetIndoorBikeValueSettingsPacket(rspCode, decoder);
            // Any op code not listed, such as 0x02, is passed by name to Logger.assert_ before
            // null is returned.
            default:
                Logger.assert_(GCCCP_Packet.GCCCP_OpCode.toString(opCode));
                return null;
        }
    }
}
