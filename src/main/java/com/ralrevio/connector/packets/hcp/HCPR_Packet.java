/*
 * Base for HCP responses. create reads the op code and the response code, then picks the subclass
 * by op code; that subclass's constructor reads the rest of the payload from the same decoder. So
 * a response on the wire is type byte, op code, response code, then op-specific fields.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * HCP Response packet.
 */
public abstract class HCPR_Packet extends HCP_Packet {

    @NonNull
    private static final String TAG = "HCPR_Packet";

    /**
     * The response code is the second byte after the type byte; only 0x01 means success.
     */
    public static class HCPR_RspCode {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SUCCESS, OP_CODE_NOT_SUPPORTED, INVALID_PARAMETER, OPERATION_FAILED,
                INVALID_STATE})
        public @interface HCPR_RspCodeEnum {}

        public static final int SUCCESS = 0x01;
        public static final int OP_CODE_NOT_SUPPORTED = 0x02;
        public static final int INVALID_PARAMETER = 0x03;
        public static final int OPERATION_FAILED = 0x04;
        public static final int INVALID_STATE = 0x05;
    }

    /**
     * Kept apart from the payload so success() can be checked before the subclass getters are
     * used.
     */
    private final int mResponseCode;

    protected HCPR_Packet(@NonNull Packet.Type type, int responseCode) {
        super(type);
        mResponseCode = responseCode;
    }

    public int getRspCode() {
        return mResponseCode;
    }

    public boolean success() {
        // Any code other than SUCCESS, including values not listed in HCPR_RspCode, counts as
        // failure.
        return mResponseCode == HCPR_RspCode.SUCCESS;
    }

    @Nullable
    public static HCPR_Packet create(@NonNull Decoder decoder) {
        int opCode = decoder.uint8();
        // The response code is read before the switch, so it is consumed even when the op code is
        // unknown.
        int rspCode = decoder.uint8();

        switch (opCode) {
            case HCP_OpCode.GET_FAN_SPEED:
                return new HCPR_GetFanSpeedPacket(rspCode, decoder);

            case HCP_OpCode.SET_FAN_SPEED:
                return new HCPR_SetFanSpeedPacket(rspCode, decoder);

            case HCP_OpCode.GET_MODE:
                return new HCPR_GetModePacket(rspCode, decoder);

            case HCP_OpCode.SET_MODE:
                return new HCPR_SetModePacket(rspCode, decoder);

            case HCP_OpCode.GET_CONFIG:
                return new HCPR_GetConfigPacket(rspCode, decoder);

            case HCP_OpCode.SET_CONFIG:
                return new HCPR_SetConfigPacket(rspCode, decoder);

            case HCP_OpCode.RESET_CONFIG:
                return new HCPR_ResetConfigPacket(rspCode, decoder);

            default:
                // The op code is appended to the message with no separator, and null is returned.
                Logger.assert_("create invalid op code" + opCode);
                return null;
        }
    }
}
