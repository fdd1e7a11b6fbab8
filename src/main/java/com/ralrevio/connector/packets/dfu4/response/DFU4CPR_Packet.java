/*
 * Parses DFU 4 control point responses. create checks the length, reads which op code is being
 * answered and hands the bytes to the matching subclass, whose constructor passes them to this
 * base to read the response code. Subclasses then read their own parameters from
 * DFU4CP_RESPONSE_PARAMS_OFFSET onward, usually only on success. Unknown op codes and too-short
 * arrays both log an error and yield null.
 */
package com.ralrevio.connector.packets.dfu4.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Base for DFU 4 control point responses. The parameters after the RESPONSE_CODE op code are:
 * [0] the op code being answered, [1] the response code, [2..] optional parameters.
 */
public abstract class DFU4CPR_Packet extends DFU4CP_Packet {

    @NonNull
    private static final Logger L = new Logger("DFU4CPR_Packet");

    protected static final int DFU4CP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int DFU4CP_RESPONSE_CODE_OFFSET = 1;
    protected static final int DFU4CP_RESPONSE_PARAMS_OFFSET = 2;

    /**
     * The valid response codes for the DFU 4 Control Point.
     */
    public enum DFU4CPR_RspCode {

        NULL(0x00),
        SUCCESS(0x01),
        INVALID_STATE(0x02),
        NOT_SUPPORTED(0x03),
        SIZE_EXCEEDS_LIMIT(0x04),
        CRC_ERROR(0x05),
        OPERATION_FAILED(0x06),
        UNSPECIFIED_ERROR(0xFF);

        /**
         * The array is cached once because values() returns a new array on every call, and
         * fromCode scans it for each response.
         */
        private static final DFU4CPR_RspCode[] VALUES = DFU4CPR_RspCode.values();

        private final byte code;

        DFU4CPR_RspCode(int c) {
            // The code is stored as a signed byte so it compares directly with the raw byte:
            // UNSPECIFIED_ERROR's 0xFF becomes -1, the same as an incoming 0xFF.
            code = (byte) c;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Unlisted codes map to UNSPECIFIED_ERROR, never null.
         */
        @NonNull
        public static DFU4CPR_RspCode fromCode(byte code) {
            // The scan is linear. For example, 0x01 gives SUCCESS, 0x00 gives NULL rather than
            // SUCCESS, and 0x07 falls through to the default.
            for (DFU4CPR_RspCode v : VALUES) if (v.getCode() == code) return v;
            return UNSPECIFIED_ERROR;
        }
    }

    @NonNull
    private final DFU4CPR_RspCode rspCode;

    public DFU4CPR_Packet(@NonNull Packet.Type type, @NonNull byte[] bytes) {
        super(type);
        // create() checks the length before calling any subclass constructor.
        rspCode = DFU4CPR_RspCode.fromCode(bytes[DFU4CP_RESPONSE_CODE_OFFSET]);
    }

    public boolean successfull() {
        return rspCode == DFU4CPR_RspCode.SUCCESS;
    }

    @NonNull
    public DFU4CPR_RspCode getRspCode() {
        return rspCode;
    }

    @Nullable
    public static DFU4CPR_Packet create(@NonNull byte[] bytes) {
        // A response needs at least two bytes, the answered op code and the response code, so one
        // byte or an empty array is rejected here.
        if (bytes.length <= DFU4CP_RESPONSE_CODE_OFFSET) {
            L.e("create invalid packet length", bytes.length);
            return null;
        }
        final DFU4CP_OpCode opCode = DFU4CP_OpCode.fromCode(bytes[DFU4CP_RESPONSE_TO_OPCODE_OFFSET]);
        switch (opCode) {
            case START_DFU:
                return new DFU4CPR_StartDfuPacket(bytes);
            case INIT_DFU_PARAMS:
                return new DFU4CPR_InitDfuParamsPacket(bytes);
            case RECEIVE_FIRMWARE_IMAGE:
                return new DFU4CPR_RecieveFirmwareImagePacket(bytes);
            case VALIDATE_FIRMWARE:
                return new DFU4CPR_ValidateFirmwarePacket(bytes);
            case REPORT_RECEIVED_SIZE:
                return new DFU4CPR_ReportReceivedSizePacket(bytes);
            default:
                L.e("create unexpected DFU4CPR op code", opCode);
                return null;
        }
    }
}
