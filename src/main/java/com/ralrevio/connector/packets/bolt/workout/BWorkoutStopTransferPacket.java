/*
 * Builds and parses the stop-transfer exchange for one workout, identified by a 16-bit id. The
 * request is an opcode byte plus the id. The response is exactly the request bytes followed by a
 * result code, which is why encodeRsp reuses encodeReq. The decoders start at the id, so the
 * opcode byte must already have been consumed. They return null after logging when reading throws
 * or the result code is unknown.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

public abstract class BWorkoutStopTransferPacket extends BWorkoutPacket {

    @NonNull
    private static final Logger L = new Logger("BWorkoutStopTransferPacket");

    /**
     * Private, so only classes nested in this one can extend it; Rsp is the subclass here.
     */
    private BWorkoutStopTransferPacket() {
        super(Packet.Type.BWorkoutStopTransferPacket);
    }

    public static class Rsp extends BWorkoutStopTransferPacket {
        final int workoutId;

        @NonNull
        final BoltWorkout.BStopTransferResult result;

        /**
         * Private: responses are created only by decodeRsp.
         */
        private Rsp(int workoutId, @NonNull BoltWorkout.BStopTransferResult result) {
            super();
            this.workoutId = workoutId;
            this.result = result;
        }

        @NonNull
        public BoltWorkout.BStopTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BWorkoutStopTransferPacket.Rsp [workoutId=" + workoutId + ", result=" + result + "]";
        }
    }

    @Nullable
    public static Integer decodeReq(@NonNull Decoder decoder) {
        try {
            return decoder.uint16();
        } catch (Exception e) {
            L.e("decodeReq Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int workoutId = decoder.uint16();

            int resultCode = decoder.uint8();
            BoltWorkout.BStopTransferResult result = BoltWorkout.BStopTransferResult.fromCode(resultCode);
            // An unrecognised result code makes fromCode return null, and the response is
            // discarded after logging.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            } else {
                return new Rsp(workoutId, result);
            }
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] encodeReq(int workoutId) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.STOP_TRANSFER.getCode());
        encoder.uint16(workoutId);
        return encoder.toByteArray();
    }

    public static byte[] encodeRsp(int workoutId, @NonNull BoltWorkout.BStopTransferResult result) {
        final Encoder encoder = new Encoder();
        // Reusing the request bytes keeps the opcode and id layout identical in both directions.
        encoder.bytes(encodeReq(workoutId));
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }
}
