package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A blob packet (aka BlobPacket).
 * <p>
 * One or more packets forms a blob.
 */
public interface IBlobPacket {

    /**
     * Optional - identifies blob within a two dimensional list (null if one dimensional).
     */
    @Nullable
    Integer getBlobId();

    /**
     * @return the packet data.
     */
    @NonNull
    byte[] getData();

    /**
     * The packet sequencer (0-255).
     */
    int getSequence();

    /**
     * The last packet has this set to true.
     */
    boolean isLast();
}
