/*
 * Splits a route-info blob into outgoing request packets and decodes the packets exchanged around
 * that transfer. encodeReqParts hands the raw bytes to BlobUtils with one opcode for ordinary
 * parts and another for the last part. decodeReqPart wraps each decoded fragment as a ReqPart.
 * decodeRsp turns a standard blob response into an Rsp whose extra result code comes from the
 * response's custom bytes. Both decoders log and return null when the underlying decode yields
 * null, and decodeRsp also catches any exception.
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

public class BRouteInfoCodec {

    @NonNull
    private static final Logger L = new Logger("BRouteInfoCodec");

    /**
     * Response to a route-info send. It keeps the standard blob response, which supplies the
     * request id and blob result code, plus a separate route-info result byte chosen in decodeRsp.
     */
    public static class Rsp extends BCfgPacket {

        @NonNull
        private final StdBlobRsp stdBlobRsp;
        /**
         * Route-info result taken from the first custom byte, or 0xff when the response carried no
         * custom bytes.
         */
        private final int resultCode;

        Rsp(@NonNull StdBlobRsp stdBlobRsp, int resultCode) {
            super(Packet.Type.BSendRouteInfoRsp);
            this.stdBlobRsp = stdBlobRsp;
            this.resultCode = resultCode;
        }

        public int getBRouteInfoResult() {
            return resultCode;
        }

        public int getRequestId() {
            return stdBlobRsp.getRequestId();
        }

        @NonNull
        public StdBlobResultCode getStdBlobResultCode() {
            return stdBlobRsp.getStdBlobResultCode();
        }

        @Override
        public String toString() {
            return "BRouteInfoCodec.Rsp [" + stdBlobRsp + " " + resultCode + "]";
        }

    }

    /**
     * One received fragment of a route-info request. Every IBlobPacket method delegates to the
     * wrapped packet, so a ReqPart can go wherever an IBlobPacket is expected while still carrying
     * the BSendRouteInfoReqPart packet type.
     */
    public static class ReqPart extends BCfgPacket implements IBlobPacket {
        @NonNull
        private final IBlobPacket blobPacket;

        public ReqPart(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.BSendRouteInfoReqPart);
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @NonNull
        @Override
        public byte[] getData() {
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
            return "BRouteInfoCodec.ReqPart [" + blobPacket + "]";
        }
    }

    @Nullable
    public static ReqPart decodeReqPart(@NonNull Decoder decoder, boolean isLast) {
        // isLast comes from the caller rather than from the bytes, so the caller decides whether
        // this fragment ends the blob.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        } else {
            return new ReqPart(blobPacket);
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
            if (stdBlobRsp == null) {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            } else {
                byte[] customBytes = stdBlobRsp.getCustomBytes();
                // customBytes[0] widens as a signed Java byte. A wire value 0x05 gives 5, but 0xff
                // gives -1, which differs from the 255 used when no custom bytes are present.
                return customBytes.length == 0 ? new Rsp(stdBlobRsp, 0xff) : new Rsp(stdBlobRsp, customBytes[0]);
            }
        }
        catch (Exception e) {
            L.e("decodeRsp Exception", e);
            return null;
        }
    }
    
    /**
     * Splitting is left to BlobUtils.encodeBlobToPackets. It gets ROUTE_INFO_REQ for ordinary
     * parts and ROUTE_INFO_REQ_LAST for the final one, with requestId, 0 and maxPacketSize passed
     * through unchanged.
     */
    public static Array<byte[]> encodeReqParts(int requestId, @NonNull byte[] rawBlob, int maxPacketSize) {
        int opCode = BCfgPacket.OpCode.ROUTE_INFO_REQ.getCode();
        int opCodeLast = BCfgPacket.OpCode.ROUTE_INFO_REQ_LAST.getCode();
        return BlobUtils.encodeBlobToPackets(rawBlob, requestId, 0, opCode, opCodeLast, maxPacketSize);
    }
}
