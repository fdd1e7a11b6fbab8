/*
 * Pairs a BoltFileQuery, which selects the source files, with a destination folder and a transfer
 * type. Instances come only from the static factories, since the constructor is private, and the
 * three values are fixed and exposed through getters.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer.BoltFileTransferType;

import java.io.File;

public class BoltFolderTransfer {

    @NonNull
    private final BoltFileQuery mSrcQuery;

    @NonNull
    private final File mDstFolder;

    @NonNull
    private final BoltFileTransferType mTransferType;

    private BoltFolderTransfer(@NonNull BoltFileTransferType transferType, @NonNull BoltFileQuery srcQuery, @NonNull File dstFolder) {
        mSrcQuery = srcQuery;
        mTransferType = transferType;
        mDstFolder = dstFolder;
    }

    @NonNull
    public File getDstFolder() {
        return mDstFolder;
    }

    @NonNull
    public BoltFileQuery getSrcQuery() {
        return mSrcQuery;
    }

    @NonNull
    public BoltFileTransferType getTransferType() {
        return mTransferType;
    }

    @Override
    public String toString() {
        return "BoltFolderTransfer ["
                + mTransferType
                + " src="
                + mSrcQuery
                + " dst="
                + mDstFolder
                + "]";
    }

    public static BoltFolderTransfer pull(@NonNull BoltFileQuery query, @NonNull File dstFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PULL, query, dstFolder);
    }

    public static BoltFolderTransfer pullDelta(@NonNull BoltFileQuery query, @NonNull File dstFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PULL_DELTA, query, dstFolder);
    }

    public static BoltFolderTransfer push(@NonNull BoltFileQuery query, @NonNull File dstFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PUSH, query, dstFolder);
    }

    public static BoltFolderTransfer pushDelta(@NonNull BoltFileQuery query, @NonNull File dstFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PUSH_DELTA, query, dstFolder);
    }

    public static BoltFolderTransfer twoWayMd5(@NonNull BoltFileQuery query, @NonNull File dstFolder) {
        // query.returnMd5() changes and returns the caller's own query, so the MD5 flag stays set
        // on that object afterwards and on any copy made from it.
        return new BoltFolderTransfer(BoltFileTransferType.TWO_WAY_MD5, query.returnMd5(), dstFolder);
    }

}
