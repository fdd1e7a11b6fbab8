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
    private final OAuth2Client mOAuth2Client = new OAuth2Client(CLIENT_ID, CLIENT_SECRET, AUTHORIZE_URL,
            REDIRECT_URL, TOKEN_URL, false, "CyclingAnalytics") {

        @Override
        @Nullable
        protected String getAccessToken() {
            return CyclingAnalyticsClient.this.getAccessToken();
        }

        @Override
        @Nullable
        protected String getRefreshToken() {
            return CyclingAnalyticsClient.this.getRefreshToken();
        }

        @Override
        protected void setAccessToken(@NonNull String accessToken, @Nullable String refreshToken,
                                      @NonNull JSONObject rsp) {
            if (refreshToken == null) {
                CyclingAnalyticsClient.this.setAccessToken(accessToken);
            } else {
                CyclingAnalyticsClient.this.setAccessToken(accessToken, refreshToken);
            }
        }
    };

    public CyclingAnalyticsClient(@NonNull Context context) {
        super(context);
    }

    @Override
    public void authorize(@NonNull final AuthorizeListener listener, @NonNull String code) {
        mOAuth2Client.authorize(code, new OAuth2Client.Listener() {
            @Override
            public void onCompleted(boolean success) {
                listener.onAuthorize(success);
            }
        });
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
            if (!mOAuth2Client.refreshSynchronously()) {
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Authentication Failed, please re-authorise Cycling Analytics");
            }
            Map<String, String> fields = new HashMap<>();
            fields.put("filename", mStdFitFile.getFile().getName());
            OAuth2Client.OAuth2ClientResult result = mOAuth2Client.uploadFileSynchronously(
                    BASE_URL_API + "me/upload", "data", mStdFitFile.getFile(), fields);
            int rspCode = result.getRspCode();
            if (rspCode == 0) {
                return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
            } else if (rspCode == 401) {
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR);
            } else if (!result.isOk()) {
                return new ShareSiteUploadError(rspCode, null);
            }
            JSONObject rsp = result.getJSONObjectResult();
            Long rideId = rsp != null ? JsonHelper.queryLong(rsp, "ride_id") : null;
            if (rideId != null) {
                setSiteWorkoutId(String.valueOf(rideId));
            }
            return null;
        }
    }
}
