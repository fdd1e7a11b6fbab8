/*
 * Parses DFU Control Point response notifications, where byte 0 echoes the request op code, byte 1
 * holds the response code and any parameters start at byte 2. create checks the length and picks a
 * subclass by the echoed op code. Each subclass constructor passes its bytes here, where the
 * response code is decoded once and kept for successfull and getRspCode.
 */
package com.ralrevio.connector.packets.dfu.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

public abstract class DFUCPR_Packet extends DFUCP_Packet {

    @NonNull
    private static final Logger L = new Logger("DFUCPR_Packet");

    /**
     * Byte layout shared by all responses; subclasses read their parameters from
     * DFUCP_RESPONSE_PARAMS_OFFSET onward.
     */
    protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int DFUCP_RESPONSE_CODE_OFFSET = 1;
    protected static final int DFUCP_RESPONSE_PARAMS_OFFSET = 2;

    /**
     * DFUCPR_RspCode
     * <p>
     * The valid response codes for the DFU Control Point
     */
    public enum DFUCPR_RspCode {

        /**
         * Invalid code
         */
        NULL(0x00),

        /**
         * Success
         */
        SUCCESS(0x01),

        /**
         * Invalid state, operation not permitted
         */
        INVALID_STATE(0x02),

        /**
         * Operation not supported or unknown
         */
        NOT_SUPPORTED(0x03),

        /**
         * Data size exceeds limit
         */
        SIZE_EXCEEDS_LIMIT(0x04),

        /**
         * CRC Error
         */
        CRC_ERROR(0x05),

        /**
         * Operation Failed
         */
        OPERATION_FAILED(0x06),

        /**
         * unspecified (used as default)
         */
        UNSPECIFIED_ERROR(0xFF);

        /**
         * Cached once because values() builds a new array on every call.
         */
        private static final DFUCPR_RspCode[] VALUES = DFUCPR_RspCode.values();

        private final byte code;

        DFUCPR_RspCode(int c) {
            code = (byte) c;
        }

        public byte getCode() {
            return code;
        }

        @NonNull
        public static DFUCPR_RspCode fromCode(byte code) {
            // Linear search over the constants; a byte with no match, such as 0x09, maps to
            // UNSPECIFIED_ERROR, so the result is never null. 0xFF matches because both sides are
            // the same signed byte, -1.
            for (DFUCPR_RspCode v : VALUES) if (v.getCode() == code) return v;
            return UNSPECIFIED_ERROR;
        }
    }

    private final @NonNull DFUCPR_RspCode rspCode;

    public DFUCPR_Packet(@NonNull Packet.Type type, @NonNull byte[] bytes) {
        super(type);

        // Requires at least two bytes; create checks this before any subclass is built.
        rspCode = DFUCPR_RspCode.fromCode(bytes[DFUCP_RESPONSE_CODE_OFFSET]);
    }

    /**
     * Checks if it was a successful request.
     *
     * @return boolean.
     */
    public boolean successfull() {
        return rspCode == DFUCPR_RspCode.SUCCESS;
    }

    @NonNull
    public DFUCPR_RspCode getRspCode() {
        return rspCode;
    }

    @Nullable
    public static DFUCPR_Packet create(@NonNull byte[] bytes) {
        // An empty or single-byte array has no response code, so it is rejected here rather than
        // failing with an index error in the constructor.
        if (bytes.length <= DFUCP_RESPONSE_CODE_OFFSET) {
            L.e("create invalid packet length", bytes.length);
            return null;
        }
        byte opCode = bytes[DFUCP_RESPONSE_TO_OPCODE_OFFSET];
        switch (opCode) {
            case 0x01:
                return new DFUCPR_StartDfuPacket(bytes);
            case 0x02:
                return new DFUCPR_InitDfuParamsPacket(bytes);
            case 0x03:
                return new DFUCPR_RecieveFirmwareImagePacket(bytes);
            case 0x04:
                return new DFUCPR_ValidateFirmwarePacket(bytes);
            case 0x07:
                return new DFUCPR_ReportReceivedSizePacket(bytes);
            // Op codes 0x05, 0x06 and any other unlisted value end here and yield null.
            default:
                L.e("create unexpected FCPR op code", (int) opCode);
                return null;
        }
    }
}
