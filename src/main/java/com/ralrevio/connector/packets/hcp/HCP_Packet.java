/*
 * Entry point for decoding HCP packets, and home of the type-code and op-code constants used by
 * every HCP subclass. create reads the type byte and hands the rest to the event or response
 * factory. Each of those reads its own code and builds a subclass that reads the remaining fields
 * from the same decoder.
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

public abstract class HCP_Packet extends Packet {

    /**
     * These values are the same as the GCUDCP type codes, so the type byte alone doesn't tell the
     * two protocols apart.
     */
    public static class HCP_TypeCode {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({EVENT, RESPONSE})
        public @interface HCP_TypeCodeEnum {
        }

        public static final int EVENT = 0xFD;
        public static final int RESPONSE = 0xFE;
    }

    /**
     * Each op code keys HCPR_Packet.create's choice of response class and is the first byte of the
     * matching request.
     */
    public static class HCP_OpCode {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({GET_FAN_SPEED, SET_FAN_SPEED, GET_MODE, SET_MODE, GET_CONFIG, SET_CONFIG, RESET_CONFIG})
        public @interface HCP_OpCodeEnum {
        }

        public static final int GET_FAN_SPEED = 0x01;
        public static final int SET_FAN_SPEED = 0x02;
        public static final int GET_MODE = 0x03;
        public static final int SET_MODE = 0x04;
        public static final int GET_CONFIG = 0x05;
        public static final int SET_CONFIG = 0x06;
        public static final int RESET_CONFIG = 0xF0;
    }

    protected HCP_Packet(@NonNull Packet.Type type) {
        super(type);
    }

    @Nullable
    public static HCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        // Consumed here, so the event or response factory starts at the byte that follows it.
        int typecode = decoder.uint8();
        switch (typecode) {
            case HCP_TypeCode.EVENT:
                return HCPE_Packet.create(decoder);

            case HCP_TypeCode.RESPONSE:
                return HCPR_Packet.create(decoder);
            
            default:
                // An unknown type code is passed to Logger.assert_ with its value, and null is
                // returned.
                Logger.assert_("Unexpected type code " + typecode);
                return null;
        }
    }
}
