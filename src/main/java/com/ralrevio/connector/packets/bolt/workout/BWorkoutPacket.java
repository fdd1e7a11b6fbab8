package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Base class for all Bolt Workout packets.
 */
public abstract class BWorkoutPacket extends BPacket {

    @NonNull
    private static final Logger L = new Logger("BWorkoutPacket");

    public BWorkoutPacket(@NonNull Packet.Type type) {
        super(type);
    }

    /**
     * Bolt Workout packet op codes.
     */
    public static enum OpCode {

        /**
         * Get workout status. Response decoded by BWorkoutStatusCodec.
         */
        GET_WORKOUT_STATUS(0x00),

        /**
         * Set workout status. Response decoded by BWorkoutStatusCodec.
         */
        SET_WORKOUT_STATUS(0x0F),
        
        /**
         * Workout event. See BWorkoutEventPacket.
         */
        WORKOUT_EVENT(0x10),

        /**
         *  Get workout summary data. See BWorkoutDataPacket.
         */
        WORKOUT_SUMMARY_DATA(0x02),

        /**
         * Start transfer of workout samples. See BWorkoutStartTransferPacket.
         */
        START_TRANSFER(0x03),

        /**
         * Stop transfer. See BWorkoutStopTransferPacket.
         */
        STOP_TRANSFER(0x04),

        /**
         * Partial contents of sample data. See BWorkoutSamplePacket.
         */
        SAMPLE_PART(0x05),

        /**
         * Final part of sample data. See BWorkoutSamplePacket.
         */
        SAMPLE_LAST_PART(0x06),

        /**
         * Not expected in received packets.
         */
        UNKNOWN_OP_CODE(0x08),

        /**
         * Partial set of workout deletions. See BWorkoutDeletionsCodec.
         */
        SEND_DELETIONS(0x09),

        /**
         * Final part of workout deletions. See BWorkoutDeletionsCodec.
         */
        SEND_DELETIONS_LAST(0x0A),

        /**
         * Workout deletions result. See BWorkoutDeletionsCodec.
         */
        SEND_DELETIONS_RSP(0x0B),
        
        /**
         * Partial set custom display values. See BWorkoutDisplayValuesCodec.
         */
        SET_DISPLAY_VALUES(0x0C),

        /**
         * Final part of custom display values. See BWorkoutDisplayValuesCodec.
         */
        SET_DISPLAY_VALUES_LAST(0x0D),

        /**
         * Set custom display values result. See BWorkoutDisplayValuesCodec.
         */
        SET_DISPLAY_VALUES_RSP(0x0E);

        /**
         * Cached because values() builds a new array on every call.
         */
        @NonNull
        public final static OpCode[] VALUES = OpCode.values();

        private final int code;

        private OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static OpCode fromCode(int code) {
            // Returns null for any code with no constant, for example 0x01 or 0x07.
            return CODE_LOOKUP.get(code);
        }

        // //////////////////////////////////////////////////////////////////////////////////////////////////////
        // Code lookup

        @NonNull
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();
        static {
            // Runs when OpCode is initialized. Two constants sharing a code make class
            // initialization fail, so codes must stay unique. Declaration order is not code order:
            // 0x10 is declared before 0x02.
            for (OpCode responseModeId : VALUES) {
                if (CODE_LOOKUP.indexOfKey(responseModeId.code) >= 0) { // sanity-check
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(responseModeId.code, responseModeId);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Decode

    @Nullable
    public static BWorkoutPacket create(@NonNull Decoder decoder) {

        // The first byte is the opcode. The per-opcode decoders receive the decoder positioned
        // just after it.
        int intOpCode = decoder.uint8();

        OpCode opCode = OpCode.fromCode(intOpCode);

        // An unrecognized opcode is logged rather than thrown, so callers must handle null.
        if (opCode == null) {
            L.e("create unrecognized opcode", intOpCode);
            return null;
        }

        switch (opCode) {
            case GET_WORKOUT_STATUS:
                return BWorkoutStatusCodec.decodeGetRsp(decoder);

            case SET_WORKOUT_STATUS:
                return BWorkoutStatusCodec.decodeSetRsp(decoder);
                
            case WORKOUT_EVENT:
                return BWorkoutEventPacket.decodeEvent(decoder);
                
            case WORKOUT_SUMMARY_DATA:
                return BWorkoutDataPacket.decodeRsp(decoder);

            case START_TRANSFER:
                return BWorkoutStartTransferPacket.decodeRsp(decoder);

            case STOP_TRANSFER:
                return BWorkoutStopTransferPacket.decodeRsp(decoder);

            case SAMPLE_PART:
                return BWorkoutSampleCodec.decodeWorkoutSamplePacket(decoder, false);

            case SAMPLE_LAST_PART:
                return BWorkoutSampleCodec.decodeWorkoutSamplePacket(decoder, true);

            case SEND_DELETIONS:
                return BWorkoutDeletionsCodec.decodeReqPart(decoder, false);

            case SEND_DELETIONS_LAST:
                return BWorkoutDeletionsCodec.decodeReqPart(decoder, true);

            case SEND_DELETIONS_RSP:
                return BWorkoutDeletionsCodec.decodeRsp(decoder);

            case SET_DISPLAY_VALUES_RSP:
                return BWorkoutDisplayValuesCodec.decodeRsp(decoder);

            // These opcodes are valid but are not decoded as incoming packets here.
            case SET_DISPLAY_VALUES:
            case SET_DISPLAY_VALUES_LAST:
            case UNKNOWN_OP_CODE:
                L.e("create unexpected opcode", opCode);
                return null;
            default:
                // Reached only if a constant is added without a matching case above.
                Logger.assert_(opCode);
                return null;
        }
    }

}
