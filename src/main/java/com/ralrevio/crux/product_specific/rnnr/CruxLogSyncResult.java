/*
 * Result codes for a log sync, numbered 0 (NONE) to 14 (SUCCESS), with each code in between naming
 * the step that failed and whether its request failed, its reply failed or it timed out.
 * CruxLogSyncSm passes one of them to onSyncComplete as its result.
 */
package com.ralrevio.crux.product_specific.rnnr;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxLogSyncResult {

    static {
        // Loads the CruxAndroid library when the class is initialized, so the native toString is
        // bound before its first call.
        System.loadLibrary("CruxAndroid");
    }

    public static final int NONE = 0;
    public static final int BAD_ARGS = 1;
    public static final int ALLOC_FAILED = 2;
    public static final int FILE_ERROR = 3;
    public static final int CONNECTION_LOST = 4;
    public static final int FETCH_FILE_INFOS_REQ_FAILED = 5;
    public static final int FETCH_FILE_INFOS_RSP_FAILED = 6;
    public static final int FETCH_FILE_INFOS_RSP_TIMEOUT = 7;
    public static final int PULL_FILE_REQ_FAILED = 8;
    public static final int PULL_FILE_FAILED = 9;
    public static final int PULL_FILE_TIMEOUT = 10;
    public static final int DELETE_FILES_REQ_FAILED = 11;
    public static final int DELETE_FILES_FAILED = 12;
    public static final int DELETE_FILES_TIMEOUT = 13;
    public static final int SUCCESS = 14;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {NONE, BAD_ARGS, ALLOC_FAILED, FILE_ERROR, CONNECTION_LOST,
                    FETCH_FILE_INFOS_REQ_FAILED, FETCH_FILE_INFOS_RSP_FAILED,
                    FETCH_FILE_INFOS_RSP_TIMEOUT, PULL_FILE_REQ_FAILED, PULL_FILE_FAILED,
                    PULL_FILE_TIMEOUT, DELETE_FILES_REQ_FAILED, DELETE_FILES_FAILED,
                    DELETE_FILES_TIMEOUT, SUCCESS})
    public @interface CruxLogSyncResultEnum {
    }

    /**
     * The text for a code comes from native code; the Java side only passes the int through.
     */
    @NonNull
    public static native String toString(@CruxLogSyncResultEnum int cruxLogSyncResult);
}
