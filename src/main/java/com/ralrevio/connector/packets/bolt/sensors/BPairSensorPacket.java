/*
 * Encodes and decodes the request and response for pairing or forgetting one sensor by its numeric
 * id. The encoders write the PAIR_FORGET opcode byte first, but the decoders begin at the sensor
 * id. The decoders therefore expect a caller such as BSensorPacket.create to have already consumed
 * the opcode. Decode failures are logged and returned as null rather than thrown.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.packets.Packet;

public abstract class BPairSensorPacket extends BSensorPacket {

    @NonNull
    private static final Logger L = new Logger("BPairSensorPacket");

    protected BPairSensorPacket() {
        super(Packet.Type.BPairSensorPacket);
    }

    /**
     * Reads a 16-bit sensor id and then one boolean. Any exception from a short buffer is caught,
     * so a truncated body yields null.
     */
    @Nullable
    public static Req decodeReq(@NonNull Decoder decoder) {
        try {
            int sensorId = decoder.uint16();
            boolean pair = decoder.bool();

            return new Req(sensorId, pair);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the same fields as the request plus a one-byte result code.
     */
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int sensorId = decoder.uint16();
            boolean pair = decoder.bool();
            int resultCode = decoder.uint8();

            BoltSensor.BPairResult result = BoltSensor.BPairResult.fromCode(resultCode);
            // A result code that BPairResult does not know rejects the whole response, even when
            // the id and flag were read correctly.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(sensorId, pair, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The layout is: opcode byte, 16-bit sensor id, then the pair flag (true pairs, false
     * forgets). Masking keeps only the low 16 bits of the id, so 0x12345 is sent as 0x2345.
     */
    @NonNull
    public static byte[] encodeReq(int sensorId, boolean pair) {
        Encoder encoder = new Encoder();

        encoder.uint8(OpCode.PAIR_FORGET.getCode());
        encoder.uint16(sensorId & 0xffff);
        encoder.bool(pair);

        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeRsp(int sensorId, boolean pair, @NonNull BoltSensor.BPairResult result) {
        Encoder encoder = new Encoder();

        encoder.uint8(OpCode.PAIR_FORGET.getCode());
        encoder.uint16(sensorId & 0xffff);
        encoder.bool(pair);
        encoder.uint8(result.getCode());

        return encoder.toByteArray();
    }

    /**
     * Request as decoded. It carries the sensor id and whether to pair or forget.
     */
    public static class Req extends BPairSensorPacket {

        private final int sensorId;

        private final boolean pair;

        public Req(int sensorId, boolean pair) {
            this.sensorId = sensorId;
            this.pair = pair;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isPair() {
            return pair;
        }

        @Override
        public String toString() {
            return "BPairSensorPacket.Req [" +
                    "sensorId=" + sensorId +
                    ", pair=" + pair +
                    ']';
        }
    }

    /**
     * Response echoing the sensor id and pair flag, together with the decoded result.
     */
    public static class Rsp extends BPairSensorPacket {

        private final int sensorId;

        private final boolean pair;

        @NonNull
        private final BoltSensor.BPairResult result;

        public Rsp(int sensorId, boolean pair, @NonNull BoltSensor.BPairResult result) {
            this.sensorId = sensorId;
            this.pair = pair;
            this.result = result;
        }

        @NonNull
        public BoltSensor.BPairResult getResult() {
            return result;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isPair() {
            return pair;
        }

        @Override
        public String toString() {
            return "BPairSensorPacket.Rsp [" +
                    "sensorId=" + sensorId +
                    ", pair=" + pair +
                    ", result=" + result +
                    ']';
        }
    }
}
