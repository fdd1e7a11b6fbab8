/*
 * Decodes ATCP response packets. create reads an op code byte, then a response code byte, then
 * passes the decoder to the subclass that matches the op code, which reads any payload. The
 * response code is kept as a plain int, and success is true only for SUCCESS (1). The subclass is
 * built and its payload read whatever the response code is. An unknown op code is logged and gives
 * null, while a PacketDecodingError from a subclass propagates to the caller.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ATCPR_Packet extends ATCP_Packet {

    @NonNull
    private static final Logger L = new Logger("ATCPR_Packet");

    public static class ATCP_RspCode {
        public static final int SUCCESS                  = 1;
        public static final int OP_CODE_NOT_SUPPORTED    = 2;
        public static final int INVALID_PARAMETER        = 3;
        public static final int OPERATION_FAILED         = 4;
        public static final int DEVICE_NOT_AVAILABLE     = 5;

        /**
         * A source-retention marker for ints meant to hold one of the codes above; it adds nothing
         * at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ATCP_RspCodeEnum {}
        public static boolean success(@ATCP_RspCodeEnum int responseCode) {
            return responseCode == SUCCESS;
        }
    }

    private final int mResponseCode;

    protected ATCPR_Packet(@NonNull Type type, @ATCP_RspCode.ATCP_RspCodeEnum int responseCode) {
        super(type);
        mResponseCode = responseCode;
    }

    @ATCP_RspCode.ATCP_RspCodeEnum
    public int getRspCode() {
        return mResponseCode;
    }

    public boolean success() {
        return ATCP_RspCode.success(mResponseCode);
    }

    @Nullable
    public static ATCPR_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        final int opCodeCode = decoder.uint8();

        final ATCP_OpCode opCode = ATCP_OpCode.fromCode(opCodeCode);

        if (opCode == null) {
            L.e("create invalid op code", opCodeCode);
            return null;
        }

        // This byte is read only after the op code resolves, so for an unknown op code it is left
        // unread in the decoder.
        final @ATCP_RspCode.ATCP_RspCodeEnum int responseCode = decoder.uint8();

        switch (opCode) {
            case GET_HUB_HEIGHT:
                return new ATCPR_GetHubHeightPacket(responseCode, decoder);

            case SET_HUB_HEIGHT:
                return new ATCPR_SetHubHeightPacket(responseCode, decoder);

            case GET_WHEEL_BASE:
                return new ATCPR_GetWheelBasePacket(responseCode, decoder);

            case SET_WHEEL_BASE:
                return new ATCPR_SetWheelBasePacket(responseCode, decoder);

            case GET_TARGET_TILT:
                return new ATCPR_GetTargetTiltPacket(responseCode, decoder);

            case SET_TARGET_TILT:
                return new ATCPR_SetTargetTiltPacket(responseCode, decoder);

            case GET_TILT_MODE:
                return new ATCPR_GetTiltModePacket(responseCode, decoder);

            case GET_TILT:
                return new ATCPR_GetTiltPacket(responseCode, decoder);

            case GET_TILT_LIMITS:
                return new ATCPR_GetTiltLimitsPacket(responseCode, decoder);

            // Runs for any op code that has no case above; such codes are reported through
            // Logger.assert_ and give null.
            default:
                Logger.assert_("Unexpected op code " + opCode);
                return null;
        }
    }

}
