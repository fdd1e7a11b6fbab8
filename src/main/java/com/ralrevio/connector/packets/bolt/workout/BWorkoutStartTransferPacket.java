/*
 * Builds and parses the START_TRANSFER exchange that opens a workout sample transfer. The request
 * carries a workout id, a relative start time, a version byte and a format byte. The response
 * echoes the id and time and adds a sampling period, a result code and an optional format byte. A
 * format of 3 or more means the sample blobs are gzip-compressed, which is the flag
 * BWorkoutSampleCodec needs. The encoders write the opcode byte first, while decodeRsp starts
 * after it, since BWorkoutPacket.create has already read it.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BStartTransferResult;
import com.ralrevio.connector.packets.Packet;

public abstract class BWorkoutStartTransferPacket extends BWorkoutPacket {

    private static final Logger L = new Logger("BWorkoutStartTransferPacket");

    /**
     * Private, so only the nested Req and Rsp can extend this class.
     */
    private BWorkoutStartTransferPacket() {
        super(Packet.Type.BWorkoutStartTransferPacket);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Decode Req

    public static class Req extends BWorkoutStartTransferPacket {

        private final int workoutId;

        private final long relTimeMs;

        private final int format;

        private Req(int workoutId, long relTimeMs, int format) {
            this.workoutId = workoutId;
            this.relTimeMs = relTimeMs;
            this.format = format;
        }

        public long getRelTimeMs() {
            return relTimeMs;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BWorkoutStartTransferPacket.Req [workoutId=" + workoutId + ", relTimeMs=" + relTimeMs + " format="
                    + format + "]";
        }

        /**
         * Any format of 3 or more counts as compressed, and encodeReq always asks for 3.
         */
        public boolean isCompressed() {
            return format >= 3;
        }
    }

    @Nullable
    public static Req decodeReq(@NonNull Decoder decoder) {
        try {
            // The read order mirrors encodeReq after its opcode: uint16 id, uint32 time, a version
            // byte that is read and discarded, then the format.
            int workoutId = decoder.uint16();
            long relTimeMs = decoder.uint32();
            decoder.uint8(); // version
            int format = decoder.uint8();
            Req result = new Req(workoutId, relTimeMs, format);
            return result;
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Decode Rsp

    public static class Rsp extends BWorkoutStartTransferPacket {

        private final int workoutId;

        private final long relTimeMs;

        @NonNull
        final BStartTransferResult result;

        private final int samplingPeriodSec;

        private final int format;

        private Rsp(int workoutId, long relTimeMs, int samplingPeriodSec, int format,
                @NonNull BStartTransferResult result) {
            this.workoutId = workoutId;
            this.relTimeMs = relTimeMs;
            this.samplingPeriodSec = samplingPeriodSec;
            this.format = format;
            this.result = result;
        }

        public long getRelTimeMs() {
            return relTimeMs;
        }

        @NonNull
        public BStartTransferResult getResult() {
            return result;
        }

        public int getSamplingPeriodSec() {
            return samplingPeriodSec;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        public boolean isCompressed() {
            return format >= 3;
        }

        @Override
        public String toString() {
            return "BWorkoutStartTransferPacket.Rsp [workoutId=" + workoutId + ", relTimeMs=" + relTimeMs + " format="
                    + format + ", result=" + result + "]";
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int workoutId = decoder.uint16();
            long relTimeMs = decoder.uint32();
            int samplingPeriodSec = decoder.uint8();
            int intResultCode = decoder.uint8();

            // An unknown result code rejects the whole response rather than mapping to a fallback.
            BStartTransferResult result = BStartTransferResult.fromCode(intResultCode);

            if (result == null) {
                L.e("decodeRsp invalid resultCode", intResultCode);
                return null;
            }

            int format;
            // With the four fixed fields (2+4+1+1 bytes) and nothing after them, the format
            // defaults to 2, i.e. uncompressed; a ninth byte of 3 marks the samples as compressed.
            if (decoder.remaining() > 0) {
                // 'format' param is extra optional
                format = decoder.uint8();
            } else {
                format = 2; // default when no format is sent
            }

            return new Rsp(workoutId, relTimeMs, samplingPeriodSec, format, result);

        } catch (Exception ex) {
            L.e("decodeRsp Exception", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Encode Req

    public static byte[] encodeReq(int workoutId, long relTimeMs) {
        // The message is 9 bytes: opcode, 2-byte id, 4-byte time, version and format.
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.START_TRANSFER.getCode());
        encoder.uint16(workoutId);
        encoder.uint32(relTimeMs);
        encoder.uint8(1); // samples format version
        encoder.uint8(3); // format (3 requests compressed samples)
        return encoder.toByteArray();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Encode Rsp

    public static byte[] encodeRsp(int workoutId, long relTimeMs, boolean compressed,
            @NonNull BStartTransferResult result) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.START_TRANSFER.getCode());
        encoder.uint16(workoutId);
        encoder.uint32(relTimeMs);
        // The sampling period is always sent as 1, and the format byte is always included, so
        // decodeRsp never falls back to its default for responses built here.
        encoder.uint8(1); // sampling period
        encoder.uint8(result.getCode());
        encoder.uint8(compressed ? 3 : 2);
        return encoder.toByteArray();
    }

}
