/*
 * Uploads FIT workout files to Cycling Analytics. uploadFitFile starts an UploadTask, whose
 * doUpload refreshes the OAuth2 token, posts the file as multipart form data and, on success,
 * records the site's ride id. All network work goes through one ShareSiteOAuth2Client shared by
 * sign-in and uploads. doUpload signals success by returning null and failure by returning the
 * error.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdFitFile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Cycling Analytics: OAuth2 sign-in and FIT uploads as multipart form data.
 */
public class CyclingAnalyticsClient extends ShareSiteFit {

    @NonNull
    private static final Logger L = new Logger("CyclingAnalyticsClient");

    @NonNull
    private static final String BASE_URL_API = "https://www.cyclinganalytics.com/api/";

    @NonNull
    private static final String CLIENT_ID = "YOUR_CA_CLIENT_ID", CLIENT_SECRET = "YOUR_CA_CLIENT_SECRET",
            AUTHORIZE_URL = "https://www.cyclinganalytics.com/api/auth",
            REDIRECT_URL = "https://www.app.example/cyclinganalytics",
            TOKEN_URL = "https://www.cyclinganalytics.com/api/token";

    @NonNull
    private final ShareSiteOAuth2Client mOAuth2Client = new ShareSiteOAuth2Client(this, CLIENT_ID, CLIENT_SECRET,
            AUTHORIZE_URL, REDIRECT_URL, TOKEN_URL, false, "CyclingAnalytics");

    public CyclingAnalyticsClient(@NonNull Context context) {
        super(context);
    }

    @Override
    public void authorize(@NonNull AuthorizeListener listener, @NonNull String code) {
        mOAuth2Client.authorize(code, listener);
    }

    @Override
    @NonNull
    public String getAuthorizeUrl() {
        return mOAuth2Client.buildAuthorizeUrl();
    }

    @Override
    @NonNull
    public String getRedirectUrl() {
        return REDIRECT_URL;
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.CYCLINGANALYTICS;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @UiThread
    protected void uploadFitFile(@NonNull StdFitFile stdFitFile, @Nullable UploadListener listener) {
        new UploadTask(stdFitFile, listener).execute();
    }

    /**
     * The task is an inner class so doUpload can reach the outer mOAuth2Client; the suppressed
     * lint warning covers the outer reference the task holds.
     */
    @SuppressLint("StaticFieldLeak")
    private final class UploadTask extends UploadTaskBase {

        @NonNull
        private final Logger L = new Logger("CyclingAnalyticsClient-UploadTask");

        @NonNull
        private final StdFitFile mStdFitFile;

        UploadTask(@NonNull StdFitFile stdFitFile, @Nullable UploadListener listener) {
            super(CyclingAnalyticsClient.this.getShareSiteType(), stdFitFile.getStdWorkoutId(), listener);
            mStdFitFile = stdFitFile;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError doUpload() {
            // The token is refreshed before the upload; if that fails, no upload is tried and the
            // user is told to re-authorise.
            if (!mOAuth2Client.refreshSynchronously()) {
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Authentication Failed, please re-authorise Cycling Analytics");
            }
            Map<String, String> fields = new HashMap<>();
            fields.put("filename", mStdFitFile.getFile().getName());
            // The file goes in the form part named data, with its own file name sent alongside as
            // the filename field.
            OAuth2Client.OAuth2ClientResult result = mOAuth2Client.uploadFileSynchronously(
                    BASE_URL_API + "me/upload", "data", mStdFitFile.getFile(), fields);
            if (!result.isOk()) {
                // Non-OK results are turned into the upload error by ShareSiteOAuth2Client.
                return ShareSiteOAuth2Client.uploadError(result, null);
            }
            JSONObject rsp = result.getJSONObjectResult();
            // A reply such as {"ride_id":12345} stores the site workout id "12345"; a missing body
            // or ride_id still counts as success, just without a site id.
            Long rideId = rsp != null ? JsonHelper.queryLong(rsp, "ride_id") : null;
            if (rideId != null) {
                setSiteWorkoutId(String.valueOf(rideId));
            }
            return null;
        }
    }
}
