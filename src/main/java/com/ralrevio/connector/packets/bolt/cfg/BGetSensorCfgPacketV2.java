/*
 * Encodes and decodes the request and response of the V2 get-sensor-config exchange. After the
 * GET_SENSOR_CFG_V2 opcode, the request holds a one-byte request id and a two-byte sensor id. The
 * response appends one status byte in which 0 means success. Encoders write the opcode but
 * decoders do not read it, so decoding starts right after it. Decode failures are logged and
 * return null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BGetSensorCfgPacketV2 {
    private static final @NonNull Logger L = new Logger("BGetSensorCfgPacketV2");

    public static @Nullable Req decodeReq(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            // Sensor ids travel as uint16, so only values from 0 to 65535 round-trip. The fields
            // must be read in the same order that encodeReq writes them.
            int sensorId = decoder.uint16();
            return new Req(requestId, sensorId);
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex);
            return null;
        }
    }

    public static @Nullable Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            int sensorId = decoder.uint16();
            // A status byte of 0 means success; any other value is treated as failure.
            boolean success = decoder.uint8() == 0;
            return new Rsp(requestId, sensorId, success);
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex);
            return null;
        }
    }

    public static @NonNull byte[] encodeReq(int requestId, int sensorId) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.GET_SENSOR_CFG_V2.getCode());
        encoder.uint8(requestId);
        encoder.uint16(sensorId);
        return encoder.toByteArray();
    }

    /**
     * Writes status 0 for success and 1 for failure; for example, encodeRsp(2, 300, true) gives
     * the opcode, 2, 300 as a uint16, then 0.
     */
    public static @NonNull byte[] encodeRsp(int requestId, int sensorId, boolean success) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.GET_SENSOR_CFG_V2.getCode());
        encoder.uint8(requestId);
        encoder.uint16(sensorId);
        encoder.uint8(success ? 0 : 1);
        return encoder.toByteArray();
    }

    public static class Req extends BCfgPacket {
        final int requestId;
        final int sensorId;

        public Req(int requestId, int sensorId) {
            super(Packet.Type.BGetSensorCfgPacketV2);
            this.requestId = requestId;
            this.sensorId = sensorId;
        }

        public int getRequestId() {
            return requestId;
        }

        public int getSensorId() {
            return sensorId;
        }

        @Override
        public String toString() {
            return "BGetSensorCfgPacketV2.Req [" +
                    "requestId=" + requestId +
                    " sensorId=" + sensorId +
                    "]";
        }
    }

    /**
     * Rsp repeats the request id and sensor id read from the wire together with the success flag,
     * all fixed at construction.
     */
    public static class Rsp extends BCfgPacket {
        final int requestId;
        final int sensorId;
        final boolean success;

        public Rsp(int requestId, int sensorId, boolean success) {
            super(Packet.Type.BGetSensorCfgPacketV2);
            this.requestId = requestId;
            this.sensorId = sensorId;
            this.success = success;
        }

        public int getRequestId() {
            return requestId;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BGetSensorCfgPacketV2.Rsp [" +
                    "requestId=" + requestId +
                    ", sensorId=" + sensorId +
                    ", success=" + success +
                    "]";
        }
    }
}
