/*
 * Translates control-point opcodes into the kind of setting or workout command they concern.
 * GCSettingControlType groups each setting's set, get and, where present, get-supported opcodes
 * under one value, which GCCCPR_SetValuePacket later maps to an FE value type.
 * GCWorkoutControlType gives the four workout opcodes small int codes, which
 * GCCCPR_WorkoutControlPacket stores and maps to FE commands.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCP_Packet.GCCCP_OpCode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GCControl {

    /**
     * Protected nested enum, visible to this package and to subclasses of GCControl.
     */
    protected enum GCSettingControlType {
        SPEED,
        INCLINATION,
        RESISTANCE,
        TARGET_POWER,
        TARGET_HR,
        INDOOR_BIKE_SIM_SETTINGS,
        INDOOR_BIKE_SIM_CONSTANTS;

        /**
         * Never returns null. An opcode that matches no case, such as a workout or reset opcode,
         * is reported via Logger.assert_ and mapped to INDOOR_BIKE_SIM_CONSTANTS. For example,
         * SET_TARGET_POWER (27) and GET_SUPPORTED_TARGET_POWER_SETTINGS (104) both give
         * TARGET_POWER.
         */
        @NonNull
        public static GCSettingControlType fromOpCode(@GCCCP_OpCode.GCCCP_OpCodeEnum int opCode) {
            switch (opCode) {
                case GCCCP_OpCode.SET_RESISTANCE_LEVEL:
                case GCCCP_OpCode.GET_RESISTANCE_LEVEL:
                    return RESISTANCE;
                case GCCCP_OpCode.SET_TARGET_HEART_RATE:
                case GCCCP_OpCode.GET_TARGET_HEART_RATE:
                case GCCCP_OpCode.GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS:
                    return TARGET_HR;
                case GCCCP_OpCode.SET_TARGET_POWER:
                case GCCCP_OpCode.GET_TARGET_POWER:
                case GCCCP_OpCode.GET_SUPPORTED_TARGET_POWER_SETTINGS:
                    return TARGET_POWER;
                case GCCCP_OpCode.SET_SPEED_SETTING:
                case GCCCP_OpCode.GET_SPEED_SETTING:
                case GCCCP_OpCode.GET_SUPPORTED_SPEED_SETTINGS:
                    return SPEED;
                case GCCCP_OpCode.SET_INCLINATION_SETTING:
                case GCCCP_OpCode.GET_INCLINATION_SETTING:
                case GCCCP_OpCode.GET_SUPPORTED_INCLINATION_SETTINGS:
                    return INCLINATION;
                case GCCCP_OpCode.SET_INDOOR_BIKE_SIM_CONSTANTS:
                case GCCCP_OpCode.GET_INDOOR_BIKE_SIM_CONSTANTS:
                    return INDOOR_BIKE_SIM_CONSTANTS;
                case GCCCP_OpCode.SET_INDOOR_BIKE_SIM_SETTINGS:
                case GCCCP_OpCode.GET_INDOOR_BIKE_SIM_SETTINGS:
                case GCCCP_OpCode.GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS:
                    return INDOOR_BIKE_SIM_SETTINGS;
                default:
                    Logger.assert_(opCode);
                    return INDOOR_BIKE_SIM_CONSTANTS;
            }
        }
    }


    public static class GCWorkoutControlType {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                START,
                STOP,
                PAUSE,
                RESUME
        })
        public @interface GCWorkoutControlTypeEnum {
        }

        /**
         * Local codes 0..3 are independent of the workout opcodes 11..14; fromOpCode bridges the
         * two.
         */
        public static final int START = 0;
        public static final int STOP = 1;
        public static final int PAUSE = 2;
        public static final int RESUME = 3;

        /**
         * Maps START_WORKOUT (11) to START (0) and STOP_WORKOUT (14) to STOP (1), and likewise for
         * PAUSE and RESUME. Any other opcode is reported and falls back to START.
         */
        public static int fromOpCode(@GCCCP_OpCode.GCCCP_OpCodeEnum int opCode) {
            switch (opCode) {
                case GCCCP_OpCode.START_WORKOUT:
                    return START;
                case GCCCP_OpCode.STOP_WORKOUT:
                    return STOP;
                case GCCCP_OpCode.PAUSE_WORKOUT:
                    return PAUSE;
                case GCCCP_OpCode.RESUME_WORKOUT:
                    return RESUME;
                default:
                    Logger.assert_(opCode);
                    return START;
            }
        }

    }

}
