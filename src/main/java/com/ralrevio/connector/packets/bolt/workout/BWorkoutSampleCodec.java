/*
 * Converts workout samples to and from the byte stream carried in SAMPLE_PART and SAMPLE_LAST_PART
 * blob packets. Encoding writes each sample as a one-byte count followed by type-code/value pairs,
 * where each value is either quantised into a uint8 or uint16 over a fixed range or written as a
 * 4-byte float. The whole buffer may then be gzipped and is split into blob packets through
 * BlobUtils. Decoding takes an already reassembled blob, decompresses it when asked, and rebuilds
 * the samples in order. Each decoded sample starts from the previous one's values and a time one
 * offset later. decodeType and encodeType must stay mirror images: a width mismatch for any type
 * misaligns every following byte.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutDataType;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutSample;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.Blob;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.EnumMap;
import java.util.Map;

public class BWorkoutSampleCodec {

    private static final Logger L = new Logger("BWorkoutSamplePacket");

    /**
     * Range limits shared by decodeType and encodeType, which map raw 0..255 or 0..65535 linearly
     * onto [0, max] or [min, max]; changing one changes the meaning of bytes already produced on
     * either side, e.g. raw heart-rate 255 decodes to 4.25 and raw 0 to 0.
     */
    private static final float HR_MAX_BPS = 4.25f;
    private static final float SPD_MAX_MPS = 55.6f;
    private static final float PWR_MAX_WATTS = 3000f;
    private static final float TEMP_MIN_DEGC = -60f;
    private static final float TEMP_MAX_DEGC = 60f;
    private static final float ELEV_MIN_M = -1000f;
    private static final float ELEV_MAX_M = 9000f;
    private static final float CAD_MAX_RPS = 4.25f;
    private static final float MAX_PERCENT = 100.0f; // max value for any data type that is measured as a percent value
    private static final float HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER = 40.0f;
    /**
     * Grade is offset as well as scaled: raw 0 decodes to -45, raw 255 to 45, and raw 128 to
     * 128/255*90-45, about 0.18.
     */
    private static final float GRADE_MIN_DEG = -45f;
    private static final float GRADE_MAX_DEG = 45f;

    /**
     * One sample: a time relative to the workout plus the values present at that time; the map is
     * mutable and returned directly by getValues, and decodeSampleGroup fills it in place.
     */
    public static class BWorkoutSampleImplem implements BWorkoutSample {

        private final long relTimeMs;

        /**
         * EnumMap iterates in enum declaration order, so encodeSampleGroup writes the pairs in
         * that order and writes nothing for absent types.
         */
        private final EnumMap<BWorkoutDataType, Float> values = new EnumMap<>(BWorkoutDataType.class);

        public BWorkoutSampleImplem(long relTimeMs) {
            this.relTimeMs = relTimeMs;
        }

        @Override
        public long getRelTimeMs() {
            return relTimeMs;
        }

        @Override
        public Map<BWorkoutDataType, Float> getValues() {
            return values;
        }

        public void putValue(BWorkoutDataType type, float value) {
            values.put(type, value);
        }

        /**
         * Written as the single count byte in front of each encoded sample, so it must equal the
         * number of pairs written after it.
         */
        public int size() {
            return values.size();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.Rsp [relTimeMs=" + relTimeMs + ", values=" + values.size() + "]";
        }
    }

    /**
     * Wraps one decoded blob part and forwards the IBlobPacket accessors, so the part can be
     * reassembled with its siblings by sequence and last flag while still travelling as a
     * BWorkoutPacket.
     */
    public static class BWorkoutSamplePacket extends BWorkoutPacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket blobPart;

        public BWorkoutSamplePacket(@NonNull IBlobPacket blobPart) {
            super(Packet.Type.BWorkoutSamplePacket);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @Override
        @NonNull
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.RspPart [" + blobPart + "]";
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Decode Rsp

    @Nullable
    public static Array<BWorkoutSampleImplem> decodeSampleGroup(@NonNull IBlob blob, BWorkoutSampleImplem previous,
            int timeOffsetSec, boolean isCompressed) {

        // previous seeds both the time and the carried-over values of the first sample in the
        // group, so a baseline sample is required even for the first group.
        if (previous == null)
            throw new AssertionError();

        try {
            Decoder decoder = null;
            Array<BWorkoutSampleImplem> samples = new Array<>();

            byte[] data = blob.getData();

            // The flag must match the compress argument used by encodeSampleGroup, otherwise gzip
            // framing is read as sample records or vice versa.
            if (isCompressed) {
                byte[] uncompressedData = GZipHelper.decompress(data);
                L.i("decodeSampleGroup data is compressed, decompressing", data.length, ">", uncompressedData.length);
                decoder = new Decoder(uncompressedData);
            } else {
                decoder = new Decoder(data);
            }

            // Each pass consumes exactly one sample record; if any read throws an Exception, the
            // catch below discards the whole group and returns null, not the samples decoded so
            // far.
            while (decoder.remaining() > 0) {

                // Times advance by a fixed step rather than being read from the data, e.g.
                // previous at 10000 ms with timeOffsetSec 2 gives 12000, then 14000.
                long relTimeMs = previous.getRelTimeMs() + (timeOffsetSec * 1000);

                BWorkoutSampleImplem rsp = new BWorkoutSampleImplem(relTimeMs);
                // Types missing from this record keep the previous sample's value, e.g. a record
                // holding only HEARTRATE still reports the last SPEED.
                rsp.values.putAll(previous.values);

                // A count of zero yields a sample with the time advanced and all values unchanged.
                int numTypeValues = decoder.uint8();

                for (int ii = 0; ii < numTypeValues; ii++) {
                    int typeCode = decoder.uint8();
                    BWorkoutDataType type = BWorkoutDataType.fromCode(typeCode);
                    if (type != null) {
                        float value = decodeType(decoder, type);
                        rsp.values.put(type, value);
                    } else {
                        // An unrecognised code is skipped by its byte width, taken from the code
                        // itself, so the pairs that follow stay aligned.
                        int numBytes = BWorkoutDataType.getNumBytes(typeCode);
                        decoder.bytes(numBytes);
                        L.w("decodeRsp invalid typeCode", typeCode, "ignoring", numBytes, "bytes");
                    }
                }

                // Chaining makes the next record build on this sample, which gives the carry-over
                // described above.
                previous = rsp;
                samples.add(rsp);
            }

            return samples;

        } catch (Exception ex) {
            L.e("decodeRsp Exception", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static BWorkoutSamplePacket decodeWorkoutSamplePacket(@NonNull Decoder decoder, boolean isLast) {

        // The isLast flag comes from the opcode that was read (SAMPLE_LAST_PART or SAMPLE_PART); a
        // part BlobUtils cannot decode yields null.
        IBlobPacket blobPart = BlobUtils.decodePacketFromRaw(decoder, false, isLast);

        if (blobPart != null) {
            return new BWorkoutSamplePacket(blobPart);
        }

        return null;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Encode Rsp

    public static Array<byte[]> encodeSampleGroup(@NonNull Array<BWorkoutSampleImplem> samples, int blobId,
            boolean compress, int sequence) {

        Encoder encoder = new Encoder();

        L.v("encodeSampleGroup ============");

        // Every value of every sample is written, not only changes; because decoding copies the
        // previous values first, a type that a sample lacks but its predecessor had reappears
        // after a round trip.
        for (BWorkoutSampleImplem sample : samples) {

            encoder.uint8(sample.size());

            L.v("encodeSampleGroup =====");
            for (Map.Entry<BWorkoutDataType, Float> e : sample.getValues().entrySet()) {
                BWorkoutDataType type = e.getKey();
                float value = e.getValue();
                encoder.uint8(type.getCode());
                L.v("encodeSampleGroup", type, value);
                encodeType(encoder, type, value);
            }
        }

        byte[] result = encoder.toByteArray();

        if (compress) {
            byte[] compressed = GZipHelper.compress(result, null);
            L.v("encodeSampleGroup compressed ok", result.length, ">", compressed.length);
            result = compressed;
        } else {
            L.v("encodeSampleGroup no compression");
        }

        // The bytes are split into packets whose opcodes are SAMPLE_PART and then
        // SAMPLE_LAST_PART, starting at the given sequence, matching the two cases
        // BWorkoutPacket.create routes back to decodeWorkoutSamplePacket.
        Blob blob = new Blob(null, result);

        return BlobUtils.encodeBlobToPackets(blob, null, blobId, //
                BWorkoutPacket.OpCode.SAMPLE_PART.getCode(), BWorkoutPacket.OpCode.SAMPLE_LAST_PART.getCode(), //
                sequence);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Decode Type

    private static float decodeType(@NonNull Decoder decoder, @NonNull BWorkoutDataType type) {
        // The width read depends on the type, e.g. SPEED reads two bytes and raw 32768 becomes
        // 32768*55.6/65535, about 27.8, while ELEVATION raw 0 becomes -1000 and raw 65535 becomes
        // 9000.
        switch (type) {
            case HEARTRATE:
                return (float) decoder.uint8() * HR_MAX_BPS / 255f;
            case CADENCE:
                return (float) decoder.uint8() * CAD_MAX_RPS / 255f;
            case SPEED:
                return (float) decoder.uint16() * SPD_MAX_MPS / 65535f;
            case POWER_BIKE:
                return (float) decoder.uint16() * PWR_MAX_WATTS / 65535f;
            case POWER_BIKE_LR_BALANCE:
                return (float) decoder.uint16() * MAX_PERCENT / 65535f;
            case ELEVATION:
                return (float) decoder.uint16() / 65535f * (ELEV_MAX_M - ELEV_MIN_M) + ELEV_MIN_M;
            case ROUTE_HEADING:
            case GPS_HEADING:
                return (float) decoder.uint8() * 360f / 255f;
            case BATTERY_LOCAL:
                return (float) decoder.uint8() * MAX_PERCENT / 255f;
            case SATURATED_HEMOGLOBIN:
                return (float) decoder.uint16() * MAX_PERCENT / 65535f;
            case TEMPERATURE:
                return (float) decoder.uint8() / 255f * (TEMP_MAX_DEGC - TEMP_MIN_DEGC) + TEMP_MIN_DEGC;
            case DISTANCE:
            case WORK:
            case GPS_LON:
            case GPS_LAT:
            case HEART_BEATS:
            case ROUTE_LAT:
            case ROUTE_LON:
                // These types travel as raw 4-byte floats with no scaling or range limit.
                return decoder.float4();
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case ACTIVE:
                // Indices and the active flag are plain byte values.
                return (float) decoder.uint8();
            case HEMOGLOBIN_CONCENTRATION:
                return (float) decoder.uint16() * HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER / 65535f;
            case GRADE:
                return (float) decoder.uint8() / 255f * (GRADE_MAX_DEG - GRADE_MIN_DEG) + GRADE_MIN_DEG;
            default:
                // A type that fromCode accepts but is not listed here throws AssertionError, an
                // Error that decodeSampleGroup's catch of Exception does not stop; a new
                // BWorkoutDataType needs a case here and in encodeType.
                throw new AssertionError(type.name());
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Encode Type

    private static void encodeType(@NonNull Encoder encoder, @NonNull BWorkoutDataType type, float value) {
        // The inverse of decodeType; the int cast after clamping truncates, so a value can come
        // back slightly lower, e.g. SPEED 10 encodes to 11786 and decodes to about 9.9993, while
        // heart-rate 2.0 encodes to 120 and decodes to exactly 2.0.
        switch (type) {
            case HEARTRATE:
                encoder.uint8(fix8(255 * value / HR_MAX_BPS));
                break;
            case CADENCE:
                encoder.uint8(fix8(255 * value / CAD_MAX_RPS));
                break;
            case SPEED:
                encoder.uint16(fix16(65535 * value / SPD_MAX_MPS));
                break;
            case POWER_BIKE:
                encoder.uint16(fix16(65535 * value / PWR_MAX_WATTS));
                break;
            case POWER_BIKE_LR_BALANCE:
                encoder.uint16(fix16(65535 * value / MAX_PERCENT));
                break;
            case ELEVATION:
                encoder.uint16(fix16((value - ELEV_MIN_M) / (ELEV_MAX_M - ELEV_MIN_M) * 65535));
                break;
            case ROUTE_HEADING:
            case GPS_HEADING:
                encoder.uint8(fix8(255 * value / 360));
                break;
            case BATTERY_LOCAL:
                encoder.uint8(fix8(255 * value / MAX_PERCENT));
                break;
            case SATURATED_HEMOGLOBIN:
                encoder.uint16(fix16(65535 * value / MAX_PERCENT));
                break;
            case TEMPERATURE:
                // Example: 20 degrees gives 80/120*255 = 170, which decodes to 170/255*120-60 =
                // 20.
                encoder.uint8(fix8((value - TEMP_MIN_DEGC) / (TEMP_MAX_DEGC - TEMP_MIN_DEGC) * 255));
                break;
            case DISTANCE:
            case WORK:
            case GPS_LON:
            case GPS_LAT:
            case HEART_BEATS:
            case ROUTE_LAT:
            case ROUTE_LON:
                encoder.float4(value);
                break;
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case ACTIVE:
                // Values above 255 saturate at 255, negatives become 0 and fractions are
                // truncated.
                encoder.uint8(fix8(value));
                break;
            case HEMOGLOBIN_CONCENTRATION:
                encoder.uint16(fix16(65535 * value / HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER));
                break;
            case GRADE:
                encoder.uint8(fix8((value - GRADE_MIN_DEG) / (GRADE_MAX_DEG - GRADE_MIN_DEG) * 255));
                break;
            default:
                throw new AssertionError(type.name());
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    private static int fix16(float value) {
        // Clamping before the cast makes out-of-range values saturate instead of wrapping, e.g.
        // power 4000 W scales to 87380, clamps to 65535 and decodes as 3000; NaN passes through
        // min and max unchanged and casts to 0.
        return (int) Math.min(Math.max(value, 0), 65535);
    }

    /**
     * Same saturation for one-byte fields, e.g. temperature 70 scales to 267.75, clamps to 255 and
     * decodes as 60.
     */
    private static int fix8(float value) {
        return (int) Math.min(Math.max(value, 0), 255);
    }

}
