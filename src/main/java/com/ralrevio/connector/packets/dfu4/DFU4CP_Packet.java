/*
 * Decodes DFU 4 Control Point messages read through a Decoder: the first byte is looked up as an
 * op code and the remaining bytes are copied out as parameters. create then dispatches on the op
 * code, handing response-code messages to the response parser and building receipt-notification,
 * DFU-info and product-info packets after checking the parameter length each constructor reads.
 * The two enums map wire bytes to named codes and back.
 */
package com.ralrevio.connector.packets.dfu4;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;

public abstract class DFU4CP_Packet extends Packet {

    @NonNull
    private static final Logger L = new Logger("DFU4CP_Packet");

    /**
     * DFU4CP_OpCode
     * <p>
     * The valid op codes for the DFU 4 Control Point Characteristic
     */
    public enum DFU4CP_OpCode {

        /**
         * Invalid code
         */
        NULL(0x00),

        /**
         * Start DFU procedure
         */
        START_DFU(0x01),

        /**
         * Initialize DFU parameters
         */
        INIT_DFU_PARAMS(0x02),

        /**
         * Receive firmware image
         */
        RECEIVE_FIRMWARE_IMAGE(0x03),

        /**
         * Validate firmware
         */
        VALIDATE_FIRMWARE(0x04),

        /**
         * Activate image and reset
         */
        ACTIVATE_AND_RESET(0x05),

        /**
         * Reset System
         */
        RESET_SYSTEM(0x06),

        /**
         * Report Received Image Size
         */
        REPORT_RECEIVED_SIZE(0x07),

        /**
         * Request buffer receipt notifications
         */
        RECEIPT_NOTIFICATION_REQUEST(0x08),

        /**
         * Response Code - sent in response to DFU4 packets
         */
        RESPONSE_CODE(0x10),

        /**
         * Receipt Notification - reports the number of bytes received.
         */
        RECEIPT_NOTIFICATION(0x11),

        /**
         * Request DFU Device Info
         */
        REQUEST_DFU_INFO(0x30),

        /**
         * Request Product Info
         */
        REQUEST_PRODUCT_INFO(0x31),

        /**
         * Exit DFU Mode.
         */
        EXIT_DFU(0x32),;

        /**
         * Cached so fromCode does not allocate a fresh array through values() on each lookup.
         */
        @NonNull
        private static final DFU4CP_OpCode[] VALUES = DFU4CP_OpCode.values();

        private final byte code;

        DFU4CP_OpCode(int c) {
            code = (byte) c;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Compares the stored byte with an int; every code here is below 0x80, so the byte widens
         * to the same positive value. An unmatched value returns the NULL constant, not null.
         */
        @Nullable
        public static DFU4CP_OpCode fromCode(int c) {
            for (DFU4CP_OpCode v : VALUES) {
                if (v.getCode() == c) return v;
            }
            return NULL;
        }
    }

    /**
     * DFU4CP_ReqCode
     * <p>
     * The valid request codes for the DFU 4 Control Point Characteristic.
     */
    public enum DFU4CP_ReqCode {

        NULL(0x00),
        REQ_OP_CODE_SD(0x01),
        REQ_OP_CODE_BL(0x02),
        REQ_OP_CODE_SD_AND_BL(0x03),
        REQ_OP_CODE_APP(0x04);

        @NonNull
        private static final DFU4CP_ReqCode[] VALUES = DFU4CP_ReqCode.values();

        private final byte code;

        DFU4CP_ReqCode(int c) {
            code = (byte) c;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Same lookup as DFU4CP_OpCode.fromCode; an unmatched value yields NULL.
         */
        @Nullable
        public static DFU4CP_ReqCode fromCode(int c) {
            for (DFU4CP_ReqCode v : VALUES) {
                if (v.getCode() == c) return v;
            }
            return NULL;
        }
    }

    public DFU4CP_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    public static DFU4CP_Packet create(@NonNull Decoder decoder) {
        // The op code is the first value read; copyRemaining below takes everything after it.
        int opCode = decoder.uint8();

        DFU4CP_OpCode dfuOpCode = DFU4CP_OpCode.fromCode(opCode);

        if (dfuOpCode == null) {
            L.e("create invalid opCode", opCode);
            return null;
        }

        // Copied after the op code so each branch receives only the parameter bytes, indexed from
        // 0.
        byte[] params = decoder.copyRemaining();

        switch (dfuOpCode) {
            case START_DFU:
                break;
            case RESPONSE_CODE:
                // Response-code messages are parsed by DFU4CPR_Packet.create from the bytes after
                // this op code.
                return DFU4CPR_Packet.create(params);
            case RECEIPT_NOTIFICATION:
                // Four bytes are needed because the constructor reads a 32-bit count from
                // params[0] to params[3]; a shorter message is logged and dropped.
                if (params.length < 4) {
                    L.e("create invalid params length", params.length);
                    return null;
                }
                return new DFU4CP_ReceiptNotificationPacket(params);
            case INIT_DFU_PARAMS:
                break;
            case RECEIVE_FIRMWARE_IMAGE:
                break;
            case VALIDATE_FIRMWARE:
                break;
            case ACTIVATE_AND_RESET:
                break;
            case RESET_SYSTEM:
                break;
            case REPORT_RECEIVED_SIZE:
                break;
            case RECEIPT_NOTIFICATION_REQUEST:
                break;
            case REQUEST_DFU_INFO:
                // The DFU-info constructor reads params[0] to params[3], one byte per field.
                if (params.length < 4) {
                    L.e("create invalid params length", params.length);
                    return null;
                }
                return new DFU4CP_RequestDfuInfoPacket(params);
            case REQUEST_PRODUCT_INFO:
                // Three bytes cover the two-byte product id and the hardware version; the later
                // fields are optional and defaulted by the constructor when fewer than eight bytes
                // arrive.
                if (params.length < 3) {
                    L.e("create invalid params length", params.length);
                    return null;
                }
                return new DFU4CP_RequestProductInfoPacket(params);
            case NULL:
                break;
            case EXIT_DFU:
                break;
            default:
                break;
        }
        // Op codes without a returning case, including START_DFU, EXIT_DFU and NULL for unknown
        // values, produce null.
        return null;
    }
}
