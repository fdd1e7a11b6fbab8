package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A blob is the data assembled from one or more blob packets.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface IBlob {

    /**
     * Identifies blob within a two dimensional list (null if one dimensional).
     */
    @Nullable
    Integer getBlobId();

    /**
     * @return the blob data.
     */
    @NonNull
    byte[] getData();
}
