/*
 * Wraps a control-point response that carries a workout command, and converts between protocol
 * workout values and the connector's FE workout commands. The constructor stores the raw int code,
 * getFEWorkoutControlType maps it to the FE enum on each call, and the static encode goes the
 * other way, from an FE command to its one-byte opcode.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEControl.FEWorkoutControlType;
import com.ralrevio.connector.packets.gymconn.ccp.GCControl.GCWorkoutControlType;

public class GCCCPR_WorkoutControlPacket extends GCCCPR_Packet {

    @GCWorkoutControlType.GCWorkoutControlTypeEnum
    private final int mGCWorkoutControlType;


    public GCCCPR_WorkoutControlPacket(int rspCode, @GCWorkoutControlType.GCWorkoutControlTypeEnum int gcWorkoutControlType) {
        super(Type.GCCCPR_WorkoutControlPacket, rspCode);
        mGCWorkoutControlType = gcWorkoutControlType;
    }

    @NonNull
    public FEWorkoutControlType getFEWorkoutControlType() {
        switch (mGCWorkoutControlType) {
            case GCWorkoutControlType.START:
                return FEWorkoutControlType.START;
            case GCWorkoutControlType.STOP:
                return FEWorkoutControlType.STOP;
            case GCWorkoutControlType.PAUSE:
                return FEWorkoutControlType.PAUSE;
            case GCWorkoutControlType.RESUME:
                return FEWorkoutControlType.RESUME;
            default:
                Logger.assert_(mGCWorkoutControlType);
                return FEWorkoutControlType.START;
        }
    }

    @Override
    public String toString() {
        return "GCCCPR_WorkoutControlPacket [" + mGCWorkoutControlType + "]";
    }

    /**
     * Each opcode is an int constant narrowed to byte by assignment conversion, which compiles
     * only while it fits in -128..127. An unmatched command is reported and encoded as
     * START_WORKOUT.
     */
    public static byte encode(@NonNull FEWorkoutControlType feWorkoutControlType) {
        switch (feWorkoutControlType) {
            case START:
                return GCCCP_Packet.GCCCP_OpCode.START_WORKOUT;
            case PAUSE:
                return GCCCP_Packet.GCCCP_OpCode.PAUSE_WORKOUT;
            case RESUME:
                return GCCCP_Packet.GCCCP_OpCode.RESUME_WORKOUT;
            case STOP:
                return GCCCP_Packet.GCCCP_OpCode.STOP_WORKOUT;
            default:
                Logger.assert_(feWorkoutControlType);
                return GCCCP_Packet.GCCCP_OpCode.START_WORKOUT;
        }
    }
}
