/*
 * Uploads one workout as an activity to a remote sport service, using an OAuth2 authorization-code
 * flow. mOAuth2Client holds the fixed client credentials and endpoints, and it reads and writes
 * tokens through this ShareSite's own stored access and refresh tokens. authorize trades the
 * redirect's code for tokens through that client. checkExportAndUpload reuses or produces
 * "fuel.json" and then runs UploadTask, which refreshes the token before posting the file. Upload
 * failures come back as a ShareSiteUploadError, and null means success.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.export.Exporter;
import com.ralrevio.support.export.ExporterNikeFuel;
import com.ralrevio.support.stdworkout.StdWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NikeFuelClient extends ShareSite {

    @NonNull
    private final Logger L = new Logger("NikeFuelClient");

    @NonNull
    private static final String CLIENT_ID = "YOUR_NIKE_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_NIKE_CLIENT_SECRET";

    @NonNull
    private static final String AUTHORIZE_URL = "https://api.jalsalix.com/oauth/2.0/authorize";

    /**
     * Custom scheme derived from CLIENT_ID. It is passed to OAuth2Client for the authorize URL and
     * is also returned by getRedirectUrl, so both use one value.
     */
    @NonNull
    private static final String REDIRECT_URL = "nike-" + CLIENT_ID + "://jalsalix.com/login";

    @NonNull
    private static final String TOKEN_URL = "https://api.jalsalix.com/oauth/2.0/token";

    /**
     * Anonymous subclass that bridges OAuth2Client's token access to the enclosing ShareSite's
     * storage. Tokens are therefore kept in one place, whether they come from authorize or from a
     * refresh.
     */
    @NonNull
    private final OAuth2Client mOAuth2Client = new OAuth2Client(
            CLIENT_ID,
            CLIENT_SECRET,
            AUTHORIZE_URL,
            REDIRECT_URL,
            TOKEN_URL,
            false,
            "NikeFuel") {

        @Override
        @Nullable
        protected String getAccessToken() {
            return NikeFuelClient.this.getAccessToken();
        }


        @Override
        @Nullable
        protected String getRefreshToken() {
            return NikeFuelClient.this.getRefreshToken();
        }

        @Override
        protected void setAccessToken(@NonNull String accessToken,
                                      @Nullable String refreshToken,
                                      @NonNull JSONObject jsonObject) {
            // The two-argument setter is used only when the token response included a refresh
            // token. Otherwise the one-argument form is called, so a null refresh token is never
            // passed on.
            if (refreshToken != null) {
                NikeFuelClient.this.setAccessToken(accessToken, refreshToken);
            } else {
                NikeFuelClient.this.setAccessToken(accessToken);
            }
        }
    };

    public NikeFuelClient(@NonNull Context context) {
        super(context);
    }

    @Override
    public void authorize(@NonNull final AuthorizeListener listener,
                          final @NonNull String code) {
        // The OAuth2 result is forwarded unchanged. code is passed through to
        // OAuth2Client.
        mOAuth2Client.authorize(code, new OAuth2Client.Listener() {
            @Override
            public void onCompleted(boolean success) {
                listener.onAuthorize(success);
            }
        });
    }

    @Override
    @UiThread
    public void checkExportAndUpload(final @NonNull StdWorkout stdWorkout,
                                     @NonNull File workoutDir,
                                     final @Nullable UploadListener listener) {
        L().i("checkExportAndUpload", stdWorkout);

        // Same reuse rule as other share sites: a file already at this path is uploaded without
        // exporting again.
        final File f = createExportFile(stdWorkout, workoutDir, "fuel.json");

        if (f.isFile()) {
            L().i("checkExportAndUpload using existing file", f.getName());
            new UploadTask(f, stdWorkout.getStdWorkoutId(), listener).execute();
        } else {
            L().i("checkExportAndUpload exporting", f.getName());

            // Unlike the upload, this exporter takes no token. The upload starts only from
            // onExportComplete, after the file has been written.
            ExporterNikeFuel.exportAsync(stdWorkout, f, new Exporter.ExportListener() {
                @Override
                public void onExportComplete() {
                    L().i("checkExportAndUpload onExportComplete");
                    new UploadTask(f, stdWorkout.getStdWorkoutId(), listener).execute();
                }

                @Override
                public void onExportProgress(int percent, int sampleIndex, int sampleCount) {
                    L().v("checkExportAndUpload onExportProgress", percent);

                    if (listener != null) {
                        listener.onExportProgress(stdWorkout.getStdWorkoutId(), getShareSiteType(), percent);
                    }
                }
            });
        }
    }

    @Override
    @NonNull
    public String getAuthorizeUrl() {
        // Built entirely by OAuth2Client from the constants given to it at construction.
        return mOAuth2Client.buildAuthorizeUrl();
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.NIKEFUEL;
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    @NonNull
    public String getRedirectUrl() {
        return REDIRECT_URL;
    }

    /**
     * The inner task keeps a reference to the enclosing NikeFuelClient for as long as it lives.
     * The lint warning about that is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends UploadTaskBase {

        @NonNull
        final File mJsonFile;

        @NonNull
        final Logger L = new Logger("NikeFuelClient-UploadTask");

        public UploadTask(@NonNull File f, @NonNull StdWorkoutId stdWorkoutId, @Nullable UploadListener listener) {
            super(NikeFuelClient.this.getShareSiteType(), stdWorkoutId, listener);
            mJsonFile = f;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Override
        @Nullable
        protected ShareSiteUploadError doUpload() {
            // The refresh is awaited before any connection is opened. If it fails, the upload
            // stops at once with an AUTH_ERROR that asks the user to authorise again.
            boolean refreshed = mOAuth2Client.refreshSynchronously();
            if (!refreshed) {
                L.e("doUpload refreshSynchronously FAILED");
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR,
                        "Authentication Failed, please re-authorise Nike+ Fuel");
            }

            ShareSiteUploadError uploadError = null;

            HttpURLConnection urlConnection = null;

            try {
                // The token is read after the refresh, so the refreshed value goes into the query
                // string, which is the only place the request carries it.
                String urlString = "https://api.jalsalix.com/v1/me/sport/activities?access_token="
                        + NikeFuelClient.this.getAccessToken();

                URL url = new URL(urlString);
                urlConnection = HttpURLConnectionFactory.create(url, "POST");
                // Both connect and read timeouts are set to 30 seconds, given in milliseconds.
                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setReadTimeout(30 * 1000);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json");

                final OutputStream out = urlConnection.getOutputStream();

                // A null stream gives an IO_ERROR instead of a NullPointerException inside
                // writeFile.
                if (out == null) {
                    L.e("doUpload out is null");
                    uploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                } else if (StreamHelper.writeFile(mJsonFile, out)) {

                    int rspCode = urlConnection.getResponseCode();
                    // Only 201 counts as success here, so a 200 reply falls into the failure
                    // branch. On success the body is only logged and is not checked further.
                    if (rspCode == HttpURLConnection.HTTP_CREATED) { // 201
                        L.i("doUpload rspCode", rspCode, "OK");

                        String rsp = StreamHelper.fromStream(urlConnection.getInputStream(), true);

                        L.i("========");
                        L.i(rsp);
                        L.i("========");

                    } else {
                        String msg = urlConnection.getResponseMessage();
                        L.e("doUpload rspCode", rspCode, "FAILED", msg);

                        // Error details are read from the error stream, not the input stream. Each
                        // entry of the "errors" array is joined with newlines and the result is
                        // trimmed, so ["a","b"] becomes "a\nb".
                        JSONObject errorJson = JsonHelper.fromStream(urlConnection.getErrorStream(), true);

                        L.e("========");
                        L.e(errorJson);
                        L.e("========");

                        if (errorJson != null) {
                            try {
                                StringBuilder sb = new StringBuilder();
                                JSONArray errorsJson = errorJson.getJSONArray("errors");
                                if (errorsJson != null) {
                                    for (int i = 0, imax = errorsJson.length(); i < imax; i++) {
                                        String errorMsg = errorsJson.getString(i);
                                        sb.append(errorMsg);
                                        sb.append("\n");
                                    }
                                }
                                uploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR, sb.toString().trim());
                            } catch (JSONException e) {
                                L.e("doUpload JSONException", e);
                                e.printStackTrace();
                                uploadError = new ShareSiteUploadError(rspCode, msg);
                            }
                        } else {
                            // An error body that is not parsed as JSON also falls back to the code
                            // and reason phrase.
                            uploadError = new ShareSiteUploadError(rspCode, msg);
                        }
                    }
                } else {
                    L.e("doUpload writeFileToOutputStreamAndClose FAILED");
                    uploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                }
            } catch (MalformedURLException e) {
                L.e("doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                uploadError = new ShareSiteUploadError(UploadErrorType.URL_ERROR);
            } catch (IOException e) {
                L.e("doUpload IOException", e.getMessage());
                e.printStackTrace();
                uploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
            } finally {
                // Runs on every path, including the exception paths, once a connection has been
                // created.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // null tells UploadTaskBase that the activity was created.
            return uploadError;
        }

    }
}
