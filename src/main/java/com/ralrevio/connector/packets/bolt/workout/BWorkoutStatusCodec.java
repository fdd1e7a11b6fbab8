/*
 * Encodes and decodes the get and set workout-status exchanges. Each encoder writes an opcode byte
 * and then the fields. Each decoder starts at the first field, so a decoder reading encoder output
 * has to be positioned past that opcode. A decoded get response becomes a GetRsp wrapping an
 * immutable BWorkoutStatusImplem, and a decoded set response becomes a SetRsp holding a result
 * enum. Both decoders log and return null when a code is unrecognised or reading throws.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

public abstract class BWorkoutStatusCodec {
    @NonNull
    private static final Logger L = new Logger("BGetWorkoutStatusPacket");


    /**
     * Immutable value holder behind GetRsp. A null lap index means the device sent no lap field,
     * or sent the no-lap marker.
     */
    public static class BWorkoutStatusImplem implements BoltWorkout.BWorkoutStatus {
        private final int latestWorkoutNum;
        @NonNull
        private final BoltWorkout.BWorkoutState workoutState;
        @Nullable
        private final Integer currentLapIndex;

        public BWorkoutStatusImplem(int latestWorkoutNum, @NonNull BoltWorkout.BWorkoutState workoutState, @Nullable Integer currentLapIndex) {
            this.latestWorkoutNum = latestWorkoutNum;
            this.workoutState = workoutState;
            this.currentLapIndex = currentLapIndex;
        }

        @Override
        public int getLatestWorkoutNum() {
            return latestWorkoutNum;
        }

        @Override
        @NonNull
        public BoltWorkout.BWorkoutState getWorkoutState() {
            return workoutState;
        }

        @Override
        @Nullable
        public Integer getCurrentLapIndex() {
            return currentLapIndex;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusImplem [latestWorkoutNum=" + latestWorkoutNum + " " + workoutState + " lap=" + currentLapIndex + "]";
        }
    }

    /**
     * Result of a set request. The constructor is private, so instances come only from
     * decodeSetRsp in this class.
     */
    public static class SetRsp extends BWorkoutPacket {
        @NonNull
        private final BoltWorkout.BSetWorkoutStatusResult rspCode;

        private SetRsp(@NonNull BoltWorkout.BSetWorkoutStatusResult rspCode) {
            super(Packet.Type.BSetWorkoutStatusPacket);
            this.rspCode = rspCode;
        }

        @NonNull
        public BoltWorkout.BSetWorkoutStatusResult getResult() {
            return rspCode;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec.SetRsp [" + rspCode + "]";
        }
    }

    /**
     * Get response that is also a BWorkoutStatus: every getter forwards to the wrapped status, so
     * it can be passed wherever a status is expected without copying fields.
     */
    public static class GetRsp extends BWorkoutPacket implements BoltWorkout.BWorkoutStatus {
        @NonNull
        private final BoltWorkout.BWorkoutStatus workoutStatus;

        public GetRsp(@NonNull BoltWorkout.BWorkoutStatus workoutStatus) {
            super(Packet.Type.BGetWorkoutStatusPacket);
            this.workoutStatus = workoutStatus;
        }

        @Override
        public int getLatestWorkoutNum() {
            return workoutStatus.getLatestWorkoutNum();
        }

        @NonNull
        @Override
        public BoltWorkout.BWorkoutState getWorkoutState() {
            return workoutStatus.getWorkoutState();
        }

        @Nullable
        @Override
        public Integer getCurrentLapIndex() {
            return workoutStatus.getCurrentLapIndex();
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec.GetRsp [" + workoutStatus + "]";
        }

    }

    /**
     * The get request carries no fields; it is the single opcode byte.
     */
    public static byte[] encodeGetReq() {
        final Encoder encoder = new Encoder();
        encoder.uint8(BWorkoutPacket.OpCode.GET_WORKOUT_STATUS.getCode());
        return encoder.toByteArray();
    }

    @Nullable
    public static GetRsp decodeGetRsp(@NonNull Decoder decoder) {
        try {
            // Field order is fixed: a 16-bit workout number, an 8-bit state code, then an optional
            // 16-bit lap value.
            int latestWorkoutNum = decoder.uint16();

            int stateCode = decoder.uint8();
            BoltWorkout.BWorkoutState workoutState = BoltWorkout.BWorkoutState.fromCode(stateCode);
            // fromCode yields null for an unknown state, and the whole response is dropped because
            // the status holder requires a non-null state.
            if (workoutState == null) {
                L.e("decodeRsp unrecognized stateCode", stateCode);
                return null;
            }

            // The lap index is optional; 0xffff means no lap
            Integer currentLapIndex = null;
            // Responses that end after the state byte are accepted, since the lap is read only
            // when bytes remain. For example, a trailing value of 3 gives lap index 3.
            if (decoder.remaining() > 0) {
                int oneBasedLapIndex = decoder.uint16();
                if (oneBasedLapIndex != 0xffff) {
                    currentLapIndex = oneBasedLapIndex;
                }
            }

            BWorkoutStatusImplem implem = new BWorkoutStatusImplem(latestWorkoutNum, workoutState, currentLapIndex);
            return new GetRsp(implem);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static SetRsp decodeSetRsp(@NonNull Decoder decoder) {
        try {
            // The result code is the first byte read. encodeSetRsp writes the opcode ahead of it,
            // so the decoder must already be past that opcode.
            int resultCode = decoder.uint8();
            BoltWorkout.BSetWorkoutStatusResult result;
            switch (resultCode) {
                case 0:
                    result = BoltWorkout.BSetWorkoutStatusResult.SUCCESS;
                    break;
                case 1:
                    result = BoltWorkout.BSetWorkoutStatusResult.FAIL;
                    break;
                // Codes other than 0 and 1 map to null and are rejected just below.
                default:
                    result = null;
                    break;
            }
            if (result == null) {
                L.e("decodeSetRsp invalid resultCode", resultCode);
                return null;
            }
            return new SetRsp(result);
        } catch (Exception e) {
            L.e("decodeSetRsp Exception", e);
        }
        return null;
    }

    @NonNull
    public static byte[] encodeGetRsp(@NonNull BoltWorkout.BWorkoutStatus workoutStatus) {
        // Writes the opcode, the workout number and the state code, matching the first fields
        // decodeGetRsp reads. No lap field follows, so decoding this output yields a null lap
        // index.
        final Encoder encoder = new Encoder();
        encoder.uint8(BWorkoutPacket.OpCode.GET_WORKOUT_STATUS.getCode());
        encoder.uint16(workoutStatus.getLatestWorkoutNum());

        BoltWorkout.BWorkoutState workoutState = workoutStatus.getWorkoutState();
        encoder.uint8(workoutState.getCode());

        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeSetReq(@NonNull BoltWorkout.BWorkoutStatus workoutStatus) {
        int latestWorkoutNum = workoutStatus.getLatestWorkoutNum();
        // The workout number goes out as an unsigned 16-bit field, so out-of-range values are
        // logged and clamped rather than rejected. For example, -5 becomes 0 and 70000 becomes
        // 65535.
        if (latestWorkoutNum < 0) {
            L.es("encodeSetReq invalid latestWorkoutNum", latestWorkoutNum, "in", workoutStatus);
            latestWorkoutNum = 0;
        } else if (latestWorkoutNum > 0xffff) {
            L.es("encodeSetReq invalid latestWorkoutNum", latestWorkoutNum, "in", workoutStatus);
            latestWorkoutNum = 0xffff;
        }

        final Encoder encoder = new Encoder();
        encoder.uint8(BWorkoutPacket.OpCode.SET_WORKOUT_STATUS.getCode());
        encoder.uint16(latestWorkoutNum);

        BoltWorkout.BWorkoutState workoutState = workoutStatus.getWorkoutState();
        encoder.uint8(workoutState.getCode());

        return encoder.toByteArray();
    }

    public static byte[] encodeSetRsp(boolean success) {
        final Encoder encoder = new Encoder();
        encoder.uint8(BWorkoutPacket.OpCode.SET_WORKOUT_STATUS.getCode());
        // Uses the same mapping decodeSetRsp reads: 0 for success, 1 for failure.
        encoder.uint8(success ? 0 : 1);
        return encoder.toByteArray();
    }


}
