/*
 * Dispatches a user-data control point event to its subclass. The decoder must already be past the
 * event type byte; create reads the event code and passes the same decoder on, so each subclass
 * constructor starts at the bytes after the code. The event codes reuse the GCUDCP_OpCode values,
 * so one number names both a request and its event.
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
 * An event of the user-data control point: after the event type byte comes the event code, then
 * what that event carries.
 */
public abstract class GCUDCPE_Packet extends GCUDCP_Packet {

    @NonNull
    private static final Logger L = new Logger("GCUDCPE_Packet");

    /**
     * The IntDef lets lint check int parameters and returns that carry the annotation. Because the
     * values equal op codes, the cases in create must stay distinct: two equal op codes here would
     * not compile as switch labels.
     */
    public static class GCUDCPE_EventCode {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({USER_INFO_IN_EFFECT, ITEM_UPLOAD, UPLOAD_ISSUES})
        public @interface GCUDCPE_EventCodeEnum {
        }

        /** The user data sent is now in use. */
        public static final int USER_INFO_IN_EFFECT = GCUDCP_OpCode.UPDATE_USER_INFO;

        /** Progress and outcome of an uploaded item's processing. */
        public static final int ITEM_UPLOAD = GCUDCP_OpCode.FINISH_UPLOAD;

        /** One issue found in an uploaded item, or the end of the issue list. */
        public static final int UPLOAD_ISSUES = GCUDCP_OpCode.BEGIN_UPLOAD_ISSUES_FETCH;
    }

    protected GCUDCPE_Packet(@NonNull Type type) {
        super(type);
    }

    /**
     * Null, after logging, for an unknown event code.
     */
    @Nullable
    public static GCUDCPE_Packet create(@NonNull Decoder decoder) {
        // Reading the code advances the decoder, which is why the subclass constructors do not
        // read it again.
        final int eventCode = decoder.uint8();
        switch (eventCode) {
            case GCUDCPE_EventCode.USER_INFO_IN_EFFECT:
                return new GCUDCPE_UserInfoInEffectPacket();
            case GCUDCPE_EventCode.ITEM_UPLOAD:
                return new GCUDCPE_ItemUploadPacket(decoder);
            case GCUDCPE_EventCode.UPLOAD_ISSUES:
                return new GCUDCPE_UploadIssuesPacket(decoder);
            default:
                // Null rather than an exception leaves the caller free to drop an event it does
                // not know and carry on.
                L.e("create unexpected event code", eventCode);
                return null;
        }
    }
}
