/*
 * Encodes and decodes the messages that fetch a display configuration, send it, and acknowledge
 * each sent piece. A get request is the GET_DISPLAY_CFG opcode plus a one-byte request id. Sending
 * hands the config blob to BlobUtils with a data opcode and a final opcode. Each received fragment
 * is decoded into an IBlobPacket and wrapped in SendPacketReq. Each acknowledgement carries
 * request id, sequence and a StdBlobResultCode. The decoders read fields without a leading opcode
 * byte.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket.OpCode;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

public class BDisplayCfgCodec {

    @NonNull
    private static final Logger L = new Logger("BDisplayCfgCodec");

    /**
     * Decoded get request; it holds only the one-byte request id read by decodeGetCfgReq.
     */
    public static class GetCfgReq {

        final int requestId;

        public GetCfgReq(int requestId) {
            this.requestId = requestId;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    /**
     * Packet form of one incoming blob fragment. Every IBlobPacket method delegates to the wrapped
     * packet, so it can be passed wherever a blob packet is expected.
     */
    public static class SendPacketReq extends BCfgPacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket blobPacket;

        public SendPacketReq(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.BDisplayCfgPacket);
            this.blobPacket = blobPacket;
        }

        @Override
        @NonNull
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            return "BDisplayCfgCodec.SendPacketReq []";
        }
    }

    /**
     * Decoded acknowledgement of one sent fragment. sequence has no getter and appears only in
     * toString.
     */
    public static class SendPacketRsp extends BCfgPacket {

        private final int requestId;

        private final int sequence;

        @NonNull
        private final StdBlobResultCode result;

        SendPacketRsp(int requestId, int sequence, @NonNull StdBlobResultCode result) {
            super(Packet.Type.BDisplayCfgPacket);
            this.requestId = requestId;
            this.sequence = sequence;
            this.result = result;
        }

        public int getRequestId() {
            return requestId;
        }

        @NonNull
        public StdBlobResultCode getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BDisplayCfgPacket.StdBlobRsp [requestId=" + requestId + ", result=" + result +
                    ", sequence=" + sequence + "]";
        }
    }

    /**
     * Reads a single byte as the request id; any exception is logged and gives null.
     */
    @Nullable
    public static GetCfgReq decodeGetCfgReq(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            return new GetCfgReq(requestId);
        } catch (Exception e) {
            L.e("decodeGetReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static SendPacketReq decodeSendPacketReq(@NonNull Decoder decoder, boolean isLast) {
        // The caller decides whether this fragment is final and passes isLast straight through to
        // BlobUtils. A null from BlobUtils is logged and returned as null.
        IBlobPacket bp = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (bp != null) {
            return new SendPacketReq(bp);
        } else {
            L.e("decodeSendPacketReq decodePacketFromRaw FAILED");
            return null;
        }
    }

    @Nullable
    public static SendPacketRsp decodeSendPacketRsp(@NonNull Decoder decoder) {
        try {
            int requestId = decoder.uint8();
            int sequence = decoder.uint8();
            int resultCode = decoder.uint8();
            // fromCode gives null for an unknown code, which counts as a decode failure rather
            // than a packet with an unknown result.
            StdBlobResultCode result = StdBlobResultCode.fromCode(resultCode);
            if (result != null) {
                return new SendPacketRsp(requestId, sequence, result);
            } else {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeGetCfgReq(int requestId) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.GET_DISPLAY_CFG.getCode());
        encoder.uint8(requestId);
        return encoder.toByteArray();
    }

    /**
     * Returns one byte array per packet for the blob identified by blobId; maxLength and both
     * opcodes are passed through to BlobUtils.
     */
    public static Array<byte[]> encodeSendCfgReqPackets(int blobId, @NonNull byte[] blob, int maxLength) {
        int cmdData = BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_V1.getCode();
        int cmdFinal = BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_V1_LAST.getCode();
        return BlobUtils.encodeBlobToPackets(blob, blobId, 0, cmdData, cmdFinal, maxLength);
    }

    /**
     * Four single bytes: opcode, requestId, sequence and result code. decodeSendPacketRsp reads
     * the last three in this order.
     */
    public static byte[] encodeSendCfgRspPacket(int requestId, int sequence, @NonNull StdBlobResultCode result) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.SEND_DISPLAY_CFG_RSP.getCode());
        encoder.uint8(requestId);
        encoder.uint8(sequence);
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }

}
