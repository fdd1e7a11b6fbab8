/*
 * Holds the credentials and settings for one remote site that workouts are shared to, kept in a
 * ShareSiteDataStore under the type returned by the subclass's getShareSiteType. The authorization
 * entry points and URL getters default to an assertion and are meant to be overridden per site.
 * The token, username, password and custom-value accessors are shared plumbing over the store. An
 * UploadTaskBase runs doUpload in the background, reports progress and the outcome to an
 * UploadListener on the UI thread, and on success marks the workout's StdPeriodDao as uploaded.
 * UploadErrorType gives each failure a fixed numeric code and a user-facing message.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;

/**
 * Base class for a remote site that workouts can be shared to
 */
public abstract class ShareSite {

    /**
     * Kept for subclasses through getContext; the constructor also uses it once to build the data
     * store.
     */
    @NonNull
    private final Context mContext;

    /**
     * Backing store for every credential and setting. Most accessors pass getShareSiteType() as
     * the key; the cloud id accessors pass no type, so that value is not separated per site.
     */
    @NonNull
    private final ShareSiteDataStore mDataStore;

    /**
     * Result of an authorize call: in ShareSiteBasicAuthLoginActivity, true ends the login with
     * RESULT_OK and false with RESULT_AUTHORIZATION_FAIL and a toast.
     */
    public interface AuthorizeListener {
        void onAuthorize(boolean success);
    }

    /**
     * Each instance gets its own ShareSiteDataStore built from the given context.
     */
    public ShareSite(@NonNull Context context) {
        mContext = context;
        mDataStore = new ShareSiteDataStore(context);
    }

    /**
     * Authorization-code entry point. The base version only calls Hockey.assert_ and never calls
     * the listener, so a site using this path has to override it.
     */
    public void authorize(@NonNull AuthorizeListener listener, @NonNull String authorizationCode) {
        Hockey.assert_("Unexpected call, need to override");
    }

    /**
     * Username and password entry point used by ShareSiteBasicAuthLoginActivity, with
     * trainingGroup passed along as typed. The base version never calls the listener, which would
     * leave that screen showing its progress view.
     */
    public void authorize(@NonNull String username, @NonNull String password,
                          @Nullable String trainingGroup, @NonNull AuthorizeListener listener) {
        Hockey.assert_("Unexpected call, need to override");
    }

    /**
     * Drops this site's entry from the data store, keyed by getShareSiteType(), after logging the
     * call.
     */
    public void deauthorize() {
        L().i("deauthorize");
        mDataStore.delete(getShareSiteType());
    }

    @Nullable
    public final String getAccessToken() {
        return mDataStore.getAccessToken(getShareSiteType());
    }

    /**
     * Stores only the access token; the two-argument overload also saves a refresh token.
     */
    public final void setAccessToken(@NonNull String accessToken) {
        mDataStore.setAccessToken(getShareSiteType(), accessToken);
    }

    /**
     * The base version asserts and returns "", so callers get no usable URL unless a subclass
     * overrides it.
     */
    @NonNull
    public String getAuthorizeUrl() {
        Hockey.assert_("Unexpected call, need to override");
        return "";
    }

    /**
     * Unlike the per-site getters, this lookup passes no site type.
     */
    @Nullable
    public CloudId getCloudId() {
        return mDataStore.getCloudId();
    }

    public void setCloudId(@NonNull CloudId cloudId) {
        mDataStore.setCloudId(cloudId);
    }

    /**
     * Free-form per-site value, looked up under both the site type and the attr key chosen by the
     * caller.
     */
    @Nullable
    public final String getCustom(@NonNull String attr) {
        return mDataStore.getValue(getShareSiteType(), attr);
    }

    @Nullable
    public String getPassword() {
        return mDataStore.getPassword(getShareSiteType());
    }

    /**
     * Same pattern as getAuthorizeUrl, but the assertion goes through Logger instead of Hockey.
     */
    @NonNull
    public String getRedirectUrl() {
        Logger.assert_("Unexpected call, need to override");
        return "";
    }

    @Nullable
    public final String getRefreshToken() {
        return mDataStore.getRefreshToken(getShareSiteType());
    }

    @Nullable
    public String getUsername() {
        return mDataStore.getUsername(getShareSiteType());
    }

    /**
     * Delegates entirely to the store for this site type; no token or password is examined here.
     */
    public boolean isAuthorized() {
        return mDataStore.isAuthorized(getShareSiteType());
    }

    /**
     * Saves the access and refresh tokens together in one store call.
     */
    public final void setAccessToken(@NonNull String accessToken, @NonNull String refreshToken) {
        mDataStore.setAccessToken(getShareSiteType(), accessToken, refreshToken);
    }

    public final void setCustom(@NonNull String attr, @NonNull String val) {
        mDataStore.setValue(getShareSiteType(), attr, val);
    }

    /**
     * Saves both values together for this site type; getUsername and getPassword read them back.
     */
    public void setUsernamePassword(@NonNull String username, @NonNull String password) {
        mDataStore.setUsernamePassword(getShareSiteType(), username, password);
    }

    /**
     * Shows only the site type, never any stored credential.
     */
    @Override
    public String toString() {
        return "ShareSite [" + getShareSiteType() + "]";
    }

    //*********************************************************************************************
    // UPLOADS
    //*********************************************************************************************

    public interface UploadListener {

        /**
         * Called to indicate export progress
         *
         * @param workoutId   workout id
         * @param shareSiteType site
         * @param pct         pct complete
         */
        void onExportProgress(@NonNull StdWorkoutId workoutId,
                              @NonNull ShareSiteType shareSiteType,
                              int pct);

        /**
         * Called to indicate upload progress
         *
         * @param workoutId   workout id
         * @param shareSiteType site
         * @param pct         pct complete
         */
        void onUploadProgress(@NonNull StdWorkoutId workoutId,
                              @NonNull ShareSiteType shareSiteType,
                              int pct);

        /**
         * Called after a successful upload
         *
         * @param workoutId    workout id
         * @param shareSiteType   site
         * @param siteWorkoutId id used by site
         */
        void onUploadSuccess(@NonNull StdWorkoutId workoutId,
                             @NonNull ShareSiteType shareSiteType,
                             @Nullable String siteWorkoutId);

        /**
         * Called after a upload failure
         *
         * @param workoutId  workout id
         * @param shareSiteType site
         * @param e          error
         */
        void onUploadFailed(@NonNull StdWorkoutId workoutId,
                            @NonNull ShareSiteType shareSiteType,
                            @NonNull ShareSiteUploadError e);

    }

    /**
     * Check the workout is exportable and upload it if so.
     *
     * @param std          workout to export
     * @param exportFolder export folder
     * @param listener     called on error / success
     */
    @UiThread
    public abstract void checkExportAndUpload(@NonNull StdWorkout std,
                                              @NonNull File exportFolder,
                                              @Nullable UploadListener listener);

    /**
     * Upload failure categories. Each constant carries an explicit code from 0 to 11 that fromCode
     * maps back, so the mapping does not depend on declaration order.
     */
    public enum UploadErrorType {

        /** Authentication error */
        AUTH_ERROR(0),

        /** The server responded with an error. */
        HTTP_ERROR(1),

        /** The provided site does not support uploads. */
        SITE_NOT_SUPPORT_UPLOADS(2),

        /** Failed to communicate with the server. */
        IO_ERROR(3),

        /** Server error. */
        SERVER_ERROR(4),

        /** Bad url. */
        URL_ERROR(5),

        /** No network available. */
        NO_NETWORK(6),

        /** The provided site does not support the workout type. */
        SITE_NOT_SUPPORT_WORKOUT_TYPE(7),

        /** The provided site requires location data. */
        SITE_REQUIRES_LOCATIONS(8),

        /** The provided site requires speed data. */
        SITE_REQUIRES_SPEED(9),

        /** The provided site requires SPEED_GRADE_POWER_DISTANCE data. */
        SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE(10),

        /** Uploads are disabled while the companion app is connected. */
        COMPANION_APP_CONNECTED(11);

        //*****************************************************************************************
        // VALUES

        @NonNull
        private static final UploadErrorType[] VALUES = UploadErrorType.values();

        /**
         * The number that fromCode searches for; getCode exposes it.
         */
        private final int code;

        UploadErrorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps each constant to its message resource. All 12 constants have a case, so the assert
         * and the 0 after the switch are reached only by a constant without one.
         */
        @StringRes
        public int getStringId() {
            switch (this) {
                case AUTH_ERROR:
                    return R.string.Authentication_error;
                case HTTP_ERROR:
                    return R.string.Server_responded_with_error;
                case SITE_NOT_SUPPORT_UPLOADS:
                    return R.string.The_site_does_not_support_uploads;
                case IO_ERROR:
                    return R.string.Failed_to_communicate_with_server;
                case SERVER_ERROR:
                    return R.string.Server_error;
                case URL_ERROR:
                    return R.string.Bad_URL;
                case NO_NETWORK:
                    return R.string.No_network;
                case SITE_NOT_SUPPORT_WORKOUT_TYPE:
                    return R.string.The_site_does_not_support_workout_type;
                case SITE_REQUIRES_LOCATIONS:
                    return R.string.The_site_requires_location_data;
                case SITE_REQUIRES_SPEED:
                    return R.string.The_site_requires_speed_data;
                case SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE:
                    return R.string.The_site_requires_speed_grade_power_distance_data;
                case COMPANION_APP_CONNECTED:
                    return R.string.Uploads_disabled_while_companion_app_connected;
            }
            Logger.assert_(this);
            return 0;
        }

        /**
         * Linear scan over the cached VALUES array, which avoids the copy that values() makes on
         * each call. A code with no constant, such as 12 or -1, gives null.
         */
        @Nullable
        public static UploadErrorType fromCode(int code) {
            for (UploadErrorType type : VALUES)
                if (type.code == code)
                    return type;
            return null;
        }

    }

    /**
     * Background upload of one workout. doInBackground runs doUpload off the UI thread and records
     * a success on the workout's StdPeriodDao. AsyncTask then hands the result to onPostExecute on
     * the UI thread, where a null error means success.
     */
    protected static abstract class UploadTaskBase extends AsyncTask<Void, Integer, ShareSiteUploadError> {

        @NonNull
        private final ShareSiteType mShareSiteType;

        @NonNull
        private final StdWorkoutId mStdWorkoutId;

        @Nullable
        private final UploadListener mListener;

        /**
         * Written by setSiteWorkoutId during doUpload and read afterwards, both when recording the
         * upload and in onPostExecute. It stays null if doUpload never sets it, and the success
         * callback then receives null.
         */
        private String mSiteWorkoutId = null;

        public UploadTaskBase(@NonNull ShareSiteType shareSiteType,
                              @NonNull StdWorkoutId stdWorkoutId,
                              @Nullable UploadListener listener) {
            mShareSiteType = shareSiteType;
            mStdWorkoutId = stdWorkoutId;
            mListener = listener;
        }

        @NonNull
        public StdWorkoutId getStdWorkoutId() {
            return mStdWorkoutId;
        }

        @Override
        @Nullable
        protected ShareSiteUploadError doInBackground(Void... params) {
            ShareSiteUploadError uploadErr = doUpload();

            // The DAO is looked up even after a failed upload, so a missing DAO is logged in both
            // cases. Only a successful upload with a DAO present is committed.
            final StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(mStdWorkoutId);
            if (stdPeriodDao != null) {
                if (uploadErr == null) {
                    // The uploaded flag is saved with whatever site id doUpload set, possibly
                    // null.
                    stdPeriodDao.setShareSiteUploaded(mShareSiteType, mSiteWorkoutId).commit();
                }
            } else {
                L().e("doInBackground no StdPeriodDao for", mStdWorkoutId);
            }

            // The upload error is returned unchanged; a missing DAO does not turn a successful
            // upload into a failure.
            return uploadErr;
        }

        /**
         * Final so every subclass reports the outcome the same way. It runs on the UI thread and
         * tolerates a null listener.
         */
        @Override
        protected final void onPostExecute(@Nullable ShareSiteUploadError e) {
            if (e == null) {
                L().i("onPostExecute OK");
                if (mListener != null) {
                    mListener.onUploadSuccess(mStdWorkoutId, mShareSiteType, mSiteWorkoutId);
                }
            } else {
                L().e("onPostExecute", e);
                if (mListener != null) {
                    mListener.onUploadFailed(mStdWorkoutId, mShareSiteType, e);
                }
            }
        }

        /**
         * Forwards only the first value given to publishProgress, so each call must pass at least
         * one value; for example, publishProgress(40) reaches onUploadProgress as 40.
         */
        @Override
        protected final void onProgressUpdate(@NonNull Integer... progress) {
            if (mListener != null) {
                Integer pct = progress[0];
                mListener.onUploadProgress(mStdWorkoutId, mShareSiteType, pct);
            }
        }

        /**
         * Logger for the task, supplied by the subclass and used from both the background thread
         * and the UI thread.
         */
        @NonNull
        protected abstract Logger L();

        // Actual code to export and upload

        @Nullable
        protected abstract ShareSiteUploadError doUpload();

        /**
         * Called in the doUpload (non UI thread) to set the id used by the site.
         *
         * @param siteWorkoutId site specific id
         */
        protected void setSiteWorkoutId(@NonNull String siteWorkoutId) {
            // A later call replaces an earlier id; only the last one reaches the DAO and the
            // listener.
            L().i("setSiteWorkoutId", siteWorkoutId);
            mSiteWorkoutId = siteWorkoutId;
        }

    }

    /**
     * Each subclass supplies its own logger; deauthorize logs through it.
     */
    @NonNull
    protected abstract Logger L();

    /**
     * Key for every per-site value in the data store and the label in toString. The constructor
     * does not call it, so it may depend on subclass fields.
     */
    @NonNull
    public abstract ShareSiteType getShareSiteType();

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    /**
     * Builds only a File path and creates nothing on disk. The name is the start time formatted as
     * yyyyMMdd_HHmmss, then "_", the workout number, "." and the extension; for workout number 7
     * and extension "tcx" the name ends in "_7.tcx". Two workouts with the same start second and
     * number get the same name.
     */
    @NonNull
    public static File createExportFile(@NonNull StdWorkout std,
                                        @NonNull File exportFolder,
                                        @NonNull String extension) {

        int workoutNum = std.getStdWorkoutId().getWorkoutNum();

        String name = std.getStartTime().format("yyyyMMdd_HHmmss")
                + "_" + workoutNum + "." + extension;

        return new File(exportFolder, name);
    }
}
