/*
 * Connects the app to a fitness-tracking web service through OAuth 2: it builds the sign-in URL,
 * trades the returned code for tokens, and uploads FIT workout files. authorize starts a
 * RequestAccessTokenTask, whose AccessTokenTask base posts a form to the token endpoint in the
 * background and, back on the UI thread, stores the new token pair or reports failure.
 * uploadFitFile first runs a RefreshAccessTokenTask and starts an UploadTask only if that
 * succeeds. UploadTask wraps the FIT file in a Base64 JSON document, posts it with the bearer
 * token and keeps the activity id parsed from the reply. Tokens are read and written through the
 * inherited setAccessToken, getAccessToken, getRefreshToken and deauthorize calls.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Base64;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call to authorize or uploadFitFile builds new task objects, because an AsyncTask instance
 * can be executed only once.
 */
public class SportTracksClient extends ShareSiteFit {

    @NonNull
    private final static Logger L = new Logger("SportTracksClient");

    private static final String URL_AUTHORIZE = "https://api.sporttracks.mobi/oauth2/authorize";

    private static final String URL_TOKEN = "https://api.sporttracks.mobi/oauth2/token";

    private static final String URL_UPLOAD = "https://api.sporttracks.mobi/api/v2/fileUpload";

    /**
     * Sent as redirect_uri both in the authorize URL and in the code exchange; under OAuth 2 the
     * two values must be identical for the token request to be accepted.
     */
    private static final String REDIRECT_URL = "app-oauth://oauth.example/sporttracks/";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    public SportTracksClient(@NonNull Context context) {
        super(context);
    }

    @Override
    public void authorize(@NonNull AuthorizeListener listener, @NonNull String code) {
        // code is the authorization code from the redirect. The exchange runs off the UI thread,
        // and the listener is called from onPostExecute.
        RequestAccessTokenTask requestAccessTokenTask = new RequestAccessTokenTask(code, listener);
        requestAccessTokenTask.execute();
    }

    @Override
    public @NonNull String getAuthorizeUrl() {
        // Each null check below falls through to the assertion and an empty string, so callers
        // always receive a non-null value even when building the URL fails.
        Uri uri = Uri.parse(URL_AUTHORIZE);
        if (uri != null) {
            Uri.Builder builder = uri.buildUpon();
            if (builder != null) {
                // response_type=code asks the service for an authorization code, which comes back
                // on the redirect and is later passed to authorize for exchange.
                builder.appendQueryParameter("client_id", CLIENT_ID);
                builder.appendQueryParameter("redirect_uri", getRedirectUrl());
                builder.appendQueryParameter("response_type", "code");
                // state is new for each authorization request; the sign-in page refuses a redirect
                // that does not carry it back.
                builder.appendQueryParameter("state", UUID.randomUUID().toString());
                Uri build = builder.build();
                if (build != null) {
                    String string = build.toString();
                    if (string != null) {
                        return string;
                    }
                }
            }
        }

        Logger.assert_("getAuthorizeUrl Invalid URL");
        return "";

    }

    @NonNull
    @Override
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.SPORTTRACKS;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @UiThread
    @Override
    protected void uploadFitFile(@NonNull final StdFitFile stdFitFile, @Nullable final UploadListener listener) {
        // Every upload refreshes the access token first, so the upload never depends on how old
        // the stored access token is.
        L.i("uploadFile refreshing access token");

        // The listener runs from the refresh task's onPostExecute. setAccessToken has already
        // stored the new tokens by then, so UploadTask reads the fresh bearer token.
        new RefreshAccessTokenTask(new AuthorizeListener() {
            @Override
            public void onAuthorize(boolean authorized) {
                L.ie(authorized, "uploadFile onAuthorize", ToString.ok(authorized));

                final StdWorkoutId stdWorkoutId = stdFitFile.getStdWorkoutId();

                if (authorized) {
                    new UploadTask(stdFitFile.getFile(), stdWorkoutId, listener).execute();
                } else {
                    if (listener != null) {
                        ShareSiteUploadError error = new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Failed to refresh access token");
                        listener.onUploadFailed(stdWorkoutId, getShareSiteType(), error);
                    }
                }
            }
        }).execute();
    }

    @NonNull
    @Override
    public String getRedirectUrl() {
        return REDIRECT_URL;
    }

    /**
     * Shared flow for both token grants. Subclasses supply the form body through getContent and
     * decide in onAuthFailed what happens to the stored tokens on failure. The String[] result
     * holds the access token at index 0 and the refresh token at index 1.
     */
    private abstract class AccessTokenTask extends AsyncTask<Void, Integer, String[]> {

        @NonNull
        final Logger L = new Logger("SportTracksClient-AccessTokenTask");

        @NonNull
        final AuthorizeListener mListener;

        AccessTokenTask(@NonNull AuthorizeListener listener) {
            mListener = listener;
        }

        @Nullable
        @Override
        protected String[] doInBackground(Void... args) {
            L.i("doInBackground");

            HttpURLConnection connection = null;

            try {
                URL accessTokenEndpoint = new URL(URL_TOKEN);

                connection = HttpURLConnectionFactory.create(accessTokenEndpoint, "POST");

                // The body is built before the headers so that its byte length can be sent as
                // Content-Length.
                String data = getContent();

                connection.setRequestProperty("Api-Key", CLIENT_ID);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setConnectTimeout(20000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // writeBytes writes only the low byte of each char. The body therefore has to be
                // plain ASCII to match the length computed from getBytes.
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(data);
                outputStream.flush();
                outputStream.close();

                // getResponseCode sends the request and waits for the status; the body stream was
                // closed just before.
                int rspCode = connection.getResponseCode();

                if (rspCode == HttpURLConnection.HTTP_OK) { // 200
                    L.i("doInBackground ok rspCode", rspCode);

                    JSONObject json = JsonHelper.fromStream(connection.getInputStream(), true);

                    if (json != null) {
                        String atoken = (String) JsonHelper.query(json, "access_token");
                        String rtoken = (String) JsonHelper.query(json, "refresh_token");

                        // A refresh reply may omit refresh_token. In that case the value from
                        // getRefreshToken is kept, so the pair stays complete and can still be
                        // stored.
                        if (rtoken == null) {
                            rtoken = getRefreshToken();
                        }

                        if ((atoken != null) && (rtoken != null)) {
                            L.i("doInBackground accessToken & refreshToken found");
                            return new String[]{atoken, rtoken};

                        } else {
                            L.e("doInBackground accessToken", ToString.ok(atoken != null),
                                    "refreshToken", ToString.ok(rtoken != null));
                        }

                    } else {
                        L.e("doInBackground invalid json response");
                    }

                } else {
                    L.e("doInBackground failure rspCode", rspCode);
                }

            } catch (MalformedURLException e) {
                L.e("doInBackground MalformedURLException", e.getMessage());
                e.printStackTrace();

            } catch (IOException e) {
                L.e("doInBackground IOException", e.getMessage());
                e.printStackTrace();

            } finally {
                // The connection is released on every path, including the early returns and the
                // caught exceptions.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] tokens) {
            // The checks mirror what doInBackground returns: either null or a two-element array
            // with both entries non-null.
            boolean authorized = ((tokens != null) && (tokens.length == 2)
                    && (tokens[0] != null) && (tokens[1] != null));

            L.ie(authorized, "onPostExecute tokens", ToString.ok(authorized));

            if (authorized) {
                // Tokens are stored on the UI thread before the listener runs, so the listener
                // sees the new values.
                setAccessToken(tokens[0], tokens[1]);
            } else {
                onAuthFailed();
            }

            mListener.onAuthorize(authorized);
        }

        @NonNull
        protected abstract String getContent();

        /**
         * Called only on failure, before the listener is notified.
         */
        protected abstract void onAuthFailed();
    }

    /**
     * Exchanges the authorization code from the redirect for the first access and refresh tokens.
     */
    private class RequestAccessTokenTask extends AccessTokenTask {

        @NonNull
        final String mRequestToken;

        RequestAccessTokenTask(@NonNull String requestToken, @NonNull AuthorizeListener listener) {
            super(listener);

            mRequestToken = requestToken;
        }

        @Override
        @NonNull
        protected String getContent() {

            // Uri.Builder is used only to assemble key=value pairs joined by '&'. The token URL is
            // a base, and only the query part is kept as the form body, e.g.
            // client_secret=…&grant_type=authorization_code&client_id=….
            Uri uri = Uri.parse(URL_TOKEN);
            if (uri != null) {
                Uri.Builder builder = uri.buildUpon();
                if (builder != null) {
                    builder.appendQueryParameter("client_secret", CLIENT_SECRET);
                    builder.appendQueryParameter("grant_type", "authorization_code");
                    builder.appendQueryParameter("client_id", CLIENT_ID);
                    builder.appendQueryParameter("redirect_uri", getRedirectUrl());
                    builder.appendQueryParameter("code", mRequestToken);
                    builder.appendQueryParameter("state", "none");

                    Uri build = builder.build();
                    if (build != null) {
                        String content = build.getQuery();
                        if (content != null) {
                            return content;
                        }
                    }
                }
            }

            Logger.assert_("getContent Invalid URL");
            return "";

        }

        @Override
        protected void onAuthFailed() {
            // A failed code exchange clears the stored authorization through deauthorize, so the
            // site no longer counts as linked.
            L.e("onAuthFailed deleting tokens");
            deauthorize();
        }

    }

    /**
     * Obtains a new access token with the stored refresh token; uploadFitFile runs it before every
     * upload.
     */
    private class RefreshAccessTokenTask extends AccessTokenTask {

        RefreshAccessTokenTask(@NonNull AuthorizeListener listener) {
            super(listener);
        }

        @Override
        @NonNull
        protected String getContent() {

            Uri uri = Uri.parse(URL_TOKEN);
            if (uri != null) {
                Uri.Builder builder = uri.buildUpon();
                if (builder != null) {
                    builder.appendQueryParameter("client_secret", CLIENT_SECRET);
                    // Same form layout as the code exchange, but with grant_type refresh_token and
                    // the refresh token in place of code and redirect_uri.
                    builder.appendQueryParameter("grant_type", "refresh_token");
                    builder.appendQueryParameter("client_id", CLIENT_ID);
                    builder.appendQueryParameter("refresh_token", getRefreshToken());
                    builder.appendQueryParameter("state", "none");

                    Uri build = builder.build();
                    if (build != null) {
                        String content = build.getQuery();
                        if (content != null) {
                            return content;
                        }
                    }
                }
            }

            Logger.assert_("Invalid URL");
            return "";
        }

        @Override
        protected void onAuthFailed() {
            // Unlike the code exchange, a failed refresh leaves the existing tokens in place. A
            // temporary error therefore does not unlink the account; the upload simply fails with
            // AUTH_ERROR.
            L.e("onAuthFailed keeping tokens");
        }

    }

    /**
     * Sends one FIT file as a JSON upload and records the service's activity id. The result is
     * passed back through UploadTaskBase as a ShareSiteUploadError, where null means success.
     */
    private class UploadTask extends UploadTaskBase {

        @NonNull
        final Logger L = new Logger("SportTracksClient-UploadTask");

        @NonNull
        final File mFile;

        UploadTask(@NonNull File file, @NonNull StdWorkoutId stdWorkoutId,
                   @Nullable UploadListener listener) {
            super(SportTracksClient.this.getShareSiteType(), stdWorkoutId, listener);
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
            L.i("doUpload");

            ShareSiteUploadError error = null;

            // The JSON body is written to a temporary file first and then streamed. If this step
            // fails, nothing is sent and the result is an IO_ERROR with an export message.
            final File file = writeJsonFile(mFile);
            if (file == null) {
                L.e("doUpload writeJsonFile() FAILED");
                return new ShareSiteUploadError(UploadErrorType.IO_ERROR, "Failed to export file");
            }

            HttpURLConnection connection = null;
            try {
                connection = HttpURLConnectionFactory.create(new URL(URL_UPLOAD), "POST");
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                // The access token is read here, after the refresh in uploadFitFile has stored the
                // new one.
                connection.setRequestProperty("Authorization", "Bearer " + SportTracksClient.this.getAccessToken());
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");

                OutputStream connOut = connection.getOutputStream();

                // Both write failures map to a plain IO_ERROR. In either case the status code is
                // never read.
                if (connOut == null) {
                    L.e("doUpload StreamHelper.writeFile() FAILED");
                    error = new ShareSiteUploadError(UploadErrorType.IO_ERROR);

                } else if (!StreamHelper.writeFile(file, connOut)) {
                    L.e("doUpload StreamHelper.writeFile() FAILED");
                    error = new ShareSiteUploadError(UploadErrorType.IO_ERROR);

                } else {
                    int rspCode = connection.getResponseCode();
                    switch (rspCode) {
                        // 200 and 201 are both success. The upload still counts as failed if no
                        // activity id can be extracted from the reply.
                        case HttpURLConnection.HTTP_OK: //200
                        case HttpURLConnection.HTTP_CREATED: //201
                            L.i("uploadFile rspCode", rspCode, "OK");

                            String rsp = StreamHelper.fromStream(connection.getInputStream(), true);

                            L.i("========");
                            L.i(rsp);
                            L.i("========");

                            String completeMatch = null;

                            try {
                                JSONObject responseJSON = new JSONObject(rsp);

                                JSONObject fitnessObject = responseJSON.getJSONObject("fitnessActivities");

                                if (fitnessObject != null) {
                                    JSONArray activityArray = fitnessObject.getJSONArray("uris");
                                    if (activityArray != null && activityArray.length() > 0) {
                                        // Only the first URI in fitnessActivities.uris is used.
                                        String activityURI = activityArray.getString(0);

                                        // Trailing digits of the activity URI
                                        Pattern lastIntPattern = Pattern.compile("[0-9]*\\z");
                                        if (lastIntPattern != null && activityURI != null) {
                                            Matcher matcher = lastIntPattern.matcher(activityURI);

                                            if (matcher.find()) {
                                                completeMatch = matcher.group(0);
                                            }
                                        }
                                    } else {
                                        L.e("doUpload unexpected JSON response");
                                    }
                                }

                            } catch (JSONException e) {
                                L.e("doUpload JSONException", e);
                            }

                            if (completeMatch != null) {
                                L.i("doUpload siteWorkoutId", completeMatch);
                                setSiteWorkoutId(completeMatch);
                            } else {
                                L.e("doUpload could not extract id from response");
                                error = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                            }

                            break;

                        // Any other status becomes an error carrying the numeric code and the
                        // server's message. The error body is read only for the log.
                        default:
                            String rspMessage = connection.getResponseMessage();
                            L.e("doUpload rspCode", rspCode, "FAILED", rspMessage);

                            String errorMessage = StreamHelper.fromStream(connection.getErrorStream(), true);
                            L.e("========");
                            L.e(errorMessage);
                            L.e("========");

                            error = new ShareSiteUploadError(rspCode, rspMessage);
                            break;
                    }
                }

            } catch (MalformedURLException e) {
                L.e("doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(UploadErrorType.URL_ERROR);

            } catch (IOException e) {
                L.e("doUpload IOException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(UploadErrorType.IO_ERROR);

            } finally {
                if (connection != null) connection.disconnect();
            }


            // The temporary JSON file is removed once the request is over, whether it succeeded or
            // failed; a failed delete is only logged.
            boolean deleted = file.delete();
            L.ie(deleted, "doUpload delete tmp upload JSON file", ToString.ok(deleted));

            return error;
        }

        /**
         * Creates a json formatted file from the FIT file base64 encoded and sets as data.
         */
        @Nullable
        private File writeJsonFile(@NonNull File fitFile) {
            // The JSON file sits next to the FIT file with .tp.json appended, e.g. ride.fit
            // becomes ride.fit.tp.json.
            final File jsonFile = new File(fitFile.getAbsolutePath() + ".tp.json");

            InputStream in = null;
            OutputStream out = null;
            boolean fail = false;

            try {
                out = new FileOutputStream(jsonFile);
                in = new FileInputStream(fitFile);

                // The output is {"format": "FIT","data": "<base64>"}. It is written piece by piece
                // so the whole encoded file is never held in memory.
                out.write("{".getBytes());
                out.write("\"format\": \"FIT\",".getBytes());
                out.write("\"data\": \"".getBytes());

                // 1020 is a multiple of 3, so each full chunk encodes to exactly 1360 Base64
                // characters with no '=' padding. Only the last, shorter chunk can carry padding,
                // which lets the chunk encodings be joined into one valid Base64 string.
                int b64Len = 1020;
                byte[] buffer = new byte[b64Len];

                int bsRead;
                while ((bsRead = in.read(buffer)) > 0) {
                    // NO_WRAP prevents line breaks, which would otherwise end up inside the JSON
                    // string value.
                    byte[] b64 = Base64.encode(buffer, 0, bsRead, Base64.NO_WRAP);
                    out.write(b64, 0, b64.length);
                }

                out.write("\"}".getBytes());

            } catch (FileNotFoundException e) {
                fail = true;
                L.e("writeJsonFile FileNotFoundException", e);
                e.printStackTrace();

            } catch (IOException e) {
                fail = true;
                L.e("writeJsonFile IOException", e);
                e.printStackTrace();

            } finally {
                // Both streams are closed even after a failure. Close errors are logged but do not
                // mark the export as failed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        L.e("writeJsonFile IOException (close in)", e);
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        L.i("writeJsonFile IOException (close out)", e);
                        e.printStackTrace();
                    }
                }
            }

            // A partly written file is deleted and null is returned, which doUpload turns into an
            // export error.
            if (fail) {
                boolean deleted = jsonFile.delete();
                L.ie(deleted, "writeJsonFile delete", ToString.ok(deleted));
                return null;
            }

            return jsonFile;
        }
    }
}
