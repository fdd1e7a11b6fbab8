/*
 * Java face of a native state machine for EPO files. The constructor creates the native object
 * with a date format, and the handle* methods forward CruxRnnrEpoSmEvent codes to it, each stamped
 * with the uptime clock. The native side's requests return through three putCruxResponse*
 * overrides, one for each payload shape: no value, one string, or two doubles. Each override
 * routes by request id to an abstract on* callback and answers 1 when that callback returns true,
 * otherwise 0. handleOnConnect and handleEventPushEpoOk also pass wall-clock seconds as the event
 * value.
 */
package com.ralrevio.crux.product_specific.rnnr;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CruxRnnrEpoSm extends CruxObject implements Logger.Provider {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    @NonNull
    private static final String TAG = "CruxRnnrEpoSm";

    /**
     * Event codes 0 to 15 for the handle* methods; the annotation's source retention means only
     * lint checks them.
     */
    public static class CruxRnnrEpoSmEvent {
        // @formatter:off
        public static final int ON_ENTRY             = 0;
        public static final int ON_POLL              = 1;
        public static final int NETWORK_AVAILABLE    = 2;
        public static final int ON_CONNECT           = 3;
        public static final int ON_CONNECT_LOST      = 4;
        public static final int FILE_INFO_OK         = 5;
        public static final int FILE_INFO_FAIL       = 6;
        public static final int FETCH_FILE_OK        = 7;
        public static final int FETCH_FILE_FAIL      = 8;
        public static final int PUSH_EPO_OK          = 9;
        public static final int PUSH_EPO_FAIL        = 10;
        public static final int START_NOW            = 11;
        public static final int DAILY_ALARM          = 12;
        public static final int DELETE_EXPIRED_OK    = 13;
        public static final int DELETE_EXPIRED_FAIL  = 14;
        public static final int ON_FILE_PROGRESS     = 15;
        // @formatter:on

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {ON_ENTRY, ON_POLL, NETWORK_AVAILABLE, ON_CONNECT, ON_CONNECT_LOST,
                FILE_INFO_OK, FILE_INFO_FAIL, FETCH_FILE_OK, FETCH_FILE_FAIL, PUSH_EPO_OK,
                PUSH_EPO_FAIL, START_NOW, DAILY_ALARM, DELETE_EXPIRED_OK, DELETE_EXPIRED_FAIL,
                ON_FILE_PROGRESS})
        public @interface CruxRnnrEpoSmEventEnum {
        }
    }

    /**
     * Each id is routed by exactly one put method: NETWORK_CHECK and the four cancels through the
     * void one, FILE_INFO, FETCH_EPO, PUSH_FILE and DELETE_EXPIRED through the string one, and
     * UP_TO_DATE through the double one. Any other id is logged and answered with 0.
     */
    final static int NETWORK_CHECK_REQUEST_ID = 0;
    final static int FILE_INFO_REQUEST_ID = 1;
    final static int FILE_INFO_CANCEL_REQUEST_ID = 2;
    final static int FETCH_EPO_REQUEST_ID = 3;
    final static int FETCH_EPO_CANCEL_REQUEST_ID = 4;
    final static int PUSH_FILE_REQUEST_ID = 5;
    final static int PUSH_FILE_CANCEL_REQUEST_ID = 6;
    final static int DELETE_EXPIRED_REQUEST_ID = 7;
    final static int DELETE_EXPIRED_CANCEL_REQUEST_ID = 8;
    final static int UP_TO_DATE_REQUEST_ID = 9;

    /**
     * Creation is stamped with uptime milliseconds, the same clock every handle* call uses, so the
     * native side gets one time base.
     */
    public CruxRnnrEpoSm(@NonNull String dateFormat) {
        initCppObj(create_cpp_obj(CruxRnnrEpoSm.getUpTimeMs(), dateFormat));
    }

    @Override
    @NonNull
    public String getLogPrefix() {
        // Native state number as text, so state 2 gives "2".
        return "" + get_state(mCppObj);
    }

    public void handleOnConnect() {
        // The event value is whole wall-clock seconds, while the stamp is uptime ms; a nowMs of
        // 5_999 becomes 5.
        handleEventWithInt(CruxRnnrEpoSmEvent.ON_CONNECT, CruxRnnrEpoSm.getTimeSec());
    }

    public void handleOnConnectionLost() {
        // Carries no value.
        handleEvent(CruxRnnrEpoSmEvent.ON_CONNECT_LOST);
    }

    public void handleEventPushEpoOk() {
        // Like handleOnConnect, this passes the current seconds with the event.
        handleEventWithInt(CruxRnnrEpoSmEvent.PUSH_EPO_OK, CruxRnnrEpoSm.getTimeSec());
    }

    public boolean handleEvent(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int event) {
        // Returns the native result, which the three wrappers above discard.
        return handle_event(mCppObj, CruxRnnrEpoSm.getUpTimeMs(), event);
    }

    public boolean handleEventWithInt(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int event,
            int value) {
        return handle_event_with_int(mCppObj, CruxRnnrEpoSm.getUpTimeMs(), event, value);
    }

    public boolean handleEventWithString(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int event,
            @NonNull String value) {
        return handle_event_with_string(mCppObj, CruxRnnrEpoSm.getUpTimeMs(), event, value);
    }

    @Override
    public int putCruxResponseVoid(int requestId, @Nullable String key) {
        switch (requestId) {
            case NETWORK_CHECK_REQUEST_ID:
                // The network check and the cancels carry no payload.
                return onNetworkCheck() ? 1 : 0;
            case FILE_INFO_CANCEL_REQUEST_ID:
                return onFileInfoCancel() ? 1 : 0;
            case FETCH_EPO_CANCEL_REQUEST_ID:
                return onFetchEpoCancel() ? 1 : 0;
            case PUSH_FILE_CANCEL_REQUEST_ID:
                return onPushFileCancel() ? 1 : 0;
            case DELETE_EXPIRED_CANCEL_REQUEST_ID:
                return onDeleteExpiredCancel() ? 1 : 0;
            default:
                Log.e(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseString(int requestId, @Nullable String key, @NonNull String value) {
        switch (requestId) {
            case FILE_INFO_REQUEST_ID:
                // Each string payload is passed to its callback unparsed.
                return onFileInfo(value) ? 1 : 0;
            case FETCH_EPO_REQUEST_ID:
                return onFetchEpo(value) ? 1 : 0;
            case PUSH_FILE_REQUEST_ID:
                return onPushFile(value) ? 1 : 0;
            case DELETE_EXPIRED_REQUEST_ID:
                return onDeleteExpired(value) ? 1 : 0;
            default:
                Log.e(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseDouble2(int requestId, @Nullable String key, double value1,
            double value2) {
        switch (requestId) {
            case UP_TO_DATE_REQUEST_ID:
                // Both doubles are narrowed to int by truncation toward zero, so 12.9 gives 12 and
                // -1.5 gives -1. Values outside the int range clamp to its limits, and NaN gives
                // 0. The results are then boxed for onUpToDate.
                return onUpToDate((int) value1, (int) value2) ? 1 : 0;
            default:
                Log.e(TAG, "putCruxResponseDouble2 unhandled requestId", requestId);
                return 0;
        }
    }

    /**
     * Subclass callbacks; returning true answers 1 to the native side.
     */
    protected abstract boolean onNetworkCheck();

    protected abstract boolean onFileInfo(@NonNull String epoFileInfos);

    protected abstract boolean onFileInfoCancel();

    protected abstract boolean onFetchEpo(@NonNull String date);

    protected abstract boolean onFetchEpoCancel();

    protected abstract boolean onPushFile(@NonNull String fileName);

    protected abstract boolean onPushFileCancel();

    protected abstract boolean onDeleteExpired(@NonNull String expired);

    protected abstract boolean onDeleteExpiredCancel();

    /**
     * Receives the truncated ints from putCruxResponseDouble2.
     */
    protected abstract boolean onUpToDate(@NonNull Integer lastUpdate, @NonNull Integer nextUpdate);

    @Override
    @NonNull
    protected Logger L() {
        // A new Logger is built on each call.
        return new Logger(TAG);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the native object through the handle given in.
        destroy_cpp_obj(cppObj);
    }

    @Override
    public String toString() {
        return "CruxRnnrEpoSm []";
    }

    /**
     * Here now_ms is uptime, not wall-clock time.
     */
    private native long create_cpp_obj(long now_ms, @NonNull String dateFormat);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean handle_event(long cppObj, long now_ms, int cruxRnnrEpoSmEvent);

    private native boolean handle_event_with_int(long cppObj, long now_ms, int cruxRnnrEpoSmEvent,
            int i);

    private native boolean handle_event_with_string(long cppObj, long now_ms,
            int cruxRnnrEpoSmEvent, @NonNull String s);

    private native int get_state(long cppObj);

    private static int getTimeSec() {
        // TimeInstant.nowMs() divided by 1000 and cut to int, so 1_234_567 ms gives 1_234 and the
        // remainder is dropped.
        return (int) (TimeInstant.nowMs() / 1000);
    }

    private static long getUpTimeMs() {
        // Uptime from TimePeriod; it stamps creation and every event.
        return TimePeriod.upTimeMs();
    }
}
