/*
 * Decodes ATCP event packets. create reads one event code byte, maps it to an ATCP_EventCode, and
 * passes the same decoder to the matching subclass constructor, which reads the rest of the
 * payload. Each subclass passes its Packet type and the event code up through the protected
 * constructor, so getEventCode reports which event produced it. An unknown event code is logged
 * and gives null rather than an exception. A subclass can still throw PacketDecodingError, and
 * that propagates to the caller.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class ATCPE_Packet extends ATCP_Packet {

    @NonNull
    private static final Logger L = new Logger("ATCPE_Packet");

    public enum ATCP_EventCode {
        HUB_HEIGHT_CHANGED     (1),
        WHEEL_BASE_CHANGED     (2),

        /**
         * The codes jump from 2 to 50; fromCode matches on the stored value, not on position, so
         * the gap needs no filler constants.
         */
        TARGET_TILT_CHANGED    (50),
        TILT_MODE_CHANGED      (51),
        CURRENT_TILT_CHANGED   (52),
        TILT_LIMITS_CHANGED    (53),
        TILT_LIMITS_AVAILABLE  (54);

        @NonNull
        public static final ATCP_EventCode[] VALUES = ATCP_EventCode.values();

        private final int code;

        private ATCP_EventCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Falls back to defaultValue when no constant matches; for example, fromCode(9,
         * HUB_HEIGHT_CHANGED) returns HUB_HEIGHT_CHANGED.
         */
        @NonNull
        public static ATCP_EventCode fromCode(int code, @NonNull ATCP_EventCode defaultValue) {
            ATCP_EventCode eventCode = fromCode(code);
            if (eventCode != null)
                return eventCode;

            return defaultValue;
        }

        @Nullable
        public static ATCP_EventCode fromCode(int code) {
            for (ATCP_EventCode valueEnum : VALUES) {
                if (valueEnum.code == code) {
                    return valueEnum;
                }
            }
            return null;
        }
    }

    @NonNull
    private final ATCP_EventCode mEventCode;

    protected ATCPE_Packet(@NonNull Type type, @NonNull ATCP_EventCode eventCode) {
        super(type);
        mEventCode = eventCode;
    }

    @NonNull
    public ATCP_EventCode getEventCode() {
        return mEventCode;
    }


    @Nullable
    public static ATCPE_Packet create(@NonNull Decoder decoder)  throws PacketDecodingError {
        // The event code is the first byte, and reading it advances the decoder, so each subclass
        // constructor starts at its own fields.
        final int eventCodeCode = decoder.uint8();

        final ATCP_EventCode eventCode = ATCP_EventCode.fromCode(eventCodeCode);

        if (eventCode == null) {
            L.e("create invalid event code", eventCodeCode);
            return null;
        }

        switch (eventCode) {
            case HUB_HEIGHT_CHANGED:
                return new ATCPE_HubHeightChangedPacket(decoder, eventCode);

            case WHEEL_BASE_CHANGED:
                return new ATCPE_WheelBaseChangedPacket(decoder, eventCode);

            case TARGET_TILT_CHANGED:
                return new ATCPE_TargetTiltChangedPacket(decoder, eventCode);

            case TILT_MODE_CHANGED:
                return new ATCPE_TiltModeChangedPacket(decoder, eventCode);

            case CURRENT_TILT_CHANGED:
                return new ATCPE_TiltChangedPacket(decoder, eventCode);

            case TILT_LIMITS_CHANGED:
                return new ATCPE_TiltLimitsChangedPacket(decoder, eventCode);

            case TILT_LIMITS_AVAILABLE:
                return new ATCPE_TiltLimitsAvailablePacket(decoder, eventCode);

            // Each constant has a case above, so this branch runs only if a constant is added
            // without a matching case.
            default:
                Logger.assert_("Unexpected event code " + eventCode);
                return null;
        }
    }


}
