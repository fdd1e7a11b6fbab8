/*
 * Dispatches a control point response to its subclass by the op code it answers. create reads the
 * op code and then the response code, and passes the decoder on so that each subclass reads only
 * its own data. The response code is stored here in the base class and is shared by every subclass
 * through getRspCode.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A response of the user-data control point: after the response type byte come the op code
 * answered and the response code, then what that op code returns.
 */
public abstract class GCUDCPR_Packet extends GCUDCP_Packet {

    @NonNull
    private static final Logger L = new Logger("GCUDCPR_Packet");

    public static class GCUDCP_RspCode {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NONE, SUCCESS, NOT_SUPPORTED, INVALID_PARAMETER, FAILED})
        public @interface GCUDCP_RspCodeEnum {
        }

        public static final int NONE = 0x00;
        public static final int SUCCESS = 0x01;
        public static final int NOT_SUPPORTED = 0x02;
        public static final int INVALID_PARAMETER = 0x03;
        public static final int FAILED = 0x04;

        /**
         * Only SUCCESS gives true; NONE, the error codes and any unlisted value all give false.
         */
        public static boolean success(int rspCode) {
            return rspCode == SUCCESS;
        }
    }

    private final int rspCode;

    protected GCUDCPR_Packet(@NonNull Type type, int rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    @GCUDCP_RspCode.GCUDCP_RspCodeEnum
    public int getRspCode() {
        return rspCode;
    }

    /**
     * Null, after logging, for an op code with no response class.
     */
    @Nullable
    public static GCUDCPR_Packet create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        // Both bytes are read before the switch, so they are consumed even when the op code has no
        // class and null is returned.
        final int rspCode = decoder.uint8();
        switch (opCode) {
            case GCUDCP_OpCode.UPDATE_USER_INFO:
                return new GCUDCPR_UserDataInputPacket(rspCode, decoder);
            case GCUDCP_OpCode.REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
                return new GCUDCPR_RequestSupportedWorkoutPacket(rspCode, decoder);
            case GCUDCP_OpCode.BEGIN_UPLOAD:
            case GCUDCP_OpCode.SEND_UPLOAD_CHUNK:
            case GCUDCP_OpCode.FINISH_UPLOAD:
            case GCUDCP_OpCode.CANCEL_UPLOAD:
            case GCUDCP_OpCode.REQUEST_UPLOAD_PROCESSING_STATUS:
                // All five upload op codes share one class, and it is given the op code to decide
                // which fields to parse.
                return new GCUDCPR_ItemUploadPacket(opCode, rspCode, decoder);
            case GCUDCP_OpCode.BEGIN_UPLOAD_ISSUES_FETCH:
            case GCUDCP_OpCode.CANCEL_UPLOAD_ISSUES_FETCH:
                // The issue fetch responses are built from the response code alone, and any bytes
                // after it are left unread.
                return new GCUDCPR_UploadIssuesPacket(rspCode);
            default:
                // Null after logging, rather than an exception, lets the caller skip a response it
                // cannot decode.
                L.e("create unexpected op code", opCode);
                return null;
        }
    }
}
