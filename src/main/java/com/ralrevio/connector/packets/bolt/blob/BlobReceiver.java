package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

/**
 * Helper class used to receive a list of BlobPackets that form blob(s).
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BlobReceiver {

    /**
     * The current array where we store packets.
     */
    private final Array<IBlobPacket> blobPackets = new Array<>();

    /**
     * The next expected packet sequence number (0-255).
     */
    private int expSeq = 0;

    /**
     * The last packet sequence number (0-255 or -1).
     */
    private int lastSeq = -1;

    public BlobReceiver() {
    }

    public BlobReceiver(int expSeq) {
        // Sequences wrap within 0-255, so a starting value above 0xFF could never match a packet.
        if (expSeq > 0xFF)
            throw new IllegalArgumentException("Invalid expSeq " + expSeq);

        this.expSeq = expSeq;
    }

    /**
     * The packet will be added to the blobPackets array and when isLast()
     * is true the packets are decoded and passed to onBlob.
     * <p>
     * If an out of sequence packet is found, onOutOfSequence is invoked with the expected sequence number.
     * <p>
     * If a duplicate packet is found we warn and invoke onDuplicate.
     *
     * @param blobPacket the packet just recvd.
     */
    public void addPacket(@NonNull IBlobPacket blobPacket) {

        final int seq = blobPacket.getSequence();

        // A repeat of the previous sequence is reported and not stored. After an out-of-sequence
        // packet, resending that same number counts as a duplicate.
        if (seq == lastSeq) {
            L().w("addPacket duplicate sequence rcvd", seq);
            onDuplicate(blobPacket);
        } else if (expSeq == seq) {

            // Recording this lets a retransmission of the packet be caught as a duplicate.
            lastSeq = seq;

            blobPackets.add(blobPacket);

            // Set exp = next expected seqNo of packet.
            expSeq++;
            // Wraps so that 0 is expected after 255.
            expSeq &= 0xFF;

            final boolean isLast = blobPacket.isLast();
            // Runs before decoding, so subclasses see the last packet before onBlob or
            // onBlobDecodeFailed.
            onAdd(blobPacket, isLast);

            if (isLast) {
                final IBlob blob = BlobUtils.decodeBlobFromPackets(blobPackets);
                // Cleared whether or not decoding worked, so the next packet starts a new blob.
                // expSeq keeps running and is not reset.
                blobPackets.clear();

                if (blob != null) {
                    L().v("addPacket decodeBlobFromPackets OK");
                    onBlob(blob);
                } else {
                    L().e("addPacket decodeBlobFromPackets FAILED");
                    onBlobDecodeFailed();
                }
            }

        } else {
            // Out of sequence
            lastSeq = seq;
            // The packet is dropped and expSeq stays unchanged, so packets already buffered are
            // kept and assembly resumes only at the expected number.
            L().e("addPacket out-of-sequence expSeq=" + expSeq, "actSeq=" + seq);
            onOutOfSequence(blobPacket, expSeq);
        }
    }

    /**
     * @return the sequence number of the previously sent packet (0-255) or -1.
     */
    public int getLastSeq() {
        return lastSeq;
    }

    /**
     * Lets reset so we can decode a new sequence of packets and start again.
     */
    public void reset() {
        // Returns to a start of 0 even if the receiver was built with a different expSeq.
        blobPackets.clear();
        expSeq = 0;
        lastSeq = -1;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////// Protected
    // ///////////////////////////////////////////////////////////////////////////////////////////// Methods
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    protected abstract Logger L();

    /**
     * Invoked whenever a packet was at an unexpected sequence number.
     *
     * @param blobPacket the packet just recvd.
     * @param expSeq     the expected sequence number.
     */
    protected abstract void onOutOfSequence(IBlobPacket blobPacket, int expSeq);

    /**
     * Invoked with a duplicate packet was recvd.
     *
     * @param blobPacket the packet just recvd.
     */
    protected void onDuplicate(@NonNull IBlobPacket blobPacket) {
    }

    /**
     * Invoked whenever a packet was added to the blobPackets array.
     *
     * @param blobPacket the packet just recvd.
     * @param isLast     true if this was the last packet.
     */
    protected void onAdd(IBlobPacket blobPacket, boolean isLast) {
    }

    /**
     * Invoked whenever the blobPackets failed to decode into a blob.
     */
    protected abstract void onBlobDecodeFailed();

    /**
     * Invoked when we successfully decoded all packets to a blob.
     *
     * @param blob the blob.
     */
    protected abstract void onBlob(@NonNull IBlob blob);
}
