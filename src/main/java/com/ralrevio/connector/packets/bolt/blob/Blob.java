/*
 * Immutable pair of an optional blob id and the data bytes, as produced when packets are joined
 * into a blob. The array is stored and returned without copying, so every holder shares it.
 */
package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@SuppressWarnings("WeakerAccess")
public class Blob implements IBlob {

    /**
     * Optional id (used for two dimensional lists).
     */
    @Nullable
    private final Integer blobId;

    @NonNull
    private final byte[] data;

    public Blob(@Nullable Integer blobId, @NonNull byte[] data) {
        this.blobId = blobId;
        this.data = data;
    }

    @Nullable
    @Override
    public Integer getBlobId() {
        return blobId;
    }

    @Override
    @NonNull
    public byte[] getData() {
        return data;
    }
}
