/*
 * Decodes control-point notifications. create reads the first byte as an opcode, and only the
 * RESPONSE code 0x20 is passed on to CPMCPSR_Packet.create. That method reads the opcode being
 * answered and the response code, then picks the concrete reply class. Any other opcode is logged
 * and yields null. CPMCPS_OpCode maps byte codes to constants in both directions, and the request
 * encoders in the reply classes use its codes as their first byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * CPS Control Point packet.
 */
public abstract class CPMCPS_Packet extends Packet {

    /**
     * Byte positions within a response: the opcode being answered, then the response code, then
     * the parameters. The WF error offset and WF params offset each sit one field later.
     */
    protected static final byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0x0;
    protected static final byte CPMCP_RESPONSE_CODE_OFFSET = 0x1;
    protected static final byte CPMCP_RESPONSE_PARAMETER_OFFSET = 0x2;

    protected static final byte CPMCP_RESPONSE_WF_ERROR_OFFSET = 0x2;
    protected static final byte CPMCP_RESPONSE_WF_PARAMS_OFFSET = 0x3;

    @NonNull
    private final static Logger L = new Logger("CPMCPS_Packet");

    public static enum CPMCPS_OpCode {
        NULL(0x00),
        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),
        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),
        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),
        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),
        SET_SPAN_LENGTH(0x0A),
        REQUEST_SPAN_LENGTH(0x0B),
        START_SENSOR_OFFSET_COMPENSATION(0x0C),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
        REQUEST_SENSOR_SAMPLING_RATE(0x0E),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0F),
        RESPONSE(0x20);

        @NonNull
        private static final CPMCPS_OpCode[] values = CPMCPS_OpCode.values();

        @NonNull
        private final static SparseArray<CPMCPS_OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            // The lookup is built once, when the enum class loads. Every code is distinct and
            // below 0x80, so each int key maps to exactly one constant.
            for (CPMCPS_OpCode rc : values) {
                CODE_LOOKUP.put((int) rc.getCode(), rc);
            }
        }

        private final byte code;

        private CPMCPS_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        @NonNull
        public static CPMCPS_OpCode fromCode(int value) {
            CPMCPS_OpCode rc = CODE_LOOKUP.get(value);
            // Unknown codes fall back to NULL, so callers can switch on a value that is never
            // null. For example, 0x10 gives NULL.
            return rc != null ? rc : NULL;
        }
    }

    public CPMCPS_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    public static CPMCPS_Packet create(@NonNull Decoder decoder) {

        final int opCodeInt = decoder.uint8();
        final CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(opCodeInt);

        switch (opCode) {
            case RESPONSE:
                return CPMCPSR_Packet.create(decoder);

            default:
                L.e("create unrecognized op code", opCode, opCodeInt);
                return null;
        }
    }
}
