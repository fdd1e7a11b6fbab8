/*
 * Abstract base for user-data channel packets. It holds the type-code and op-code constants that
 * this channel's decoders and request encoders share. create reads the leading type byte and hands
 * the rest of the decoder to the event or response factory. Any other type byte yields null.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class GCUDCP_Packet extends Packet {

    /**
     * The first byte of every incoming packet on this channel tells an unsolicited event from a
     * response to a request.
     */
    public static class UDCP_TypeCode {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({EVENT_PACKET, RESPONSE_PACKET})
        public @interface UDCP_TypeCodeEnum {
        }

        public static final int EVENT_PACKET = 0xFD;
        public static final int RESPONSE_PACKET = 0xFE;
    }

    /**
     * These op codes are the first byte of outgoing requests, such as the user-info update and the
     * upload-issues fetch built in this package.
     */
    public static class GCUDCP_OpCode {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NONE, UPDATE_USER_INFO, REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS, BEGIN_UPLOAD, SEND_UPLOAD_CHUNK,
                FINISH_UPLOAD, CANCEL_UPLOAD, REQUEST_UPLOAD_PROCESSING_STATUS, BEGIN_UPLOAD_ISSUES_FETCH,
                CANCEL_UPLOAD_ISSUES_FETCH})
        public @interface GCUDCP_OpCodeEnum {
        }

        public static final int NONE = 0x00;
        public static final int UPDATE_USER_INFO = 0x01;

        public static final int REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS = 0x0B;

        public static final int BEGIN_UPLOAD = 0x1F;
        public static final int SEND_UPLOAD_CHUNK = 0x20;
        public static final int FINISH_UPLOAD = 0x21;
        public static final int CANCEL_UPLOAD = 0x23;

        public static final int REQUEST_UPLOAD_PROCESSING_STATUS = 0x24;

        public static final int BEGIN_UPLOAD_ISSUES_FETCH = 0x33;
        public static final int CANCEL_UPLOAD_ISSUES_FETCH = 0x34;
    }

    protected GCUDCP_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    public static GCUDCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {

        // The type byte is consumed here, so each subclass factory starts reading at the byte that
        // follows it.
        int typecode = decoder.uint8();
        switch (typecode) {
            case UDCP_TypeCode.EVENT_PACKET:
                return GCUDCPE_Packet.create(decoder);

            case UDCP_TypeCode.RESPONSE_PACKET:
                return GCUDCPR_Packet.create(decoder);

            default:
                // An unknown type byte gives null without logging, so callers must handle null.
                return null;
        }
    }
}
