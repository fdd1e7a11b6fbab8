package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;

/**
 * BoltFile
 * <p>
 * Supports downloading files from the Bolt.
 */
public interface BoltFile {
    
    /**
     * COMPLETE is 0 here, whereas 0 means FAILED in BoltFileTransferResult. Never pass one class's
     * value where the other is expected.
     */
    public class BoltFileStopFileTransferResult {
        public static final int COMPLETE                        = 0;
        public static final int CANCELLED                       = 1;
        public static final int FILE_READ_ERROR                 = 2;
        
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({COMPLETE, BoltFileStopFileTransferResult.CANCELLED, FILE_READ_ERROR })
        public @interface BoltFileStopFileTransferResultEnum {}
        
        @NonNull
        public static String toString(int result) {
            switch (result) {
            
            case COMPLETE:          return "COMPLETE";
            case CANCELLED:         return "CANCELLED";
            case FILE_READ_ERROR:   return "FILE_READ_ERROR";
            
            // An unknown result is logged via Logger.assert_ and shown as "ERR" instead of
            // throwing.
            default:
                Logger.assert_(result);
                return "ERR";
            }
        }
        
    }
    
    public interface BoltFileInfo {
        
        @NonNull 
        File getFile();

        @NonNull 
        String getPath();
        
        long getSize();
        
        @NonNull 
        TimeInstant getUpdateTime();
        
        @Nullable 
        String getMd5();
        
        boolean isFile();
    }
    
    public class BoltFileTransferResult {
        public static final int FAILED                          = 0;
        public static final int CANCELLED                       = 1;
        public static final int COMMS_FAIL                      = 2;
        public static final int SUCCESS                         = 3;
        public static final int ALREADY_TRANSFERRED             = 4;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ BoltFileTransferResult.FAILED, BoltFileTransferResult.CANCELLED, BoltFileTransferResult.COMMS_FAIL, BoltFileTransferResult.SUCCESS, ALREADY_TRANSFERRED })
        public @interface BoltFileTransferResultEnum {}

        /**
         * ALREADY_TRANSFERRED counts as success just like SUCCESS; FAILED, CANCELLED and
         * COMMS_FAIL do not.
         */
        public static boolean success(int result) {
            return result == BoltFileTransferResult.SUCCESS || result == BoltFileTransferResult.ALREADY_TRANSFERRED;
        }

    }
    
    public interface Listener {
            
        /**
         * Called when file query results are sent from the Bolt
         */
        void onFileInfos(@NonNull String clientId, @NonNull BoltFileQuery fileQuery, @Nullable Collection<BoltFileInfo> fileInfos);

        /**
         * Called when file transfer completes.  If folderTransfer is non-null then this is the last file
         */
        void onFileTransferComplete(@NonNull String clientId, @NonNull BoltFileTransfer fileTransfer, @Nullable BoltFolderTransfer folderTransfer, 
                @BoltFileTransferResult.BoltFileTransferResultEnum int result);
        
        void onFileTransferProgress(@NonNull String clientId, @NonNull BoltFileTransfer fileTransfer, @Nullable BoltFolderTransfer folderTransfer, int progress);

        void onFolderTransferComplete(@NonNull String clientId, @NonNull BoltFolderTransfer folderTransfer);
        
        void onFolderTransferProgress(@NonNull String clientId, @NonNull BoltFolderTransfer folderTransfer, int progress);
    }
    
    /**
     * Add a {@link BoltFile} listener.
     */
    void addListener(@NonNull Listener listener);

    /**
     * Remove a {@link BoltFile} listener.
     */
    void removeListener(@NonNull Listener listener);
    
    /**
     * Query the Bolt for info on the files in directory.
     * 
     * The Listener.onFileInfos will be sent when the result is ready
     */
    boolean sendGetFileInfos(@NonNull String clientId, @NonNull BoltFileQuery fileQuery);
    
    /**
     * Register a file transfer.
     * 
     * All calling client needs to do to start the actual transfer on the GPS.
     */
    void registerFileTransfer(@NonNull String clientId, @NonNull BoltFileTransfer fileTransfer);
    
    /**
     * Start pulling a directory from the Bolt.
     * 
     * When finished the Bolt will send the EVT_FOLDER_COMPLETED event.
     */
    boolean registerFolderTransfer(@NonNull String clientId, @NonNull BoltFolderTransfer folderTransfer);
    
    void cancelAllFileTransfers();

}
