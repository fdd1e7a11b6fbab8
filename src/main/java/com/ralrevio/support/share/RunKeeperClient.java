/*
 * Connects RunKeeper to the app. Sign-in goes through a ShareSiteOAuth2Client, whose tokens the
 * ShareSite base stores. An upload takes two steps. First, checkExportAndUpload writes the workout
 * to an rk.json export file, or reuses one already on disk. Then UploadTask renews the token and
 * POSTs the file's bytes unchanged to the activities endpoint. The id of the new activity is
 * parsed from the Location header and recorded with setSiteWorkoutId.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.export.Exporter;
import com.ralrevio.support.export.ExporterRunKeeper;
import com.ralrevio.support.stdworkout.StdWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RunKeeper: OAuth2 sign-in; a workout is exported as a RunKeeper fitness activity (JSON) and
 * posted to the activities endpoint.
 */
public class RunKeeperClient extends ShareSite {

    @NonNull
    private static final Logger L = new Logger("RunKeeperClient");

    @NonNull
    private static final String ACTIVITIES_URL = "https://api.runkeeper.com/fitnessActivities";

    /**
     * The media type under which the exported file is sent unchanged as the body of the activities
     * POST.
     */
    @NonNull
    private static final String CONTENT_TYPE = "application/vnd.com.runkeeper.NewFitnessActivity+json";

    @NonNull
    private static final String CLIENT_ID = "YOUR_RK_CLIENT_ID", CLIENT_SECRET = "YOUR_RK_CLIENT_SECRET",
            AUTHORIZE_URL = "https://runkeeper.com/apps/authorize",
            REDIRECT_URL = "https://www.app.example/runkeeper",
            TOKEN_URL = "https://runkeeper.com/apps/token";

    /**
     * false puts the client credentials in the token request's form body rather than in a Basic
     * header. Passing this sends every token read and write to this site's store.
     */
    @NonNull
    private final ShareSiteOAuth2Client mOAuth2Client = new ShareSiteOAuth2Client(this, CLIENT_ID, CLIENT_SECRET,
            AUTHORIZE_URL, REDIRECT_URL, TOKEN_URL, false, "RunKeeper");

    public RunKeeperClient(@NonNull Context context) {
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
        return ShareSiteType.RUNKEEPER;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @UiThread
    public void checkExportAndUpload(@NonNull final StdWorkout stdWorkout, @NonNull File workoutDir,
                                     @Nullable final UploadListener listener) {
        L.i("checkExportAndUpload", stdWorkout);
        // The export file lives in workoutDir. When a file from an earlier attempt is already
        // there, the export is skipped and that file is uploaded directly.
        final File f = createExportFile(stdWorkout, workoutDir, "rk.json");
        if (f.isFile()) {
            new UploadTask(f, stdWorkout.getStdWorkoutId(), listener).execute();
            return;
        }
        // The export runs asynchronously, and the upload starts only from onExportComplete, so the
        // file is complete by the time it is read.
        ExporterRunKeeper.exportAsync(stdWorkout, f, new Exporter.ExportListener() {
            @Override
            public void onExportComplete() {
                new UploadTask(f, stdWorkout.getStdWorkoutId(), listener).execute();
            }

            @Override
            public void onExportProgress(int percent, int sampleIndex, int sampleCount) {
                // Export progress is forwarded only when a listener was given.
                if (listener != null) {
                    listener.onExportProgress(stdWorkout.getStdWorkoutId(), getShareSiteType(), percent);
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private final class UploadTask extends UploadTaskBase {

        @NonNull
        private final Logger L = new Logger("RunKeeperClient-UploadTask");

        @NonNull
        private final File mFile;

        UploadTask(@NonNull File file, @NonNull StdWorkoutId stdWorkoutId, @Nullable UploadListener listener) {
            super(RunKeeperClient.this.getShareSiteType(), stdWorkoutId, listener);
            mFile = file;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError doUpload() {
            // The refresh means the POST carries a freshly renewed token. Without a stored refresh
            // token, this passes only when an access token is already stored.
            if (!mOAuth2Client.refreshSynchronously()) {
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Authentication Failed, please re-authorise RunKeeper");
            }
            HttpURLConnection connection = null;
            try {
                connection = HttpURLConnectionFactory.create(new URL(ACTIVITIES_URL), "POST");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                // getAccessToken returns the site's stored token, which refreshSynchronously has
                // just updated.
                connection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
                connection.setRequestProperty("Content-Type", CONTENT_TYPE);
                OutputStream os = connection.getOutputStream();
                // A failed write returns before any response code is read, and the finally block
                // still disconnects.
                if (!StreamHelper.writeFile(mFile, os)) {
                    return new ShareSiteUploadError(UploadErrorType.IO_ERROR, "Failed to send file");
                }
                int rspCode = connection.getResponseCode();
                // Both 200 and 201 count as success.
                if (rspCode == HttpURLConnection.HTTP_CREATED || rspCode == HttpURLConnection.HTTP_OK) {
                    // The new activity's URI comes back in Location, e.g. /fitnessActivities/123.
                    String location = connection.getHeaderField("Location");
                    // The pattern takes the trailing digits, so /fitnessActivities/123 gives 123.
                    // With no Location header the empty string never matches: the upload still
                    // succeeds, but no site workout id is recorded.
                    Matcher matcher = Pattern.compile("([0-9]+)$").matcher(location != null ? location : "");
                    if (matcher.find()) {
                        setSiteWorkoutId(matcher.group(1));
                    }
                    return null;
                } else if (rspCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 here means the server rejected the just-refreshed token. It maps to
                    // AUTH_ERROR without a message.
                    return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR);
                }
                String rspMessage = connection.getResponseMessage();
                L.e("doUpload rspCode", rspCode, "FAILED", rspMessage);
                // Any other code is reported with its HTTP status and reason phrase, for example
                // 400 and its message.
                return new ShareSiteUploadError(rspCode, rspMessage);
            } catch (IOException e) {
                L.e("doUpload IOException", e.getMessage());
                return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
