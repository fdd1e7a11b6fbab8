package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Decodes a reply after its RESPONSE byte has been read. The layout is the opcode being answered,
 * then the result code, then parameters that depend on the opcode.
 */
public abstract class CPMCPSR_Packet extends CPMCPS_Packet {

    public static class CPMCPSR_RspCode {

        public static final int NULL = 0x00;

        /**
         * The operation completed successfully.
         */
        public static final int SUCCESS = 0x01;

        /**
         * Indicates that the opcode received from the client
         * is not supported by the server.
         */
        public static final int OPCODE_NOT_SUPPORTED = 0x02;

        /**
         * Indicates that the operation parameter received or the
         * data associated with it from the client is not supported
         * by the server
         */
        public static final int INVALID_PARAMETER = 0x03;

        /**
         * Indicates that the requested operation cannot be completed.
         */
        public static final int OPERATION_FAILED = 0x04;

        public static final int WF_CALIBRATION_ERROR = 0x05;

        @IntDef(flag = false, value = {
                CPMCPSR_RspCode.NULL,
                CPMCPSR_RspCode.SUCCESS,
                CPMCPSR_RspCode.OPCODE_NOT_SUPPORTED,
                CPMCPSR_RspCode.INVALID_PARAMETER,
                CPMCPSR_RspCode.OPERATION_FAILED,
                CPMCPSR_RspCode.WF_CALIBRATION_ERROR,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CPMCPSR_RspCodeEnum {
        }
    }

    private final int rspCode;

    /**
     * The result code is stored as given and is not checked against CPMCPSR_RspCode.
     */
    public CPMCPSR_Packet(@NonNull Type type, int rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * CPMCPSR_RspCode value.
     */
    public int getRspCode() {
        return rspCode;
    }

    @Nullable
    public static CPMCPSR_Packet create(@NonNull Decoder decoder) {

        // Read order is fixed: the answered opcode comes before the result code. Unknown opcodes
        // map to NULL and fall through to default.
        final CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(decoder.uint8());
        final int rspCode = decoder.uint8();

        switch (opCode) {
            case START_SENSOR_OFFSET_COMPENSATION:
                return new CPMCPSR_StartSensorOffsetPacket(rspCode, decoder);

            case SET_CRANK_LENGTH:
                // This response has no parameters, so the decoder is not passed on.
                return new CPMCPSR_SetCrankLengthPacket(rspCode);

            case REQUEST_CRANK_LENGTH:
                return new CPMCPSR_GetCrankLengthPacket(rspCode, decoder);

            // Replies to any other opcode give null, and their parameters stay unread.
            default:
                return null;
        }
    }

    /**
     * Only SUCCESS counts. NULL and every error code are failures.
     */
    public boolean success() {
        return rspCode == CPMCPSR_RspCode.SUCCESS;
    }
}
