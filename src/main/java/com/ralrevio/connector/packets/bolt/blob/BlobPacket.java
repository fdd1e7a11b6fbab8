package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A packet is the smallest unit sent over BTLE.
 * <p>
 * A blob is a collection of packets.
 */
@SuppressWarnings("WeakerAccess")
public class BlobPacket implements IBlobPacket {

    /**
     * Optional - identifies blob within a two dimensional list (null if one dimensional).
     */
    @Nullable
    private Integer blobId;

    /**
     * The packet sequencer (0-255).
     */
    private final int sequence;

    /**
     * The last packet has this set to true.
     */
    private final boolean isLast;

    /**
     * The packet data.
     */
    private final byte[] data;

    /**
     * Values are stored as given; the decoders read the sequence as one byte and the encoder masks
     * it, which keeps it in 0-255.
     */
    public BlobPacket(@Nullable Integer blobId, int sequence, boolean isLast, byte[] data) {
        this.blobId = blobId;
        this.sequence = sequence;
        this.isLast = isLast;
        this.data = data;
    }

    @Nullable
    @Override
    public Integer getBlobId() {
        return blobId;
    }

    @NonNull
    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public String toString() {
        // Only the data length is printed, not the bytes.
        return "BBlobPacket [seq=" + sequence + " last=" + isLast + " data=" + data.length + "]";
    }

}
