/*
 * Encodes and decodes the request and response of the V2 get-all-bolt-owned-config exchange. Each
 * encoder writes the GET_ALL_BOLT_OWNED_CFG_V2 opcode byte and then the fields. Each decoder
 * starts at the request id, so the caller must already have read the opcode. The request carries
 * only a one-byte request id, and the response adds a one-byte status in which 0 means success.
 * Decoders return a Req or Rsp, or log and return null when reading fails.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BGetAllBoltOwnedCfgPacketV2 {
    private static final @NonNull Logger L = new Logger("BGetAllBoltOwnedCfgPacketV2");

    /**
     * Any exception from the decoder, such as running out of bytes, is logged and turned into
     * null, so callers must check for null.
     */
    public static @Nullable Req decodeReq(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            return new Req(requestId);
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex);
            return null;
        }
    }

    public static @Nullable Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            // Only a status byte of 0 counts as success; every nonzero value, for example 1 or
            // 255, decodes as failure.
            boolean success = decoder.uint8() == 0;
            return new Rsp(requestId, success);
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex);
            return null;
        }
    }

    public static @NonNull byte[] encodeReq(int requestId) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.GET_ALL_BOLT_OWNED_CFG_V2.getCode());
        encoder.uint8(requestId);
        return encoder.toByteArray();
    }

    /**
     * This mirrors decodeRsp after the opcode: success is written as 0 and failure as 1, so
     * encodeRsp(7, false) yields the opcode, then 7, then 1.
     */
    public static @NonNull byte[] encodeRsp(int requestId, boolean success) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.GET_ALL_BOLT_OWNED_CFG_V2.getCode());
        encoder.uint8(requestId);
        encoder.uint8(success ? 0 : 1);
        return encoder.toByteArray();
    }

    public static class Req extends BCfgPacket {
        final int requestId;

        public Req(int requestId) {
            super(Packet.Type.BGetAllBoltOwnedCfgPacketV2);
            this.requestId = requestId;
        }

        public int getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "BGetAllBoltOwnedCfgPacketV2.Req [" +
                    "requestId=" + requestId +
                    "]";
        }
    }

    /**
     * Rsp keeps the request id read from the wire next to the success flag, and both are fixed at
     * construction.
     */
    public static class Rsp extends BCfgPacket {
        final int requestId;
        final boolean success;

        public Rsp(int requestId, boolean success) {
            super(Packet.Type.BGetAllBoltOwnedCfgPacketV2);
            this.requestId = requestId;
            this.success = success;
        }

        public int getRequestId() {
            return requestId;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BGetAllBoltOwnedCfgPacketV2.Rsp [" +
                    "requestId=" + requestId +
                    " success=" + success +
                    "]";
        }
    }
}
