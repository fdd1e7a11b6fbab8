/*
 * Wraps a native upgrade state machine. The constructor creates the native object from the current
 * uptime, a type and a session id, and the handleEvent overloads push uptime-stamped
 * CruxRnnrFwuSmEvent codes into it. Native code calls back through putCruxResponseInteger,
 * putCruxResponseString and putCruxResponseVoid with a CruxRnnrFwuSmJniRequestId, and each call is
 * routed by id and value kind to one abstract on* hook that a subclass implements. A hook's
 * boolean goes back as 1 or 0, and an unknown id is logged and answered with 0. Progress takes two
 * steps: keyed integers are handed to the base class first, then a void call reads them back and
 * calls onProgress.
 */
package com.ralrevio.crux.product_specific.rnnr;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
abstract public class CruxRnnrFwuSm extends CruxObject implements Logger.Provider {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    /**
     * Tag for the Log.e calls in the dispatch methods' default and error branches.
     */
    @NonNull
    private static final String TAG = "CruxRnnrFwuSm";

    // Map of Crux <> CruxRnnrFwuSm request Ids
    @SuppressWarnings("unused")
    private static class CruxRnnrFwuSmJniRequestId {

        /**
         * Native code passes these ids as requestId, so each must stay equal to its native
         * counterpart. The switches below dispatch on them.
         */
        private static final int FETCH_VERSION_REQUEST_ID = 0;
        /**
         * Ids 0 to 7 come in pairs, each even request followed by its cancel. For example, 2 is a
         * fetch package and 3 cancels it. The requests carry a string and arrive through
         * putCruxResponseString, while the cancels carry nothing and arrive through
         * putCruxResponseVoid.
         */
        private static final int FETCH_VERSION_CANCEL_REQUEST_ID = 1;
        private static final int FETCH_PACKAGE_REQUEST_ID = 2;
        private static final int FETCH_PACKAGE_CANCEL_REQUEST_ID = 3;
        private static final int FETCH_FILE_INFOS_REQUEST_ID = 4;
        private static final int FETCH_FILE_INFOS_CANCEL_REQUEST_ID = 5;
        private static final int PUSH_PACKAGE_REQUEST_ID = 6;
        private static final int PUSH_PACKAGE_CANCEL_REQUEST_ID = 7;
        /**
         * From 8 on, no id has a cancel partner. 8 and 10 arrive as integers, 9 and 11 as void, 12
         * and 13 as strings, and 14 arrives both as integers and as void.
         */
        private static final int SEND_UPGRADE_ACTION_REQUEST_ID = 8;
        private static final int SEND_VERSION_QUERY_REQUEST_ID = 9;
        private static final int COMPLETE_REQUEST_ID = 10;
        private static final int NETWORK_CHECK_REQUEST_ID = 11;
        private static final int RECOMMENDED_VERSION_REQUEST_ID = 12;
        private static final int DELETE_FILES_REQUEST_ID = 13;
        private static final int PROGRESS_REQUEST_ID = 14;

        /**
         * Source retention only: nothing checks the ids at run time, so any other int reaches the
         * default branch of the switch that receives it.
         */
        @IntDef({FETCH_VERSION_REQUEST_ID, FETCH_VERSION_CANCEL_REQUEST_ID, FETCH_PACKAGE_REQUEST_ID, FETCH_PACKAGE_CANCEL_REQUEST_ID, FETCH_FILE_INFOS_REQUEST_ID,
                FETCH_FILE_INFOS_CANCEL_REQUEST_ID, PUSH_PACKAGE_REQUEST_ID, PUSH_PACKAGE_CANCEL_REQUEST_ID, SEND_UPGRADE_ACTION_REQUEST_ID, SEND_VERSION_QUERY_REQUEST_ID,
                COMPLETE_REQUEST_ID, NETWORK_CHECK_REQUEST_ID, RECOMMENDED_VERSION_REQUEST_ID, DELETE_FILES_REQUEST_ID, PROGRESS_REQUEST_ID})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRnnrFwuSmJniTypeEnum {}
    }

    //////////////////////////////////////////////////////////////////////
    // CruxRnnrFwuSmEvent
    //

    @SuppressWarnings("unused")
    public static class CruxRnnrFwuSmEvent {

        /**
         * These codes reach native handle_event unchanged, so the value is what the native side
         * sees. They are not contiguous: 13, 14, 16 and 17 are not defined, so new codes cannot be
         * assigned by position.
         */
        public static final int ON_CONNECT = 1;
        public static final int ON_CONNECTION_LOST = 2;
        public static final int ON_NW_AVAILABLE = 3;
        public static final int ON_FETCH_VERSION_OK = 4;
        public static final int ON_FETCH_VERSION_FAIL = 5;
        public static final int ON_FETCH_PACKAGES_OK = 6;
        public static final int ON_FETCH_PACKAGES_FAIL = 7;
        public static final int ON_FETCH_FILE_INFOS_OK = 8;
        public static final int ON_FETCH_FILE_INFOS_FAIL = 9;
        public static final int ON_PUSH_PACKAGES_OK = 10;
        public static final int ON_PUSH_PACKAGES_FAIL = 11;
        public static final int ON_POLL = 12;
        public static final int ON_PACKAGE_USER_UPDATE = 15;
        public static final int ON_SW_VERSION = 18;
        public static final int ON_DELETE_FILES_OK = 19;
        public static final int ON_DELETE_FILES_FAIL = 20;
        public static final int ON_FILE_PROGRESS = 21;
        public static final int ON_HW_VERSION = 22;
        public static final int START = 23;
        public static final int ON_APP_PROFILE = 24;
        public static final int ON_RELEASE_CHANNEL = 25;
        public static final int ON_INTERACTION = 26;
        public static final int ON_UPGRADE_STATE = 27;

        /**
         * Lint-only annotation; handleEvent takes a plain int and forwards any value.
         */
        @IntDef({ON_CONNECT, ON_CONNECTION_LOST, ON_NW_AVAILABLE, ON_FETCH_VERSION_OK, ON_FETCH_VERSION_FAIL, ON_FETCH_PACKAGES_OK, ON_FETCH_PACKAGES_FAIL, ON_FETCH_FILE_INFOS_OK,
                ON_FETCH_FILE_INFOS_FAIL, ON_PUSH_PACKAGES_OK, ON_PUSH_PACKAGES_FAIL, ON_POLL, ON_PACKAGE_USER_UPDATE, ON_SW_VERSION, ON_DELETE_FILES_OK,
                ON_DELETE_FILES_FAIL, ON_FILE_PROGRESS, ON_HW_VERSION, START, ON_APP_PROFILE, ON_RELEASE_CHANNEL, ON_INTERACTION, ON_UPGRADE_STATE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRnnrFwuSmEventEnum {}
    }

    /**
     * Allocate internal C++ object
     *
     * @param type      state machine type
     * @param sessionId session id
     */
    public CruxRnnrFwuSm(int type, @NonNull String sessionId) {
        // The native object is created with the uptime from getUpTimeMs, the same clock that
        // stamps every later event, and comes back as a long handle.
        long cObj = create_cpp_obj(getUpTimeMs(), type, sessionId);
        // The methods below pass mCppObj to the natives, so they depend on this call having run in
        // the constructor.
        initCppObj(cObj);
    }

    @Override
    @NonNull
    public String getLogPrefix() {
        // Each log prefix asks native code for the current state and turns that code into its
        // name, so the prefix follows state changes with no cached copy.
        return CruxBoltUpgradeState.toString(getUpgradeState());
    }

    /////////////////////////////////////////////////////////
    // CruxRnnrFwuSm  C++ Implemented Methods
    //

    /**
     * Get the current upgrade state
     *
     * @return one of CruxBoltUpgradeState
     */
    public int getUpgradeState() {
        // Read straight from the native object on every call, so the value is never stale.
        return get_upgrade_state(mCppObj);
    }

    /**
     * Inject event with no additional payload
     * @param event one of CruxRnnrFwuSmEvent
     * @return true if successful
     */
    public boolean handleEvent(int event) {
        // Each overload stamps the event with the uptime at the moment of injection, then returns
        // the native result unchanged.
        return handle_event(mCppObj, getUpTimeMs(), event);
    }

    /**
     * Inject event with integer additional payload
     * @param event one of CruxRnnrFwuSmEvent
     * @param iArg integer with additional info
     * @return true if successful
     */
    public boolean handleEvent(int event, int iArg) {
        return handle_event_with_integer(mCppObj, getUpTimeMs(), event, iArg);
    }

    /**
     * Inject event with string additional payload
     * @param event one of CruxRnnrFwuSmEvent
     * @param sArg strings with additional info
     * @return true if successful
     */
    public boolean handleEvent(int event, @NonNull String sArg) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), event, sArg);
    }

    /**
     * The hooks below are called only from the putCruxResponse* dispatch methods, and the boolean
     * each returns is sent back to native code as 1 for true and 0 for false. onFetchVersion
     * receives the string of FETCH_VERSION_REQUEST_ID exactly as native code sent it.
     */
    protected abstract boolean onFetchVersion(@NonNull String product);

    protected abstract boolean onFetchVersionCancel();

    protected abstract boolean onFetchPackage(@NonNull String productId);

    protected abstract boolean onFetchPackageCancel();

    protected abstract boolean onFetchFileInfos(@NonNull String productId);

    protected abstract boolean onFetchFileInfosCancel();

    /**
     * cookiesConcat is the string of PUSH_PACKAGE_REQUEST_ID, passed on as received.
     */
    protected abstract boolean onPushPackage(@NonNull String cookiesConcat);

    protected abstract boolean onPushPackageCancel();

    /**
     * Receives the integer value of SEND_UPGRADE_ACTION_REQUEST_ID.
     */
    protected abstract boolean onSendUpgradeAction(int upgradeAction);

    protected abstract boolean onSendVersionQuery();

    /**
     * Receives the integer value of COMPLETE_REQUEST_ID.
     */
    protected abstract boolean onComplete(int result);

    protected abstract boolean onNetworkCheck();

    protected abstract boolean onRecommendedVersion(@NonNull String product);

    protected abstract boolean onDeleteFiles(@NonNull String deviceDescr);

    /**
     * Called only from the void PROGRESS_REQUEST_ID branch, after both the "state" and the
     * "percent" values were found.
     */
    protected abstract boolean onProgress(int state, int percent);

    ////////////////////////////////////////////////////////////////////////////////////////
    // putCruxRequest implementation
    //

    @Override
    public int putCruxResponseInteger(int requestId,
                                      @Nullable String key,
                                      int value) {
        // Two integer ids call hooks directly, and PROGRESS_REQUEST_ID is only stored. Every other
        // id, including the string and void ones, is rejected with 0.
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.COMPLETE_REQUEST_ID:
                return onComplete(value) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.SEND_UPGRADE_ACTION_REQUEST_ID:
                return onSendUpgradeAction(value) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID:
                // Progress integers are not acted on here. They go to the base class, and the void
                // PROGRESS_REQUEST_ID branch later reads "state" and "percent" back by key through
                // getCruxResponse. Both integers must therefore arrive before that void call.
                return super.putCruxResponseInteger(requestId, key, value);
            default:
                // An unknown id gets 0, the same answer native code gets when a hook returns
                // false.
                Log.e(TAG, "putCruxResponseInteger unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseString(int requestId,
                                     @Nullable String key,
                                     @NonNull String value) {

        // Requests whose argument is a string. The value is passed to the callback as received.
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_REQUEST_ID:
                return onFetchVersion(value) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_REQUEST_ID:
                return onFetchPackage(value) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID:
                return onFetchFileInfos(value) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_REQUEST_ID:
                return onPushPackage(value) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.RECOMMENDED_VERSION_REQUEST_ID:
                return onRecommendedVersion(value) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.DELETE_FILES_REQUEST_ID:
                return onDeleteFiles(value) ? 1 : 0;
            default:
                // An id of the wrong kind, such as a cancel id sent as a string, also ends up
                // here.
                Log.e(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseVoid(int requestId,
                                   @Nullable String key) {
        // Dispatch for the six cancels and queries that carry no value, plus the second step of
        // progress reporting.
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_CANCEL_REQUEST_ID:
                return onFetchVersionCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_CANCEL_REQUEST_ID:
                return onFetchPackageCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_CANCEL_REQUEST_ID:
                return onFetchFileInfosCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_CANCEL_REQUEST_ID:
                return onPushPackageCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.SEND_VERSION_QUERY_REQUEST_ID:
                return onSendVersionQuery() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.NETWORK_CHECK_REQUEST_ID:
                return onNetworkCheck() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID:
                // Fetches what the integer calls for this id left in the base class. For example,
                // "state"=2 and "percent"=40 lead to onProgress(2, 40).
                final CruxResponse cruxResponse = getCruxResponse(CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID);
                // A void progress call with no earlier integers has nothing to read; it is logged
                // and answered with 0.
                if (cruxResponse == null) {
                    Log.e(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID response");
                    return 0;
                }

                final Integer state = cruxResponse.getInteger("state");
                final Integer percent = cruxResponse.getInteger("percent");

                // If either key is missing, onProgress is not called at all and 0 is returned, so
                // half a progress update is never delivered.
                if (state == null || percent == null) {
                    Log.e(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID info", state, percent);
                    return 0;
                }

                // The Integers are unboxed only here, after the null check above.
                return onProgress(state, percent) ? 1 : 0;
            default:
                Log.e(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        // A new Logger is built on every call; its name is the class's simple name.
        return new Logger(CruxRnnrFwuSm.class.getSimpleName());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the native object through the handle the base class passes in.
        destroy_cpp_obj(cppObj);
    }

    private static long getUpTimeMs() {
        // The single uptime source for creation and for every injected event.
        return TimePeriod.upTimeMs();
    }

    // C++ Native Methods

    private native int get_upgrade_state(long cObj);

    private native long create_cpp_obj(long iUpTimeMs, int iType, @NonNull String oSessionId);

    private native void destroy_cpp_obj(long cObj);

    private native boolean handle_event(long cObj, long iUpTimeMs, int iEvent);

    private native boolean handle_event_with_integer(long cObj, long iUpTimeMs, int iEvent, int iArg);

    private native boolean handle_event_with_string(long cObj, long iUpTimeMs, int iEvent, @NonNull String oArg);

    @Override
    public String toString() {
        // A fixed string; the upgrade state appears in getLogPrefix instead.
        return "CruxRnnrFwuSm []";
    }
}
