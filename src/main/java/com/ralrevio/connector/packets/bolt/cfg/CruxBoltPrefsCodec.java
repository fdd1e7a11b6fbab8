/*
 * Transfers the device preference set as a multi-packet blob and decodes the per-part
 * acknowledgements. encodeCruxBoltPrefsParts serializes a CruxBoltPrefs and splits the bytes with
 * BlobUtils, using the V2 opcode for ordinary parts and V2_LAST for the final one. Incoming parts
 * are wrapped as BlobPart. Each response names the request id, the sequence it answers and a
 * StdBlobResultCode. BlobPart and BlobRsp both carry the CruxBoltPrefsPacket type, so consumers
 * must tell them apart by class.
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
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

public class CruxBoltPrefsCodec {

    @NonNull
    private static final Logger L = new Logger("CruxBoltPrefsCodec");

    /**
     * Delegating wrapper that gives a received blob fragment the CruxBoltPrefsPacket type. Its
     * toString shows only the sequence, never the data.
     */
    public static class BlobPart extends BCfgPacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket blobPacket;

        public BlobPart(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.CruxBoltPrefsPacket);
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
            return "CruxBoltPrefsCodec.BlobPart [" + getSequence() + "]";
        }
    }

    /**
     * Acknowledgement for one part of a prefs transfer. The sequence identifies which part it
     * answers and is exposed only through toString.
     */
    public static class BlobRsp extends BCfgPacket {

        private final int requestId;
        private final int sequence;

        @NonNull
        private final StdBlobResultCode result;

        BlobRsp(int requestId, int sequence, @NonNull StdBlobResultCode result) {
            super(Packet.Type.CruxBoltPrefsPacket);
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
            return "CruxBoltPrefsCodec.BlobRsp [reqId=" + requestId + " " + result + " seq=" + sequence + "]";
        }

    }

    @Nullable
    public static BlobRsp decodeSendCfgSetPacketRsp(@NonNull Decoder decoder) {
        try {
            // The layout is three uint8 fields in order: request id, sequence, then result code.
            // No opcode is read here, so the decoder must already be past it.
            int requestId = decoder.uint8();
            int sequence = decoder.uint8();
            int resultCode = decoder.uint8();
            StdBlobResultCode result = StdBlobResultCode.fromCode(resultCode);
            // A result code unknown to StdBlobResultCode rejects the whole response instead of
            // keeping the raw value.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            } else {
                return new BlobRsp(requestId, sequence, result);
            }
        }
        catch (Exception e) {
            // Only the exception message is logged here, and the stack trace goes to standard
            // error.
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static BlobPart decodeSendCruxBoltPrefsPacketReq(@NonNull Decoder decoder, boolean isLast) {
        // isLast is supplied by the caller, so the caller decides whether this fragment completes
        // the prefs blob.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeSendCruxBoltPrefsPacketReq decodePacketFromRaw FAILED");
            return null;
        } else {
            return new BlobPart(blobPacket);
        }
    }

    @Nullable
    public static Array<byte[]> encodeCruxBoltPrefsParts(int requestId, @NonNull CruxBoltPrefs cruxBoltPrefs, int maxPacketSize) {
        byte[] rawBlob = cruxBoltPrefs.encode();
        // A null from encode aborts before any packet is built, so the caller receives null rather
        // than an empty array.
        if (rawBlob == null) {
            L.e("encodeCruxBoltPrefsParts encode FAILED");
            return null;
        } else {
            int opCode = BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2.getCode();
            int opCodeLast = BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2_LAST.getCode();
            // The request id and maxPacketSize pass through unchanged along with 0. The V2_LAST
            // opcode marks the final part so the receiver can tell when the blob is complete.
            Array<byte[]> parts = BlobUtils.encodeBlobToPackets(rawBlob, requestId, 0, opCode, opCodeLast, maxPacketSize);
            return parts;
        }
    }

}
