/*
 * Entry point for decoding ATCP messages. create reads one leading type byte and maps it to
 * EVENT_PACKET (0xFD) or RESPONSE_PACKET (0xFE). It then hands the same Decoder to the event or
 * response factory to read the rest. Both enums map wire codes to constants by a linear search
 * over a cached VALUES array, returning null or a caller-given default for unknown codes. The op
 * codes are what the request encoders in this package write as their first byte.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class ATCP_Packet extends Packet {
    public static enum ATCP_TypeCode {
        EVENT_PACKET(0xFD), //
        RESPONSE_PACKET(0xFE), //

        ;

        @NonNull
        public static final ATCP_TypeCode[] VALUES = values();

        private final int code;

        private ATCP_TypeCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        // ///////////////////////////////////////////////////////////////////////////////////////
        // Static
        // ///////////////////////////////////////////////////////////////////////////////////////

        @NonNull
        public static ATCP_TypeCode fromCode(int code, @NonNull ATCP_TypeCode defaultTypeCode) {
            // Wraps the nullable lookup so callers that need a non-null result can choose the
            // fallback, for example a default constant for unknown bytes.
            ATCP_TypeCode typeCode = fromCode(code);
            return typeCode == null ? defaultTypeCode : typeCode;
        }

        @Nullable
        public static ATCP_TypeCode fromCode(int code) {
            // Linear scan over every constant; the first one whose code equals the argument is
            // returned.
            for (ATCP_TypeCode typeCode : VALUES) {
                if (typeCode.code == code)
                    return typeCode;
            }
            return null;
        }
    }

    public static enum ATCP_OpCode {

        GET_HUB_HEIGHT(0x01),
        SET_HUB_HEIGHT(0x02),

        GET_WHEEL_BASE(0x03),
        SET_WHEEL_BASE(0x04),

        
        /**
         * These codes are written in decimal, unlike the hex values above; 101 is 0x65.
         */
        GET_TARGET_TILT(101),
        SET_TARGET_TILT(102),
        
        GET_TILT_MODE(103),
        GET_TILT(104),
        GET_TILT_LIMITS(105),
        

        ;

        @NonNull
        public static final ATCP_OpCode[] VALUES = values();

        private final int code;

        private ATCP_OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        // ///////////////////////////////////////////////////////////////////////////////////////
        // Static
        // ///////////////////////////////////////////////////////////////////////////////////////

        @NonNull
        public static ATCP_OpCode fromCode(int code, @NonNull ATCP_OpCode defaultOpCode) {
            ATCP_OpCode op = fromCode(code);
            return op == null ? defaultOpCode : op;
        }

        @Nullable
        public static ATCP_OpCode fromCode(int code) {
            // Same search as for type codes; an unknown op code returns null rather than throwing.
            for (ATCP_OpCode op : VALUES) {
                if (op.code == code)
                    return op;
            }
            return null;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private static final Logger L = new Logger("ATCP_Packet");

    protected ATCP_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    public static ATCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        // Consumes exactly one byte, so each sub-factory receives the decoder positioned just
        // after the type byte.
        int rawTypeCode = decoder.uint8();
        ATCP_TypeCode ATCPTypeCode = ATCP_TypeCode.fromCode(rawTypeCode);
        // An unrecognised type byte, such as 0xFC, is logged and returns null, so callers of
        // create must handle a null packet.
        if (ATCPTypeCode == null) {
            L.e("create invalid type code", rawTypeCode);
            return null;
        }
        switch (ATCPTypeCode) {
            case EVENT_PACKET:
                return ATCPE_Packet.create(decoder);
            case RESPONSE_PACKET:
                return ATCPR_Packet.create(decoder);
            // Cannot be reached with the two current constants; it only fires if a constant is
            // added without a matching case.
            default:
                Logger.assert_("Unexpected type code " + ATCPTypeCode);
                return null;
        }
    }
}
