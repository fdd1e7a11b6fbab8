/*
 * Java face of a native log-sync state machine. The constructor creates the native object for a
 * remote and a local path, and the handle* methods forward events to it, each stamped with
 * TimeInstant.nowMs(). The native side's requests come back through the putCruxResponseString and
 * putCruxResponseVoid overrides, keyed by the request ids declared here. These route each request
 * to an abstract on* callback a subclass implements and turn its boolean into 1 or 0. For file
 * info, sync completion and progress, the void call reads the named fields back through
 * getCruxResponse for that id.
 */
package com.ralrevio.crux.product_specific.rnnr;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CruxLogSyncSm extends CruxObject implements Logger.Provider {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    /**
     * Tag for every Log call in this class and for the Logger built by L().
     */
    @NonNull
    private static final String TAG = "CruxLogSyncSm";

    // @formatter:off
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY              = 0;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_POLL               = 1;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT            = 2;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST       = 3;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK          = 4;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL        = 5;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK         = 6;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL       = 7;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK       = 8;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL     = 9;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS   = 10;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_SYNC            = 11;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION        = 12;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM      = 13;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE    = 14;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE        = 15;
    // @formatter:on

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY, CRUX_LOG_SYNC_SM_EVENT_ON_POLL,
            CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT, CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST,
            CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK, CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK, CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK, CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS, CRUX_LOG_SYNC_SM_EVENT_START_SYNC,
            CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION, CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM,
            CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE, CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE})
    public @interface CruxLogSyncEvent {
    }

    /**
     * Request ids matched by the two put methods: FILE_INFO, SYNC_COMPLETE and PROGRESS reach
     * both, the three cancels reach only putCruxResponseVoid, and PULL_FILE and DELETE_FILE reach
     * only putCruxResponseString. An id neither switch lists is logged as an error and answered
     * with 0.
     */
    final static int FILE_INFO_REQUEST_ID = 0;
    final static int FILE_INFO_CANCEL_REQUEST_ID = 1;
    final static int PULL_FILE_REQUEST_ID = 2;
    final static int PULL_FILE_CANCEL_REQUEST_ID = 3;
    final static int DELETE_FILE_REQUEST_ID = 4;
    final static int DELETE_FILE_CANCEL_REQUEST_ID = 5;
    final static int SYNC_COMPLETE_REQUEST_ID = 6;
    final static int PROGRESS_REQUEST_ID = 7;

    /**
     * The native object receives both paths once, at creation; later calls reach it through
     * mCppObj.
     */
    public CruxLogSyncSm(@NonNull String remotePath, @NonNull String localPath) {
        // The native object is created with the same clock that stamps the events below,
        // TimeInstant.nowMs().
        initCppObj(create_cpp_obj(TimeInstant.nowMs(), remotePath, localPath));
    }

    @Override
    @NonNull
    public String getLogPrefix() {
        // The log prefix is the native state number as text, so state 3 gives "3"; concatenating
        // with the empty string converts the int.
        return "" + get_state(mCppObj);
    }

    public boolean handleEvent(@CruxLogSyncEvent int event) {
        // ON_POLL and PULL_FILES_PROGRESS are kept out of the info log, while every other event is
        // logged before it is forwarded. The boolean returned is the native handler's result.
        if (event != CRUX_LOG_SYNC_SM_EVENT_ON_POLL
                && event != CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS) {
            Log.i(TAG, "handleEvent", event);
        }
        return handle_event(mCppObj, TimeInstant.nowMs(), event);
    }

    public boolean handleEventWithInteger(@CruxLogSyncEvent int event, @NonNull Integer i) {
        Log.v(TAG, "handleEventWithInteger", event, i);
        // The Integer is unboxed to an int for the native call, so it must not be null.
        return handle_event_with_integer(mCppObj, TimeInstant.nowMs(), event, i);
    }

    public boolean handleEventWithString(@CruxLogSyncEvent int event, @NonNull String s) {
        Log.v(TAG, "handleEventWithString", event, s);
        return handle_event_with_string(mCppObj, TimeInstant.nowMs(), event, s);
    }

    @Override
    public int putCruxResponseString(int requestId, @Nullable String key, @NonNull String value) {
        Log.v(TAG, "<< putCruxResponseString", requestId);
        switch (requestId) {
            case FILE_INFO_REQUEST_ID:
                // For FILE_INFO the pair goes to CruxObject's putCruxResponseString, and its
                // result is mapped so that nonzero gives 0 and zero gives 1. The fields are read
                // later, when putCruxResponseVoid comes for the same id.
                return (super.putCruxResponseString(requestId, key, value) != 0) ? 0 : 1;
            case PULL_FILE_REQUEST_ID:
                // PULL_FILE and DELETE_FILE carry the remote path as the value and call the
                // subclass at once, answering 1 when it returns true.
                return onPullFile(value) ? 1 : 0;
            case DELETE_FILE_REQUEST_ID:
                return onDeleteFile(value) ? 1 : 0;
            case SYNC_COMPLETE_REQUEST_ID:
                // Handled like FILE_INFO; the void call for this id reads the fields.
                return (super.putCruxResponseString(requestId, key, value) != 0) ? 0 : 1;
            case PROGRESS_REQUEST_ID:
                return (super.putCruxResponseString(requestId, key, value) != 0) ? 0 : 1;
            default:
                Log.e(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseVoid(int requestId, @Nullable String key) {
        Log.v(TAG, "<< putCruxResponseVoid", requestId);
        switch (requestId) {
            case FILE_INFO_REQUEST_ID:
                // Reads "remote_path" and "max_depth" from the response kept for this id. With no
                // response, the callback is skipped and 0 is returned.
                CruxResponse response0 = getCruxResponse(FILE_INFO_REQUEST_ID);
                if (response0 != null) {
                    String remotePath = response0.getString("remote_path");
                    Integer maxDepth = response0.getInteger("max_depth");
                    return onFileInfo(remotePath, maxDepth) ? 1 : 0;
                } else {
                    return 0;
                }
            // Cancel requests carry no data and go straight to their callbacks.
            case FILE_INFO_CANCEL_REQUEST_ID:
                return onFileInfoCancel() ? 1 : 0;
            case PULL_FILE_CANCEL_REQUEST_ID:
                return onPullFileCancel() ? 1 : 0;
            case DELETE_FILE_CANCEL_REQUEST_ID:
                return onDeleteFileCancel() ? 1 : 0;
            case SYNC_COMPLETE_REQUEST_ID:
                // Completion reads "sync_type" (a CruxLogSyncType code), "result" (a
                // CruxLogSyncResult code) and "local_path". The callback takes localPath before
                // result, which is a different order from the reads.
                CruxResponse response1 = getCruxResponse(SYNC_COMPLETE_REQUEST_ID);
                if (response1 != null) {
                    Integer syncType = response1.getInteger("sync_type");
                    Integer result = response1.getInteger("result");
                    String localPath = response1.getString("local_path");
                    return onSyncComplete(syncType, localPath, result) ? 1 : 0;
                } else {
                    return 0;
                }
            case PROGRESS_REQUEST_ID:
                // Reads five progress fields; onProgress takes int and boolean parameters, so the
                // boxed values are unboxed at the call.
                CruxResponse response2 = getCruxResponse(PROGRESS_REQUEST_ID);
                if (response2 != null) {
                    String message = response2.getString("message");
                    Integer percent = response2.getInteger("percent");
                    Integer currentStep = response2.getInteger("current_step");
                    Integer totalSteps = response2.getInteger("total_steps");
                    Boolean indefiniteWait = response2.getBoolean("indefinite_wait");
                    return onProgress(message, percent, currentStep, totalSteps, indefiniteWait) ?
                            1 :
                            0;
                } else {
                    return 0;
                }
            default:
                Log.e(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    /**
     * Subclass callbacks; returning true makes the put method answer 1, and returning false makes
     * it answer 0.
     */
    protected abstract boolean onFileInfo(@NonNull String remotePath, @NonNull Integer maxDepth);

    protected abstract boolean onFileInfoCancel();

    protected abstract boolean onPullFile(@NonNull String remotePath);

    protected abstract boolean onPullFileCancel();

    protected abstract boolean onDeleteFile(@NonNull String remotePath);

    protected abstract boolean onDeleteFileCancel();

    /**
     * For example, a workout sync that succeeded arrives as type WORKOUT (1) with result SUCCESS
     * (14).
     */
    protected abstract boolean onSyncComplete(@CruxLogSyncType.CruxLogSyncTypeEnum int type,
            @NonNull String localPath, @CruxLogSyncResult.CruxLogSyncResultEnum int result);

    protected abstract boolean onProgress(@NonNull String message, int percent, int currentStep,
            int totalSteps, boolean indefiniteWait);

    @Override
    @NonNull
    protected Logger L() {
        // A new Logger is built on each call.
        return new Logger(TAG);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the native object through the handle given in.
        destroy_cpp_obj(cppObj);
    }

    @Override
    public String toString() {
        // Fixed text that shows no state.
        return "CruxLogSyncSm []";
    }

    /**
     * Returns the native handle that the constructor passes to initCppObj.
     */
    private native long create_cpp_obj(long now_ms, @NonNull String remotePath,
            @NonNull String localPath);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean handle_event(long cppObj, long now_ms,
            @CruxLogSyncEvent int cruxLogSyncEvent);

    private native boolean handle_event_with_integer(long cppObj, long now_ms,
            @CruxLogSyncEvent int cruxLogSyncEvent, int i);

    private native boolean handle_event_with_string(long cppObj, long now_ms,
            @CruxLogSyncEvent int cruxLogSyncEvent, @NonNull String s);

    /**
     * Current native state number, read here only by getLogPrefix.
     */
    private native int get_state(long cppObj);
}
