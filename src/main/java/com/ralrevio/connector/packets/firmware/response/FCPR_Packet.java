/*
 * Base for firmware control point responses. It decodes the response code common to all of them
 * and dispatches raw response bytes to the subclass for the op code being answered. The bytes
 * reaching here already exclude the leading RESPONSE op code, so offset 0 is the op code being
 * answered and offset 1 is the response code. Subclass constructors call this constructor first,
 * and some then check successfull() before reading their own fields, leaving zeros otherwise.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

public abstract class FCPR_Packet extends FCP_Packet {

    @NonNull
    private static final Logger L = new Logger("FCPR_Packet");

    //
    // WCP response packets begin with
    //
    // byte 1 - response to opcode
    // byte 2 - response code
    // byte 3 - encryption support
    // byte 4 - bootloader command version
    //
    protected static final byte WF_WFCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte WF_WFCP_RESPONSE_CODE_OFFSET = 1;
    protected static final byte WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET = 2;
    protected static final byte WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET = 3;
    @NonNull
    private final FCP_RspCodes rspCode;

    protected FCPR_Packet(@NonNull Packet.Type type, @NonNull byte[] data) {
        super(type);
        // A reply of one byte or less has no response code, so it is treated as an unspecified
        // error and successfull() returns false.
        if (data.length > WF_WFCP_RESPONSE_CODE_OFFSET) {
            rspCode = FCP_RspCodes.fromCode(data[WF_WFCP_RESPONSE_CODE_OFFSET]);
        } else {
            L.e("construct failed to decode rspCode");
            rspCode = FCP_RspCodes.UNSPECIFIED_ERROR;
        }
    }

    @NonNull
    public FCP_RspCodes getRspCode() {
        return rspCode;
    }

    /**
     * True only for code 0x01. Every other code, including RESERVED, counts as failure.
     */
    public boolean successfull() {
        return rspCode == FCP_RspCodes.SUCCESS;
    }

    @Nullable
    public static FCPR_Packet create(byte[] data) {

        // Returns null for null or one-byte input before any subclass is built.
        if (data == null || data.length <= WF_WFCP_RESPONSE_CODE_OFFSET) {
            L.e("create FCPR packet too short");
            return null;
        }

        // The byte is converted to unsigned first, because a raw byte of 0x80 is -128 in Java and
        // would never match GOTO_DFU_MODE (128).
        int opCode = Decode.uint8(data[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET]);

        switch (opCode) {
            case FCP_OpCode.END_TRANSFER:
                return new FCPR_EndTransferPacket(data);

            case FCP_OpCode.INIT_DATA_TRANSFER:
                return new FCPR_InitDataTansferPacket(data);

            case FCP_OpCode.GOTO_DFU_MODE:
                return new FCPR_GoToDfuModePacket(data);

            case FCP_OpCode.ENABLE_DEBUG:
                return new FCPR_EnableDebugPacket(data);

            case FCP_OpCode.GET_BOOTLOAD_VERSION:
                return new FCPR_BootloadVersionPacket(data);

            case FCP_OpCode.DISABLE_DEBUG:
                return new FCPR_DisableDebugPacket(data);

            case FCP_OpCode.ENABLE_JTAG:
                return new FCPR_EnableJTAGPacket(data);

            case FCP_OpCode.DISABLE_JTAG:
                return new FCPR_DisableJTAGPacket(data);

            case FCP_OpCode.READ_DEVICE_INFO:
                return new FCPR_ReadDeviceInfoPacket(data);

            case FCP_OpCode.SELF_TEST_COMMAND:
                return new FCPR_SelfTestCommandPacket(data);
        }

        // Any op code without a case here, such as DATA_PACKET or REBOOT, gives null after
        // logging.
        L.e("create unexpected FCPR op code", opCode);
        return null;
    }

    //
    // Response codes carried in the second byte of a response packet.
    // Unknown codes are treated as UNSPECIFIED_ERROR.
    //
    protected enum FCP_RspCodes {

        RESERVED(0x00),
        SUCCESS(0x01),
        UNSPECIFIED_ERROR(0x02),
        INIT_DATA_TRANSFER_FAILED(0x03),
        WRONG_STATE(0x04),
        OPCODE_NOT_SUPPORTED(0x05),
        NOT_READY(0x06),
        ENABLE_DEBUG_FAILED(0x07),
        AUTHENTICATION_FAILED(0x08),
        DEVICE_INFO_MISMATCH(0x09);

        /**
         * Cached because values() returns a new array on each call. fromCode scans it in
         * declaration order.
         */
        private static final FCP_RspCodes[] VALUES = FCP_RspCodes.values();
        private final byte code;

        FCP_RspCodes(int code) {
            // Narrowed to byte so it compares directly with the raw response byte. All the codes
            // are below 0x80, so none of them turns negative.
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }

        @NonNull
        public static FCP_RspCodes fromCode(byte code) {
            for (FCP_RspCodes value : VALUES) {
                if (value.getCode() == code) {
                    return value;
                }
            }
            return UNSPECIFIED_ERROR;
        }
    }

}
