/*
 * Root of the decoded control-point packet hierarchy and home of the protocol's numeric constants.
 * GCCCP_TypeCode holds the leading byte that separates event packets from response packets, and
 * GCCCP_OpCode names every opcode this code sends or decodes, with a toString for readable logs.
 * Decoding starts at create, which reads that leading byte and hands the same decoder on to the
 * event or response factory, so everything after the type byte is parsed there.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class GCCCP_Packet extends Packet {

    @NonNull
    private static final Logger log = new Logger("GCCCP_Packet");

    /**
     * The two type codes are package-private, so only classes in this package can compare against
     * them.
     */
    public static class GCCCP_TypeCode {
        /**
         * SOURCE retention makes this annotation a lint hint only; at runtime the annotated values
         * are plain ints and nothing rejects other numbers.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({EVENT_PACKET, RESPONSE_PACKET})
        @interface GCCCP_TypeCodeEnum {
        }

        static final int EVENT_PACKET = 0xfd;
        static final int RESPONSE_PACKET = 0xfe;
    }

    public static class GCCCP_OpCode {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                GET_SUPPORTED_FEATURES,

                SET_SPEED_SETTING,
                GET_SPEED_SETTING,
                SET_INCLINATION_SETTING,
                GET_INCLINATION_SETTING,
                SET_RESISTANCE_LEVEL,
                GET_RESISTANCE_LEVEL,
                SET_TARGET_POWER,
                GET_TARGET_POWER,
                SET_TARGET_HEART_RATE,
                GET_TARGET_HEART_RATE,

                START_WORKOUT,
                STOP_WORKOUT,
                PAUSE_WORKOUT,
                RESUME_WORKOUT,

                SET_INDOOR_BIKE_SIM_CONSTANTS,
                GET_INDOOR_BIKE_SIM_CONSTANTS,
                SET_INDOOR_BIKE_SIM_SETTINGS,
                GET_INDOOR_BIKE_SIM_SETTINGS,

                GET_SUPPORTED_SPEED_SETTINGS,
                GET_SUPPORTED_INCLINATION_SETTINGS,
                GET_SUPPORTED_RESISTANCE_SETTINGS,
                GET_SUPPORTED_TARGET_POWER_SETTINGS,
                GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS,
                GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS,
                RESET
        })
        public @interface GCCCP_OpCodeEnum {
        }
        // GCCCP Extra Opcodes
        public static final int RESET = 0x0a;
        public static final int GET_SUPPORTED_FEATURES = 0x01;
        // GCCCP Opcodes Control Setting("Desired Value") Write Commands
        // Controllable Settings
        public static final int SET_SPEED_SETTING = 21; //0x15
        public static final int SET_INCLINATION_SETTING = 23; //0x17
        public static final int SET_RESISTANCE_LEVEL = 25; //0x19
        public static final int SET_TARGET_POWER = 27; //0x1b
        public static final int SET_TARGET_HEART_RATE = 29; //0x1d
        public static final int SET_INDOOR_BIKE_SIM_CONSTANTS = 71; //0x47
        public static final int SET_INDOOR_BIKE_SIM_SETTINGS = 0x49;
        // GCCCP Opcodes Control Setting("Desired Value") Read Commands
        // Controllable Settings
        public static final int GET_SPEED_SETTING = 22; //0x16
        public static final int GET_INCLINATION_SETTING = 24; //0x18
        public static final int GET_RESISTANCE_LEVEL = 26; //0x1a
        public static final int GET_TARGET_POWER = 28; //0x1c
        public static final int GET_TARGET_HEART_RATE = 30; //0x1e
        /**
         * As with the decimal pairs above, each get opcode is its set counterpart plus one: 0x47
         * and 0x48 for the constants, 0x49 and 0x4a for the settings.
         */
        public static final int GET_INDOOR_BIKE_SIM_CONSTANTS = 0x48;
        public static final int GET_INDOOR_BIKE_SIM_SETTINGS = 0x4a;
        public static final int GET_SUPPORTED_SPEED_SETTINGS = 101; //0x65
        public static final int GET_SUPPORTED_INCLINATION_SETTINGS = 102; //0x66
        public static final int GET_SUPPORTED_RESISTANCE_SETTINGS = 103; //0x67
        public static final int GET_SUPPORTED_TARGET_POWER_SETTINGS = 104; //0x68
        public static final int GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS = 105; //0x69
        public static final int GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS = 125; //0x7d
        /**
         * The workout opcodes span 11..14 but not in declaration order: STOP is 14, while PAUSE
         * and RESUME take 12 and 13. GCCCPR_WorkoutControlPacket.encode returns them as byte, so
         * they have to stay within byte range.
         */
        public static final int START_WORKOUT = 11; //0x0b
        public static final int STOP_WORKOUT = 14; //0x0e
        public static final int PAUSE_WORKOUT = 12; //0x0c
        public static final int RESUME_WORKOUT = 13; //0x0d

        /**
         * Case labels must be distinct constants, so two opcodes sharing a value would stop this
         * switch from compiling. A value that no case matches is reported through Logger.assert_
         * and yields an empty string rather than null, so the result can be concatenated directly.
         */
        public static String toString(int opCode) {
            switch (opCode) {
                case RESET:
                    return "RESET";
                case GET_SUPPORTED_FEATURES:
                    return "GET_SUPPORTED_FEATURES";

                case SET_SPEED_SETTING:
                    return "SET_SPEED_SETTING";
                case GET_SPEED_SETTING:
                    return "GET_SPEED_SETTING";
                case SET_INCLINATION_SETTING:
                    return "SET_INCLINATION_SETTING";
                case GET_INCLINATION_SETTING:
                    return "GET_INCLINATION_SETTING";
                case SET_RESISTANCE_LEVEL:
                    return "SET_RESISTANCE_LEVEL";
                case GET_RESISTANCE_LEVEL:
                    return "GET_RESISTANCE_LEVEL";
                case SET_TARGET_POWER:
                    return "SET_TARGET_POWER";
                case GET_TARGET_POWER:
                    return "GET_TARGET_POWER";
                case SET_TARGET_HEART_RATE:
                    return "SET_TARGET_HEART_RATE";
                case GET_TARGET_HEART_RATE:
                    return "GET_TARGET_HEART_RATE";

                case START_WORKOUT:
                    return "START_WORKOUT";
                case STOP_WORKOUT:
                    return "STOP_WORKOUT";
                case PAUSE_WORKOUT:
                    return "PAUSE_WORKOUT";
                case RESUME_WORKOUT:
                    return "RESUME_WORKOUT";

                case SET_INDOOR_BIKE_SIM_CONSTANTS:
                    return "SET_INDOOR_BIKE_SIM_CONSTANTS";
                case GET_INDOOR_BIKE_SIM_CONSTANTS:
                    return "GET_INDOOR_BIKE_SIM_CONSTANTS";
                case SET_INDOOR_BIKE_SIM_SETTINGS:
                    return "SET_INDOOR_BIKE_SIM_SETTINGS";
                case GET_INDOOR_BIKE_SIM_SETTINGS:
                    return "GET_INDOOR_BIKE_SIM_SETTINGS";

                case GET_SUPPORTED_SPEED_SETTINGS:
                    return "GET_SUPPORTED_SPEED_SETTINGS";
                case GET_SUPPORTED_INCLINATION_SETTINGS:
                    return "GET_SUPPORTED_INCLINATION_SETTINGS";
                case GET_SUPPORTED_RESISTANCE_SETTINGS:
                    return "GET_SUPPORTED_RESISTANCE_SETTINGS";
                case GET_SUPPORTED_TARGET_POWER_SETTINGS:
                    return "GET_SUPPORTED_TARGET_POWER_SETTINGS";
                case GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS:
                    return "GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS";
                case GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS:
                    return "GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS";
                default:
                    Logger.assert_(opCode);
                    return "";
            }
        }
    }

    /**
     * Protected so that only subclasses construct packets, each passing its own Type up to Packet.
     */
    protected GCCCP_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    public static GCCCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        // Reads one unsigned byte; the annotation documents the expected values but does not
        // restrict what arrives.
        @GCCCP_TypeCode.GCCCP_TypeCodeEnum int typeCode = decoder.uint8(); // Type code – 1B
        switch (typeCode) {
            case GCCCP_TypeCode.EVENT_PACKET:
                return GCCCPE_Packet.create(decoder);
            case GCCCP_TypeCode.RESPONSE_PACKET:
                return GCCCPR_Packet.create(decoder);
            default:
                // Any other leading byte is reported and yields null rather than a
                // PacketDecodingError, so callers of create have to handle a null result.
                Logger.assert_("Unexpected type code " + typeCode);
                return null;
        }
    }

}
