/*
 * Splits a plan-id request into blob parts and decodes those parts and the reply. encodeReqParts
 * serializes the plan id, or a single zero byte when none is given, and hands it to BlobUtils with
 * maxPartSize and the PLAN_ID_REQ and PLAN_ID_REQ_LAST opcodes to produce the packets. On the
 * receiving side, decodeReqPart wraps each decoded blob part in a ReqPart. decodeRsp reads a
 * standard blob response whose first custom byte selects a plan-selection result. The decoders log
 * and return null when decoding fails.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;

public class BPlanIdCodec {
    private static final @NonNull Logger L = new Logger("BPlanIdCodec");

    public static @Nullable ReqPart decodeReqPart(@NonNull Decoder decoder, boolean isLast) {
        IBlobPacket part = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        // A null result from BlobUtils means the part could not be decoded; it is logged and
        // passed on as null.
        if (part == null) {
            L.e("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }
        return new ReqPart(part);
    }

    public static @Nullable Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);

            if (stdBlobRsp == null) {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            final byte[] customBytes = stdBlobRsp.getCustomBytes();

            // An empty custom payload is still a valid response with no plan result, so
            // getResult() returns null while the blob result code remains available.
            if (customBytes.length == 0) {
                return new Rsp(stdBlobRsp, null);
            }

            // Only the first custom byte is used; any bytes after it are ignored.
            final byte resultCode = customBytes[0];

            CruxPlanManager.CruxPlanManagerSelectPlanResult result = CruxPlanManager.CruxPlanManagerSelectPlanResult.fromCode(resultCode);

            // A code that fromCode does not recognise makes the whole response invalid, unlike the
            // empty case above, which is accepted.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", (int) resultCode);
                return null;
            }

            return new Rsp(stdBlobRsp, result);

        } catch (Exception ex) {
            L.e("decodeRsp Exception", ex);
            return null;
        }

    }

    /**
     * A null plan id is sent as the one-byte blob {0}, so the receiver still gets a non-empty
     * payload.
     */
    public static @NonNull Array<byte[]> encodeReqParts(int requestId, @Nullable CruxPlanId planId, int maxPartSize) {
        return BlobUtils.encodeBlobToPackets(
                planId != null ? planId.encode() : new byte[]{0},
                requestId,
                0,
                BCfgPacket.OpCode.PLAN_ID_REQ.getCode(),
                BCfgPacket.OpCode.PLAN_ID_REQ_LAST.getCode(),
                maxPartSize);
    }

    /**
     * ReqPart forwards every IBlobPacket call to the wrapped part, so it can be used wherever an
     * IBlobPacket is expected while still being a BCfgPacket.
     */
    public static class ReqPart extends BCfgPacket implements IBlobPacket {

        private final @NonNull IBlobPacket blobPacket;

        public ReqPart(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.BSendPlanIdReqPart);
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public @NonNull byte[] getData() {
            return blobPacket.getData();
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
            return "BPlanIdCodec.ReqPart [" + blobPacket + "]";
        }
    }


    public static class Rsp extends BCfgPacket {
        private final @NonNull StdBlobRsp stdBlobRsp;
        private final @Nullable CruxPlanManager.CruxPlanManagerSelectPlanResult result;

        Rsp(@NonNull StdBlobRsp stdBlobRsp, @Nullable CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
            super(Packet.Type.BSendPlanIdRsp);
            this.stdBlobRsp = stdBlobRsp;
            this.result = result;
        }

        /**
         * The request id comes from the standard blob response, not from the custom bytes.
         */
        public int getRequestId() {
            return stdBlobRsp.getRequestId();
        }

        public @Nullable CruxPlanManager.CruxPlanManagerSelectPlanResult getResult() {
            return result;
        }

        public @NonNull StdBlobResultCode getStdBlobResultCode() {
            return stdBlobRsp.getStdBlobResultCode();
        }

        @Override
        public String toString() {
            return "BPlanIdCodec.Rsp [" + stdBlobRsp + " " + result + "]";
        }
    }
}
