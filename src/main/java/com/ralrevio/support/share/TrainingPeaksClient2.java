/*
 * Connects the app to the TrainingPeaks site through a ShareSiteOAuth2Client, which holds the
 * tokens for this instance. getAuthorizeUrl and getRedirectUrl serve the sign-in flow, and the
 * code that flow returns is passed to authorize. uploadFitFile runs on the UI thread and starts an
 * UploadTask. The task's doUpload renews the token, reads the FIT file as base64 and posts it in a
 * JSON body to the /v1/file endpoint. getHostApi and refreshAccessTokenSync let other code make
 * its own authorized requests to the same REST host.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdFitFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * TrainingPeaks: OAuth2 sign-in, FIT uploads, and the host that StdPlanProviderTrainingPeaks
 * fetches the workouts of the day from.
 */
public class TrainingPeaksClient2 extends ShareSiteFit {

    @NonNull
    private static final Logger L = new Logger("TrainingPeaksClient2");

    @NonNull
    private static final String HOST_API = "https://api.trainingpeaks.com";

    @NonNull
    private static final String CLIENT_ID = "YOUR_TP_CLIENT_ID", CLIENT_SECRET = "YOUR_TP_CLIENT_SECRET",
            AUTHORIZE_URL = "https://oauth.trainingpeaks.com/OAuth/Authorize",
            REDIRECT_URL = "https://www.app.example/trainingpeaks",
            TOKEN_URL = "https://oauth.trainingpeaks.com/oauth/token";

    /**
     * Name under which uploads are attributed.
     */
    @NonNull
    private static final String UPLOAD_CLIENT = "Bolt";

    /**
     * Every authorize, refresh and request in this class goes through this one client, so uploads
     * and callers of refreshAccessTokenSync share the same stored tokens.
     */
    @NonNull
    private final ShareSiteOAuth2Client mOAuth2Client = new ShareSiteOAuth2Client(this, CLIENT_ID, CLIENT_SECRET,
            AUTHORIZE_URL, REDIRECT_URL, TOKEN_URL, false, "TrainingPeaks");

    public TrainingPeaksClient2(@NonNull Context context) {
        super(context);
    }

    /**
     * The REST host, without a trailing slash: callers append "/v1/...".
     */
    @NonNull
    public static String getHostApi() {
        return HOST_API;
    }

    /**
     * Renews the access token on the calling thread.
     *
     * @return true if a usable access token is stored afterwards
     */
    @WorkerThread
    public boolean refreshAccessTokenSync() {
        // Blocks on the network, so it must run off the UI thread. It is the same refresh that
        // doUpload performs before each upload.
        return mOAuth2Client.refreshSynchronously();
    }

    @Override
    public void authorize(@NonNull AuthorizeListener listener, @NonNull String code) {
        // The parameter order differs between the two signatures: the ShareSite override takes the
        // listener first, while the OAuth2 client takes the code first.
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
        return ShareSiteType.TRAININGPEAKS2;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @UiThread
    protected void uploadFitFile(@NonNull StdFitFile stdFitFile, @Nullable UploadListener listener) {
        // The task is created and started here on the UI thread. The network work happens in
        // doUpload.
        new UploadTask(stdFitFile, listener).execute();
    }

    /**
     * Sends the FIT file base64-encoded in a JSON body.
     */
    @SuppressLint("StaticFieldLeak")
    private final class UploadTask extends UploadTaskBase {

        @NonNull
        private final Logger L = new Logger("TrainingPeaksClient2-UploadTask");

        @NonNull
        private final StdFitFile mStdFitFile;

        UploadTask(@NonNull StdFitFile stdFitFile, @Nullable UploadListener listener) {
            // The base task is keyed by this site's type and the workout id, so the outcome it
            // reports is tied to this workout on this site.
            super(TrainingPeaksClient2.this.getShareSiteType(), stdFitFile.getStdWorkoutId(), listener);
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
            // A refresh runs before every upload, so an expired access token is renewed before the
            // POST. If the refresh fails, the user gets an auth error telling them to
            // re-authorise, rather than a failed request.
            if (!mOAuth2Client.refreshSynchronously()) {
                L.e("doUpload refreshSynchronously FAILED");
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Authentication Failed, please re-authorise TrainingPeaks");
            }

            File file = mStdFitFile.getFile();
            // The whole file is read into memory and encoded, because the endpoint takes the file
            // content as a string field of the JSON body.
            String data = readBase64(file);
            if (data == null) {
                return new ShareSiteUploadError(UploadErrorType.IO_ERROR, "Failed to read file");
            }

            JSONObject body = new JSONObject();
            JsonHelper.put(body, "UploadClient", UPLOAD_CLIENT);
            JsonHelper.put(body, "Filename", file.getName());
            // Uploaded workouts are always marked as not public.
            JsonHelper.put(body, "SetWorkoutPublic", false);
            JsonHelper.put(body, "Data", data);

            OAuth2Client.OAuth2ClientResult result = mOAuth2Client.requestSynchronously("POST",
                    HOST_API + "/v1/file", body);
            if (!result.isOk()) {
                // A non-OK result is turned into an upload error by the client's helper, with no
                // extra message added here.
                return ShareSiteOAuth2Client.uploadError(result, null);
            }
            JSONObject rsp = result.getJSONObjectResult();
            // The site's workout id is optional: a success body without an Id still counts as an
            // upload, and only the site id goes unrecorded. For example, a body of {"Id": 123}
            // stores "123".
            Long workoutId = rsp != null ? JsonHelper.queryLong(rsp, "Id") : null;
            if (workoutId != null) {
                setSiteWorkoutId(String.valueOf(workoutId));
            }
            // Returning no error tells the base task that the upload succeeded.
            return null;
        }

        @Nullable
        private String readBase64(@NonNull File file) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // The buffer is sized from the file length read up front. The loop keeps reading
                // until the buffer is full or the stream ends, because a single read may return
                // fewer bytes than asked.
                byte[] bytes = new byte[(int) file.length()];
                int off = 0;
                int n;
                while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                    off += n;
                }
                // Only the off bytes actually read are encoded, so a short read gives a shorter
                // payload rather than trailing zeros. NO_WRAP keeps the base64 free of line
                // breaks.
                return Base64.encodeToString(bytes, 0, off, Base64.NO_WRAP);
            } catch (IOException e) {
                L.e("readBase64 IOException", e.getMessage());
                // On a read failure the method returns null, which doUpload reports as IO_ERROR.
                return null;
            } finally {
                if (in != null) {
                    try {
                        // The stream is closed on every path. A failure to close is only logged,
                        // because by then the data is already encoded or the read has already
                        // failed.
                        in.close();
                    } catch (IOException e) {
                        L.w("readBase64 close IOException", e.getMessage());
                    }
                }
            }
        }
    }
}
