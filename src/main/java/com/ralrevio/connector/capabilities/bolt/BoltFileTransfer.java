/*
 * Describes one file operation between a local file and a remote path. Instances come only from
 * the static factories because the constructor is private. Equality and hashing use the type, the
 * local file and the remote file, so identical requests collapse into one entry in hash-based
 * collections. DELETE transfers carry no local file.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public class BoltFileTransfer {

    public enum BoltFileTransferType {
        PULL,
        PULL_DELTA,

        PUSH,
        PUSH_DELTA,

        TWO_WAY_MD5,

        DELETE,

        ;
    }

    @NonNull
    private final BoltFileTransferType mType;

    /**
     * Null only for transfers made by delete; every other factory here sets it.
     */
    @Nullable
    private final File mLocalFile;

    @NonNull
    private final File mRemoteFile;

    private BoltFileTransfer(@NonNull BoltFileTransferType type, @Nullable File localFile, @NonNull File remoteFile) {
        this.mType = type;
        this.mLocalFile = localFile;
        this.mRemoteFile = remoteFile;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        BoltFileTransfer other = (BoltFileTransfer) obj;
        if (mType != other.mType)
            return false;
        // Null-aware comparison because delete leaves mLocalFile null; two deletes of the same
        // remote file are equal.
        if (mLocalFile == null) {
            if (other.mLocalFile != null)
                return false;
        } else if (!mLocalFile.equals(other.mLocalFile))
            return false;
        if (!mRemoteFile.equals(other.mRemoteFile))
            return false;

        return true;
    }

    @Nullable
    public File getLocalFile() {
        return mLocalFile;
    }

    public long getLocalFileSize() {
        File localFile = getLocalFile();
        // Returns 0 when there is no local file, when it is missing, or when it is a folder, so
        // callers can add sizes up without extra checks.
        return (localFile != null && localFile.isFile()) ? localFile.length() : 0;
    }

    @NonNull
    public String getRemotePath() {
        return mRemoteFile.getPath();
    }

    @NonNull
    public BoltFileTransferType getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals using the 31 multiplier, with 0 standing for a
        // null local file, which keeps hashCode consistent with equals.
        final int prime = 31;
        int result = mType.hashCode();
        result = prime * result + ((mLocalFile == null) ? 0 : mLocalFile.hashCode());
        result = prime * result + mRemoteFile.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BoltFileTransfer ["
                + mType
                + " local="
                + mLocalFile
                + " remote="
                + mRemoteFile
                + "]";
    }

    @NonNull
    public static BoltFileTransfer delete(@NonNull File remoteFile) {
        return new BoltFileTransfer(BoltFileTransferType.DELETE, null, remoteFile);
    }

    @NonNull
    public static BoltFileTransfer pull(@NonNull File remoteFile, @NonNull File localFolder) {
        // The local file keeps the remote name inside localFolder. For example, remote
        // "/data/18000000.dat" with folder "/sdcard/out" gives "/sdcard/out/18000000.dat".
        File localFile = new File(localFolder, remoteFile.getName());
        return new BoltFileTransfer(BoltFileTransferType.PULL, localFile, remoteFile);
    }

    @NonNull
    public static BoltFileTransfer pullDelta(@NonNull File remoteFile, @NonNull File localFolder) {
        File localFile = new File(localFolder, remoteFile.getName());
        return new BoltFileTransfer(BoltFileTransferType.PULL_DELTA, localFile, remoteFile);
    }

    @NonNull
    public static BoltFileTransfer push(@NonNull File localFile, @NonNull File remoteFile) {
        // Both files are used as given; the remote name is not derived from the local one, unlike
        // pull.
        return new BoltFileTransfer(BoltFileTransferType.PUSH, localFile, remoteFile);
    }

    @NonNull
    public static BoltFileTransfer pushDelta(@NonNull File localFile, @NonNull File remoteFile) {
        return new BoltFileTransfer(BoltFileTransferType.PUSH_DELTA, localFile, remoteFile);
    }

}
