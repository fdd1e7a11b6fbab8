/*
 * Uploads a workout's FIT file to a route-sharing site and handles the OAuth2 sign-in that the
 * upload depends on. An anonymous OAuth2Client subclass reads and writes its tokens through the
 * token storage inherited from the outer class, and it keeps the user name from each token
 * response it handles. Sign-in goes through getAuthorizeUrl, then authorize with the returned
 * code. uploadFitFile starts an UploadTask. That task refreshes the token synchronously, POSTs the
 * raw file bytes and turns the HTTP result into either a stored site workout id or a
 * ShareSiteUploadError.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.stdworkout.StdFitFile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class KomootClient extends ShareSiteFit {

    @NonNull
    final Logger L = new Logger("KomootClient");

    @NonNull
    public static final String BASE_URL_API = "https://external-api.komoot.de/v007/";

    @NonNull
    private static final String CLIENT_ID = "YOUR_CLIENT_ID", CLIENT_SECRET = "YOUR_CLIENT_SECRET", AUTHORIZE_URL = "https://auth.komoot.de/oauth/authorize", REDIRECT_URL = "https://www.app.example", TOKEN_URL = "https://auth.komoot.de/oauth/token";

    /**
     * Bridges the generic OAuth2 flow to this share site. Every token read and write is delegated
     * to the outer class, so OAuth2Client holds no token state of its own.
     */
    @NonNull
    private final OAuth2Client mOAuth2Client = new OAuth2Client(CLIENT_ID, CLIENT_SECRET, AUTHORIZE_URL,
            REDIRECT_URL, TOKEN_URL, true, "Komoot") {

        @Override
        protected void onCustomizeConnection(@NonNull HttpURLConnection urlConnection) {
            super.onCustomizeConnection(urlConnection);
            // The Accept header is set after the superclass customisation, so every OAuth request
            // built here asks for HAL JSON.
            urlConnection.setRequestProperty("Accept",
                    "application/hal+json");
        }

        @Override
        @Nullable
        protected String getAccessToken() {
            return KomootClient.this.getAccessToken();
        }

        @Override
        @Nullable
        protected String getRefreshToken() {
            return KomootClient.this.getRefreshToken();
        }

        @Override
        protected void setAccessToken(@NonNull String access_token,
                @Nullable String refresh_token,
                @NonNull JSONObject rsp) {
            // A response without a refresh token goes to the one-argument setter, so a null
            // refresh token is never passed to the two-argument setter.
            if (refresh_token == null) {
                KomootClient.this.setAccessToken(access_token);
            } else {
                KomootClient.this.setAccessToken(access_token, refresh_token);
            }
            // The token response also carries the user name
            mUserName = JsonHelper.queryString(rsp, "username");
        }
    };

    /**
     * Filled only from token responses handled in setAccessToken above. It stays null until one
     * has been handled.
     */
    @Nullable
    private String mUserName;

    public KomootClient(@NonNull Context ctx) {
        super(ctx);
    }

    @Nullable
    @WorkerThread
    public String fetchUserNameSync() {
        // The refresh's boolean result is ignored here. The method returns whatever user name was
        // last stored, which may be null.
        mOAuth2Client.refreshSynchronously();

        return mUserName;
    }

    @Override
    public void authorize(@NonNull final ShareSite.AuthorizeListener listener, @NonNull String code) {
        // Exchanges the authorization code through the OAuth client and passes only its success
        // flag on to the caller's listener.
        mOAuth2Client.authorize(code, new OAuth2Client.Listener() {
            @Override
            public void onCompleted(boolean ok) {
                listener.onAuthorize(ok);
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
        return ShareSiteType.KOMOOT;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @UiThread
    protected void uploadFitFile(@NonNull StdFitFile stdFitFile,
            @Nullable ShareSite.UploadListener uploadListener) {
        // Called on the UI thread; the network work happens inside the task's doUpload.
        new UploadTask(stdFitFile, uploadListener).execute();
    }

    /**
     * Inner class, so it reaches the outer OAuth client, access token and setSiteWorkoutId
     * directly.
     */
    @SuppressLint("StaticFieldLeak")
    private final class UploadTask extends ShareSite.UploadTaskBase {

        @NonNull
        private final Logger L = new Logger("KomootClient-UploadTask");

        @NonNull
        private final StdFitFile mStdFitFile;

        public UploadTask(@NonNull StdFitFile stdFitFile,
                @Nullable ShareSite.UploadListener listener) {
            super(KomootClient.this.getShareSiteType(), stdFitFile.getStdWorkoutId(), listener);
            mStdFitFile = stdFitFile;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Override
        @Nullable
        protected ShareSiteUploadError doUpload() {

            // The token is refreshed first so the bearer header below carries a current access
            // token. On failure the method returns AUTH_ERROR before any connection is opened.
            if (!mOAuth2Client.refreshSynchronously()) {
                L.e("doUpload refreshSynchronously FAILED");
                return new ShareSiteUploadError(
                        ShareSite.UploadErrorType.AUTH_ERROR, "Authentication Failed, please re-authorise Komoot");
            }

            HttpURLConnection urlConnection = null;

            ShareSiteUploadError uploadError = null;

            try {
                // The query parameter tells the server the body is a FIT file. The body is then
                // sent as raw bytes with an octet-stream content type.
                String endpoint = "tours/?data_type=fit";
                URL url = new URL(KomootClient.BASE_URL_API + endpoint);
                L.i("doUpload", url);

                urlConnection = HttpURLConnectionFactory.create(url, "POST");
                // Connecting and each read may each take up to 30 seconds before an IOException
                // ends the upload.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Authorization",
                        "Bearer " + KomootClient.this.getAccessToken());
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

                OutputStream os = urlConnection.getOutputStream();
                // The file is written straight into the request body with no multipart framing.
                StreamHelper.writeFile(mStdFitFile.getFile(), os);

                // Reading the response code completes the request. After it, the body comes from
                // the input stream on success and from the error stream otherwise.
                int rspCode = urlConnection.getResponseCode();
                switch (rspCode) {
                    // Both 200 and 201 count as success. A JSON id such as 12345 is stored as the
                    // site workout id "12345". A missing body or id still counts as success, just
                    // with no id stored.
                    case 200:
                    case 201: {
                        L.i("doUpload rspCode", rspCode, "OK");

                        JSONObject rsp = JsonHelper.fromStream(urlConnection.getInputStream(), true);
                        L.v("========");
                        L.v(rsp);
                        L.v("========");
                        if (rsp != null) {
                            Integer userTourId = JsonHelper.queryInt(rsp, "id");
                            if (userTourId != null) {
                                setSiteWorkoutId("" + userTourId);
                            }
                        }
                        break;
                    }
                    default: {
                        String rspMessage = urlConnection.getResponseMessage();
                        L.e("doUpload rspCode", rspCode, "FAILED", rspMessage);

                        // Failed responses are parsed as JSON from the error stream so the
                        // server's own message can be reported.
                        JSONObject rsp = JsonHelper.fromStream(urlConnection.getErrorStream(), true);
                        L.v("========");
                        L.v(rsp);
                        L.v("========");

                        String message = rsp == null ? null : JsonHelper.queryString(rsp, "message");
                        if (message != null) {
                            // Only the exact message "missing coordinates" maps to the dedicated
                            // no-locations error. Any other server message is kept together with
                            // the HTTP code, and without a message the HTTP status text is used
                            // instead.
                            if (message.equals("missing coordinates")) {
                                uploadError = new ShareSiteUploadError(UploadErrorType.SITE_REQUIRES_LOCATIONS);
                            } else {
                                uploadError = new ShareSiteUploadError(rspCode, message);
                            }
                        } else {
                            uploadError = new ShareSiteUploadError(rspCode, rspMessage);
                        }
                    }
                }

            } catch (MalformedURLException e) {
                L.e("doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                uploadError = new ShareSiteUploadError(UploadErrorType.URL_ERROR);
            } catch (IOException e) {
                // Connection failures, timeouts and errors while reading the local file all end up
                // here as a generic IO error.
                L.e("doUpload IOException", e.getMessage());
                e.printStackTrace();
                uploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
            } finally {
                // Runs on every path, including after exceptions, so the connection is released
                // whatever the outcome.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Null means the upload succeeded; any failure path has set an error object.
            return uploadError;
        }
    }
}
