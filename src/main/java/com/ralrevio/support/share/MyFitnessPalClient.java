/*
 * Uploads one workout to a food and exercise diary service as a cardio exercise entry.
 * checkExportAndUpload either reuses an existing "mfp.json" export in the workout directory or
 * first exports the workout asynchronously with the stored access token. In both cases it then
 * starts an UploadTask, which posts that file's JSON to the service. Export progress goes straight
 * to the optional listener, while the upload outcome is returned from doUpload as a
 * ShareSiteUploadError, or null on success. Authorization asks for the token directly in the
 * redirect, so this client has no code-exchange step.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.export.Exporter;
import com.ralrevio.support.export.ExporterMyFitnessPal;
import com.ralrevio.support.stdworkout.StdWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MyFitnessPalClient extends ShareSite {
    private static final Logger L = new Logger("MyFitnessPalClient");

    private static final String CLIENT_ID = "YOUR_MFP_CLIENT_ID";

    private static final String BASE_URL_AUTHORIZE = "https://www.myfitnesspal.com/oauth2/authorize";

    /**
     * Custom scheme derived from CLIENT_ID. getAuthorizeUrl sends this same value as redirect_uri
     * through getRedirectUrl, so the two always match.
     */
    private static final String REDIRECT_URL = "mfp-" + CLIENT_ID + "://mfp/authorize/response";

    public MyFitnessPalClient(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.MYFITNESSPAL;
    }

    @Override
    @NonNull
    public String getAuthorizeUrl() {
        // Each parameter is appended to the fixed authorize endpoint. response_type "token" has
        // the service return the access token in the redirect itself, so no token request follows.
        Uri.Builder builder = Uri.parse(BASE_URL_AUTHORIZE).buildUpon();
        builder.appendQueryParameter("client_id", CLIENT_ID);
        builder.appendQueryParameter("redirect_uri", getRedirectUrl());
        builder.appendQueryParameter("display", "mobile");
        builder.appendQueryParameter("access_type", "offline");
        builder.appendQueryParameter("scope", "diary");
        builder.appendQueryParameter("response_type", "token");
        return builder.build().toString();
    }

    @Override
    @NonNull
    public String getRedirectUrl() {
        return REDIRECT_URL;
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    @UiThread
    public void checkExportAndUpload(final @NonNull StdWorkout stdWorkout,
                                     @NonNull File workoutDir,
                                     final @Nullable UploadListener listener) {
        L().i("checkExportAndUpload", stdWorkout);

        // Whether this file already exists decides the path below. Any file already at that path
        // is uploaded as is, without exporting again.
        final File f = createExportFile(stdWorkout, workoutDir, "mfp.json");

        if (f.isFile()) {
            L().i("checkExportAndUpload using existing file", f.getName());
            new UploadTask(f, stdWorkout.getStdWorkoutId(), listener).execute();
        } else {
            L().i("checkExportAndUpload exporting", f.getName());

            // exportAsync is always handed a non-null token. With no stored token it gets an empty
            // string, and the export still proceeds after a warning.
            String authToken = getAccessToken();
            if (authToken == null) {
                L.w("checkExportAndUpload no access token");
                authToken = "";
            }

            // The upload is started from onExportComplete, so it runs only once the exporter
            // reports that f is complete.
            ExporterMyFitnessPal.exportAsync(stdWorkout, f, authToken, new Exporter.ExportListener() {
                @Override
                public void onExportComplete() {
                    L().i("checkExportAndUpload onExportComplete");
                    new UploadTask(f, stdWorkout.getStdWorkoutId(), listener).execute();
                }

                @Override
                public void onExportProgress(int percent, int sampleIndex, int sampleCount) {
                    L().v("checkExportAndUpload onExportProgress", percent);

                    // The listener is optional. Progress carries the workout id and site type so
                    // that one listener can tell concurrent exports apart.
                    if (listener != null) {
                        listener.onExportProgress(stdWorkout.getStdWorkoutId(), getShareSiteType(), percent);
                    }
                }
            });
        }
    }

    /**
     * Non-static inner task. It reads CLIENT_ID and the enclosing client's access token at upload
     * time, and only keeps the path of the exported JSON file.
     */
    private class UploadTask extends UploadTaskBase {

        final File mJsonFile;

        @NonNull
        final Logger L = new Logger("MyFitnessPalClient-UploadTask");

        UploadTask(File f, @NonNull StdWorkoutId stdWorkoutId, @Nullable UploadListener listener) {
            super(MyFitnessPalClient.this.getShareSiteType(), stdWorkoutId, listener);
            mJsonFile = f;
        }

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Override
        @Nullable
        protected ShareSiteUploadError doUpload() {
            L.i("doUpload");

            ShareSiteUploadError uploadError = null;

            HttpURLConnection urlConnection = null;

            try {
                // client_id goes in the query string, while the action and access token travel as
                // request headers. The request body is the exported file copied byte for byte.
                String urlString = "https://api.myfitnesspal.com/client_api/json/1.1.0";
                Uri.Builder builder = Uri.parse(urlString).buildUpon();
                builder.appendQueryParameter("client_id", CLIENT_ID);
                urlString = builder.build().toString();
                URL url = new URL(urlString);
                urlConnection = HttpURLConnectionFactory.create(url, "POST");
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("action", "log_cardio_exercise");
                urlConnection.setRequestProperty("access_token", MyFitnessPalClient.this.getAccessToken());
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("Accept-Language", "en;q=1");

                final OutputStream out = urlConnection.getOutputStream();

                // If copying the file into the request body fails, the response is never read and
                // the result is an IO_ERROR.
                if (StreamHelper.writeFile(mJsonFile, out)) {

                    // getResponseCode completes the request. Both 200 and 201 count as HTTP
                    // success, yet the JSON body can still report a failure.
                    int rspCode = urlConnection.getResponseCode();
                    switch (rspCode) {
                        case HttpURLConnection.HTTP_OK: // 200
                        case HttpURLConnection.HTTP_CREATED: // 201
                            L.i("uploadFile responseCode", rspCode, "OK");

                            JSONObject rspJson = JsonHelper.fromStream(urlConnection.getInputStream(), true);

                            L.i("========");
                            L.i(rspJson);
                            L.i("========");

                            // A body that is not parsed as JSON becomes a SERVER_ERROR. A string
                            // error_description becomes the error text, and any other non-null
                            // value (for example JSONObject.NULL for an explicit null) gets a
                            // generic message. With no error_description, uploadError stays null,
                            // meaning success.
                            if (rspJson != null) {
                                Object errorDescription = rspJson.opt("error_description");
                                if (errorDescription != null) {
                                    if (errorDescription instanceof String) {
                                        uploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                                                (String) errorDescription);
                                    } else {
                                        uploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                                                "MFP returned an unexpected error_description");
                                    }
                                }
                            } else {
                                uploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                                        "MFP returned an invalid JSON response");
                            }


                            break;

                        // Any other status produces an error built from the numeric code and the
                        // server's reason phrase.
                        default:
                            String msg = urlConnection.getResponseMessage();
                            L.e("doUpload rspCode", rspCode, "FAILED", msg);
                            uploadError = new ShareSiteUploadError(rspCode, msg);
                            break;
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

            // null tells UploadTaskBase that the upload succeeded.
            return uploadError;
        }

    }
}
