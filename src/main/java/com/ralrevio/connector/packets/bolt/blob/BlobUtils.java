package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

/**
 * Helper class used to convert blobs to/from blob packets.
 */
public abstract class BlobUtils {

    private static final Logger L = new Logger("BlobUtils");

    // ///////////////////////////////////////////////////////////////////////////////////////////// decodeBlob
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public static IBlob decodeBlobFromPackets(@NonNull Array<? extends IBlobPacket> blobPackets) {
        // Any exception is logged and turned into null, the same result as a validation failure.
        try {
            final Encoder encoder = new Encoder();

            final IBlobPacket blobPacket0 = blobPackets.getFirst();
            // An empty list gives null.
            if (blobPacket0 == null) {
                L.e("decodeBlobFromPackets blobPackets empty");
                return null;
            }

            // The first packet sets the blob id and the starting sequence that every packet must
            // match.
            final Integer expBlobId = blobPacket0.getBlobId();
            int expSeq = blobPacket0.getSequence();

            for (IBlobPacket blobPacket : blobPackets) {
                final Integer actBlobId = blobPacket.getBlobId();

                // Two null ids match. A null against a non-null id, or two unequal ids, rejects
                // the whole blob. equals is used because Integer identity is not reliable outside
                // the small cached range.
                if (actBlobId == null && expBlobId == null) {
                    // OK
                } else if (actBlobId == null || expBlobId == null) {
                    L.e("decodeBlob different ids", actBlobId, expBlobId);
                    return null;
                } else if (!actBlobId.equals(expBlobId)) {
                    L.e("decodeBlob different ids", actBlobId, expBlobId);
                    return null;
                }

                final int actSeq = blobPacket.getSequence();
                // Sequences must be consecutive from the first one and wrap past 255, so 254, 255,
                // 0 is accepted.
                if (actSeq != expSeq) {
                    L.e("decodeBlob out-of-sequence expSeq=", expSeq, "actSeq=", actSeq);
                    return null;
                }

                expSeq++;
                expSeq &= 0xFF;

                // Add data to encoder
                byte[] data = blobPacket.getData();
                encoder.bytes(data);
            }

            // Packet data is concatenated in order, and the blob takes the first packet's id.
            return new Blob(expBlobId, encoder.toByteArray());

        } catch (Exception e) {
            L.e("decodeBlob Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////// decodePacket
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public static IBlobPacket decodeNullTerminatedPacket(@NonNull Decoder decoder, final boolean hasBlobId) {
        try {
            // Layout is an optional blob id byte, a sequence byte, then data.
            final Integer blobId = hasBlobId ? decoder.uint8() : null;
            final int seq = decoder.uint8();
            // A zero final byte marks the last packet and is dropped from the data. A non-last
            // packet keeps every remaining byte.
            final boolean isLast = decoder.last() == 0;
            int dataLen = decoder.remaining();
            if (isLast)
                dataLen--; // Ignore null terminator
            final byte[] data = decoder.bytes(dataLen);

            return new BlobPacket(blobId, seq, isLast, data);
        } catch (Exception e) {
            L.e("decodeBlobPacketStr Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Here the caller decides isLast, and every byte after the header is data.
     */
    @Nullable
    public static IBlobPacket decodePacketFromRaw(@NonNull Decoder decoder, final boolean hasBlobId, final boolean isLast) {
        try {
            final Integer blobId = hasBlobId ? decoder.uint8() : null;
            final int seq = decoder.uint8();
            final byte[] data = decoder.copyRemaining();

            return new BlobPacket(blobId, seq, isLast, data);
        } catch (Exception e) {
            L.e("decodeBlobPacket Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////// encodeBlobPackets
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param blob       the blob
     * @param blobId     the optional blob id written into each packet
     * @param expSeq     the sequence number of the first packet (masked to 0-255)
     * @param opCode     the op code used for all but the last packet
     * @param opCodeLast the op code used for the last packet
     * @return a list of BTLE packets of at most 20 bytes to send to peripheral
     */
    public static Array<byte[]> encodeBlobToPackets(@NonNull IBlob blob,
                                                    Integer blobId,
                                                    int expSeq,
                                                    int opCode,
                                                    int opCodeLast) {
        // 20 bytes is the BLE payload that fits the default 23-byte ATT MTU.
        return encodeBlobToPackets(blob.getData(), blobId, expSeq, opCode, opCodeLast, 20);
    }

    /**
     * @param blob          the blob
     * @param blobId        the optional blob id written into each packet
     * @param expSeq        the sequence number of the first packet (masked to 0-255)
     * @param opCode        the op code used for all but the last packet
     * @param opCodeLast    the op code used for the last packet
     * @param maxPacketSize the maximum size of each packet, header included
     * @return a list of BTLE packets to send to peripheral
     */
    public static Array<byte[]> encodeBlobToPackets(@NonNull IBlob blob,
                                                    Integer blobId,
                                                    int expSeq,
                                                    int opCode,
                                                    int opCodeLast,
                                                    int maxPacketSize) {
        return encodeBlobToPackets(blob.getData(), blobId, expSeq, opCode, opCodeLast, maxPacketSize);
    }

    @NonNull
    public static Array<byte[]> encodeBlobToPackets(@NonNull byte[] blob,
                                                    @Nullable Integer blobId,
                                                    int expSeq,
                                                    int opCode,
                                                    int opCodeLast,
                                                    int maxPacketSize) {
        final Decoder decoder = new Decoder(blob);

        // The header is 2 bytes, or 3 when a blob id is present.
        int headerLen = 2; // opcode and seq
        if (blobId != null)
            headerLen += 1;

        // For example, maxPacketSize 20 with a blob id leaves 17 data bytes, so a 40-byte blob
        // splits into chunks of 17, 17 and 6.
        final int maxDataLen = maxPacketSize - headerLen;
        // When the header fills the packet, nothing is produced. An empty blob also gives an empty
        // list, with no packet carrying opCodeLast.
        if (maxDataLen <= 0) {
            L.e("encodeBlobToPackets invalid maxPacketSize=" + maxPacketSize, "headerLen=" + headerLen);
            return new Array<>();
        }

        final Array<byte[]> rslt = new Array<>();

        while (decoder.remaining() > 0) {

            int len = Math.min(maxDataLen, decoder.remaining());
            final byte[] data = decoder.bytes(len);

            // Each packet is written as op code, optional blob id, sequence, then data.
            final Encoder encoder = new Encoder();

            // The check runs after the chunk is read, so the final chunk gets opCodeLast and a
            // one-chunk blob gets only opCodeLast.
            if (decoder.remaining() == 0) {
                encoder.uint8(opCodeLast);
            } else {
                encoder.uint8(opCode);
            }

            if (blobId != null)
                encoder.uint8(blobId);

            // Only the written value is masked, so 255 is followed by 0 while expSeq itself keeps
            // growing.
            encoder.uint8(expSeq & 0xFF);
            expSeq++; // Next packet will have different seq

            encoder.bytes(data);
            rslt.add(encoder.toByteArray());
        }

        return rslt;
    }

}
