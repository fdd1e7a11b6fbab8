/*
 * Abstract base for event packets, which are told apart by a one-byte event code. Its static
 * create reads that code and sorts it into three groups: the five setting-adjusted codes, the two
 * indoor-bike codes, and everything else. Every branch returns null, so no subclass is ever built
 * here and callers must handle a null result. Instances hold the packet type, which goes to the
 * superclass, and an event-code object.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class GCCCPE_Packet extends GCCCP_Packet {

    @NonNull
    private static final String TAG = "GCCCPE_Packet";

    /**
     * Holds the integer event codes that create switches on; only the seven listed here are
     * annotated as valid members of GCCCP_EventCodeEnum.
     */
    public static class GCCCP_EventCode {

        public static final int SPEED_SETTING_ADJUSTED = 1;
        public static final int INCLINATION_SETTING_ADJUSTED = 2;
        public static final int RESISTANCE_SETTING_ADJUSTED = 3;
        public static final int TARGET_POWER_SETTING_ADJUSTED = 4;
        public static final int TARGET_HEART_RATE_SETTING_ADJUSTED = 5;
        /**
         * The event codes are not contiguous: 1 to 5, then jump to 26 and 27, so a range check
         * cannot stand in for the switch.
         */
        public static final int INDOOR_BIKE_SIM_CONSTANTS_ADJUSTED = 26;
        public static final int INDOOR_BIKE_SIM_SETTINGS_ADJUSTED = 27;

        @IntDef({
                SPEED_SETTING_ADJUSTED,
                INCLINATION_SETTING_ADJUSTED,
                RESISTANCE_SETTING_ADJUSTED,
                TARGET_POWER_SETTING_ADJUSTED,
                TARGET_HEART_RATE_SETTING_ADJUSTED,
                INDOOR_BIKE_SIM_CONSTANTS_ADJUSTED,
                INDOOR_BIKE_SIM_SETTINGS_ADJUSTED,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface GCCCP_EventCodeEnum {
        }

    }

    /**
     * The event-code object is set once in the constructor and is declared non-null, so subclasses
     * must pass one.
     */
    @NonNull
    private final GCCCP_EventCode mEventCode;

    protected GCCCPE_Packet(@NonNull Packet.Type type, @NonNull GCCCP_EventCode eventCode) {
        super(type);
        mEventCode = eventCode;
    }

    @NonNull
    public GCCCP_EventCode getEventCode() {
        return mEventCode;
    }

    /**
     * Returns null for every input. Known codes are logged at info level, and anything else, such
     * as 6 or 0, goes to Logger.assert_.
     */
    @Nullable
    public static GCCCPE_Packet create(@NonNull Decoder decoder) {
        // The code is read as an unsigned byte, so it lies in 0 to 255 and the decoder advances by
        // one byte.
        final int eventCode = decoder.uint8();

        switch (eventCode) {
            case GCCCP_EventCode.SPEED_SETTING_ADJUSTED:
            case GCCCP_EventCode.INCLINATION_SETTING_ADJUSTED:
            case GCCCP_EventCode.RESISTANCE_SETTING_ADJUSTED:
            case GCCCP_EventCode.TARGET_POWER_SETTING_ADJUSTED:
            case GCCCP_EventCode.TARGET_HEART_RATE_SETTING_ADJUSTED:
                Log.i(TAG, "create eventCode", eventCode, "not yet supported");
                return null;
            case GCCCP_EventCode.INDOOR_BIKE_SIM_CONSTANTS_ADJUSTED:
            case GCCCP_EventCode.INDOOR_BIKE_SIM_SETTINGS_ADJUSTED:
                Log.i(TAG, "create eventCode", eventCode, "not yet supported");
                return null;
            // Codes outside the seven listed fall through to here.
            default:
                Logger.assert_(eventCode);
                return null;
        }
    }
}
