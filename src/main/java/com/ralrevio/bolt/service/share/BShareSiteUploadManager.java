/*
 * Extends the shared upload manager for the Bolt. When a workout stops, it registers that workout
 * for upload through registerUpload_StdWorkoutIdToAll, unless auto upload is off or the companion
 * app (BxCA) is connected. After a successful registration it takes the SHARE_SITE_UPLOAD wifi
 * wake lock, refreshes it on every progress report and releases it in onAllUploadsFinished. Two
 * transfer listeners, started in onStart and stopped in onStop, catch completed ".fit" transfers
 * and remove the matching workout from the upload queue. It also stores share-site auth data sent
 * in a BShareAuthDataCodec request, and reports or clears a site's authorization.
 */
package com.ralrevio.bolt.service.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.btle.BFileCharacteristic;
import com.ralrevio.bolt.service.btle.BFitCharacteristic;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.boltcommon.data.BShareSiteTypeHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.cloud.CloudServerType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteAuthType;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadManager;
import com.ralrevio.support.share.ShareSiteUploadResult;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * ShareSiteUploadManager for the Bolt. Enhances superclass to listen for completed fit file transfers and to
 * manage the wifi wake lock while uploading
 */
public class BShareSiteUploadManager extends ShareSiteUploadManager {

    @NonNull
    private static final String TAG = "BShareSiteUploadManager";

    // ================================================================================================================
    // SINGLETON - START
    // ================================================================================================================

    @SuppressLint("StaticFieldLeak")
    private static BShareSiteUploadManager sInstance;

    /**
     * Lazily fetches the instance from StdApp.getManager on the first call and caches it;
     * synchronized so that concurrent first callers don't race on the null check.
     */
    @NonNull
    public static synchronized BShareSiteUploadManager get() {
        if (sInstance == null)
            sInstance = StdApp.getManager(BShareSiteUploadManager.class);
        return sInstance;
    }

    // ================================================================================================================
    // SINGLETON - END
    // ================================================================================================================

    @NonNull
    private final BFileCharacteristic.Listener mBFileCharacteristicListener = new BFileCharacteristic.Listener() {
        // Both characteristic listeners feed the same check, and it runs only when the
        // transfer succeeded. Only paths ending in ".fit" are considered.
        @Override
        protected void onTransferComplete(@NonNull String filePath, boolean success) {
            Log.i(TAG, "<< BFileCharacteristicListener onTransferComplete filePath", filePath);
            if (success && filePath.endsWith(".fit"))
                checkRemoveWorkout(filePath);
        }
    };

    @NonNull
    private final BFitCharacteristic.Listener mBFitCharacteristicListener = new BFitCharacteristic.Listener() {
        @Override
        protected void onTransferComplete(@NonNull String filePath, boolean success) {
            Log.i(TAG, "<< BFitCharacteristicListener onTransferComplete fitFilePath", filePath);
            if (success && filePath.endsWith(".fit"))
                checkRemoveWorkout(filePath);
        }
    };

    public BShareSiteUploadManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Register the workout for upload (if auto upload is enabled) unless the companion app is connected.
     *
     * @param workoutId last workout
     */
    @Override
    protected void onWorkoutStopped(@NonNull StdWorkoutId workoutId) {

        final StdCfgManager stdCfgManager = StdCfgManager.get();

        final StdCfgManager cfgManager = stdCfgManager;

        // Returns before registering anything, so no wake lock is taken while auto upload is off.
        if (!cfgManager.isAppAutoUploadEnabled(null)) {
            Log.d(TAG, "onWorkoutStopped", workoutId, "auto upload disabled");
            return;
        }

        // Leaves the workout to the connected BxCA. performUploadPreChecks repeats this test, so
        // uploads that were queued earlier are also refused while it is connected.
        if (BBtleManager.get().isBxCAConnected()) {
            Log.e(TAG, "onWorkoutStopped", workoutId, "leaving upload for BxCA");
            return;
        }

        boolean registered = registerUpload_StdWorkoutIdToAll(workoutId, false);
        Log.de(TAG, registered, "onWorkoutStopped", workoutId, "registerUpload", ToString.ok(registered));
        // The wake lock is only registered once something was queued, so it isn't held when there
        // is nothing to upload.
        if (!registered)
            return;

        Log.i(TAG, "onWorkoutStopped registerWakeLock", BWifiWakeLockResult.toString(BWifiManager.get().registerWakeLock(BWifiWakeLock.SHARE_SITE_UPLOAD)));
    }

    /**
     * Clears the site's authorization by building a ShareSite for the mapped support-library type
     * and calling deauthorize on it; the data store is not touched directly here.
     */
    public void deleteShareSite(@NonNull BoltShare.BShareSiteType sst) {
        ShareSite shareSite = BShareSiteTypeHelper.bsst2sst(sst).createShareSite(getContext());
        shareSite.deauthorize();
    }

    /**
     * Maps the Bolt site type to its support type and reports exactly one of two states, AUTH or
     * NOT_AUTH, from the data store's isAuthorized answer.
     */
    @NonNull
    public BoltShare.BAuthStatus getAuthStatus(@NonNull BoltShare.BShareSiteType sst) {
        ShareSiteType siteType = BShareSiteTypeHelper.bsst2sst(sst);

        if (mDataStore.isAuthorized(siteType))
            return BoltShare.BAuthStatus.AUTH;
        else
            return BoltShare.BAuthStatus.NOT_AUTH;
    }

    /**
     * The superclass handles the progress first; refreshing the wake lock on each report keeps the
     * lock current for as long as an upload keeps reporting.
     */
    @Override
    public void onUploadProgress(@NonNull StdWorkoutId workoutId, @NonNull ShareSiteType shareSiteType, int percent) {
        super.onUploadProgress(workoutId, shareSiteType, percent);
        BWifiManager.get().refreshWakeLock(BWifiWakeLock.SHARE_SITE_UPLOAD);
    }

    /**
     * Saves the auth strings carried by the request, read by index according to the site's auth
     * type. Returns true once something is stored, and false when strings are missing, the user id
     * is malformed or the auth type can't be set this way.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean updateAuthData(@NonNull BShareAuthDataCodec.Req req) {
        Log.i(TAG, "updateAuthData", req);

        ShareSiteType siteType = BShareSiteTypeHelper.bsst2sst(req.getSiteType());
        final int stringCount = req.getStringCount();

        if (siteType.isWahoo()) {
            // [0]=API USERID [1]=API TOKEN [2]=API ENV (P or S)

            final String userId = req.getString(0);
            final String token = req.getString(1);
            // The environment string defaults to "P" when it is absent. Only "S" in either case
            // selects staging; for example "s" gives STAGING, while "P" or "X" gives PRODUCTION.
            final String env = req.getString(2, "P");
            final CloudServerType serverType;
            if (env.equalsIgnoreCase("S"))
                serverType = CloudServerType.STAGING;
            else
                serverType = CloudServerType.PRODUCTION;

            // A missing user id or token rejects the request before anything is written to the
            // store.
            if ((userId == null) || (token == null)) {
                Log.e(TAG, "updateAuthData missing data", req);
                return false;
            }

            // A null result means the text is not an integer, e.g. "123" gives 123 but "12a" is
            // rejected.
            final Integer intUserId = Convert.toInt(userId);
            if (intUserId == null) {
                Log.e(TAG, "updateAuthData userId is not an int", req);
                return false;
            }

            final CloudId cloudId = new CloudId(intUserId, token, serverType);

            Log.i(TAG, "updateAuthData saving WAHOO with cloudId", cloudId);

            mDataStore.setCloudId(cloudId);
            return true;

        } else {

            final ShareSiteAuthType authType = siteType.getAuthType();
            switch (authType) {
                case USERNAME_PASSWORD_ACCESSTOKEN:
                // Both auth types store tokens the same way and need at least one string.
                case OAUTH: {

                    if (stringCount < 1) {
                        Log.e(TAG, "updateAuthData unexpected number of auth strings", req);
                        return false;
                    }

                    String accessToken;
                    // With two or more strings, string 0 is the access token and string 1 the
                    // refresh token, and any extras are ignored; a single string stores only the
                    // access token.
                    if (stringCount >= 2) {
                        accessToken = req.getString(0);
                        final String refreshToken = req.getString(1);
                        mDataStore.setAccessToken(siteType, accessToken, refreshToken);
                    } else {
                        accessToken = req.getString(0);
                        mDataStore.setAccessToken(siteType, accessToken);
                    }
                    return true;
                }

                case USERNAME_PASSWORD: {

                    // Needs both the username (string 0) and the password (string 1); a request
                    // with fewer strings is rejected.
                    if (stringCount < 2) {
                        Log.e(TAG, "updateAuthData unexpected number of auth strings", req);
                        return false;
                    }

                    final String username = req.getString(0);
                    final String password = req.getString(1);
                    mDataStore.setUsernamePassword(siteType, username, password);
                    return true;
                }

                // Twitter and Google Fit auth can't be supplied through this request, so they log
                // an error and return false.
                case TWITTER: {
                    Log.e(TAG, "updateAuthData unexpected", authType);
                    return false;
                }

                case GOOGLEFIT: {
                    Log.e(TAG, "updateAuthData unexpected", authType);
                    return false;
                }
                // Any other auth type triggers the assertion log and is rejected.
                default: {
                    Logger.assert_(authType);
                    return false;
                }
            }
        }
    }

    /**
     * Any error from the superclass takes priority. After that, a connected BxCA blocks the upload
     * with COMPANION_APP_CONNECTED, and a null return lets the upload proceed.
     */
    @Nullable
    @Override
    protected ShareSite.UploadErrorType performUploadPreChecks(@NonNull ShareSiteType siteType, @NonNull StdPeriod workoutPeriod) {
        ShareSite.UploadErrorType errorType = super.performUploadPreChecks(siteType, workoutPeriod);
        if (errorType != null) {
            return errorType;
        }

        if (BBtleManager.get().isBxCAConnected()) {
            return ShareSite.UploadErrorType.COMPANION_APP_CONNECTED;
        }

        return null;
    }

    /**
     * Releases the wake lock taken in onWorkoutStopped. The results are not inspected, so the lock
     * is dropped whether the uploads succeeded or failed.
     */
    @Override
    protected void onAllUploadsFinished(@NonNull CopyOnWriteArrayList<ShareSiteUploadResult> shareSiteUploadResults) {
        Log.i(TAG, "onAllUploadsFinished");
        BWifiManager.get().deregisterWakeLock(BWifiWakeLock.SHARE_SITE_UPLOAD);
    }

    /**
     * The superclass starts first; both transfer listeners are then registered with the context so
     * that completed transfers begin pruning the queue.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Log.i(TAG, "onStart");

        super.onStart();

        Context context = getContext();

        mBFileCharacteristicListener.start(context);
        mBFitCharacteristicListener.start(context);
    }

    /**
     * Stops both listeners after the superclass stops, so no further transfer callbacks reach
     * checkRemoveWorkout.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        Log.i(TAG, "onStop");

        super.onStop();

        mBFileCharacteristicListener.stop();
        mBFitCharacteristicListener.stop();
    }

    /**
     * Parses the transferred file and, if it reads as a fit file, removes the workout id it
     * carries from the upload queue.
     */
    private void checkRemoveWorkout(@NonNull String filePath) {

        final StdFitFile stdFitFile = StdFitFile.fromFile(new File(filePath));
        // The ".fit" suffix check in the listeners does not guarantee a readable file; a null from
        // fromFile just leaves the queue unchanged.
        if (stdFitFile == null) {
            Log.v(TAG, "checkRemoveWorkout not a fit", filePath);
            return;
        }

        Log.v(TAG, "checkRemoveWorkout", filePath);

        removeWorkoutFromUploadQueue(stdFitFile.getStdWorkoutId());
    }
}
