/*
 * Connects the app to a training-plan web service: it exchanges an OAuth authorization code for an
 * access token and uploads FIT workout files, with every URL built from getHost. authorize starts
 * RequestAccessTokenTask, whose result is saved with setAccessToken or cleared with deauthorize
 * before the listener is told. uploadFitFile starts UploadTask, which sends the file as a
 * multipart POST with the stored token and turns the HTTP outcome into a ShareSiteUploadError or
 * null. Both tasks are inner classes, so they read the client's host, credentials and token
 * directly.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.net.MultipartUtility;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class TodaysPlanClient extends ShareSiteFit {

    @NonNull
    private static final Logger L = new Logger("TodaysPlanClient");

    /**
     * Sent as the client_id parameter, inside the authorize path and as the Api-Key header on
     * every request.
     */
    @NonNull
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * Sent only in the body of the token exchange.
     */
    @NonNull
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Sent as redirect_uri in both the authorize URL and the token exchange, so the two values
     * match.
     */
    @NonNull
    private static final String REDIRECT_URL = "https://redirect.example";

    public TodaysPlanClient(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.TODAYSPLAN;
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // http request POST authorization
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void authorize(@NonNull AuthorizeListener listener, @NonNull String authCode) {
        // The token exchange runs asynchronously and the listener hears the outcome from
        // onPostExecute.
        new RequestAccessTokenTask(listener).execute(authCode);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // http request POST fit upload file
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @UiThread
    protected void uploadFitFile(@NonNull StdFitFile stdFitFile,
                                 @Nullable UploadListener listener) {
        // The task gets the file and workout id now; the access token is read only when the upload
        // runs.
        new UploadTask(stdFitFile.getFile(), stdFitFile.getStdWorkoutId(), listener).execute();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Authorization
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public String getRedirectUrl() {
        return REDIRECT_URL;
    }

    @Override
    @NonNull
    public String getAuthorizeUrl() {
        // Gives host/authorize/<client id>?client_id=<client
        // id>&redirect_uri=<redirect>&response_type=code, so the client id appears in both the
        // path and the query.
        Uri.Builder urlBuilder = Uri.parse(getHost() + "/authorize/" + CLIENT_ID).buildUpon();
        urlBuilder.appendQueryParameter("client_id", CLIENT_ID);
        urlBuilder.appendQueryParameter("redirect_uri", getRedirectUrl());
        urlBuilder.appendQueryParameter("response_type", "code");
        return (urlBuilder.build().toString());
    }

    @NonNull
    public String getClientId() {
        return CLIENT_ID;
    }

    /**
     * Every request URL in this class is built from this value, so a subclass can point the same
     * flow at another host.
     */
    @NonNull
    public String getHost() {
        return "https://whats.todaysplan.com.au";
    }

    /**
     * An inner, non-static class so doUpload can call getHost and getAccessToken of the enclosing
     * client.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends UploadTaskBase {

        @NonNull
        final Logger L = new Logger("TodaysPlanClient-UploadTask");

        @NonNull
        final File mFile;

        public UploadTask(@NonNull File file,
                          @NonNull StdWorkoutId stdWorkoutId,
                          @Nullable UploadListener listener) {

            super(TodaysPlanClient.this.getShareSiteType(), stdWorkoutId, listener);

            mFile = file;
        }

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError doUpload() {
            L.i("doUpload");

            // Stays null on success; any error case replaces it.
            ShareSiteUploadError result = null;

            try {
                String uploadUrl = getHost() + "/rest/files/upload";

                URL url = new URL(uploadUrl);
                HttpURLConnection connection = HttpURLConnectionFactory.create(url, "POST");
                // 20-second connect and read timeouts bound how long a stalled upload can hang.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.addRequestProperty("Api-Key", CLIENT_ID);
                // The token is read from the enclosing client at upload time, so a token stored
                // after the task was created is still used.
                connection.addRequestProperty("Authorization", "Bearer " + getAccessToken());

                // One variable feeds both the Content-Type header and MultipartUtility, so the
                // part separators match what the header announces.
                String boundary = "*****";

                String header = "multipart/form-data;boundary=" + boundary;
                connection.addRequestProperty("Content-Type", header);
                connection.addRequestProperty("Connection", "Keep-Alive");

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                MultipartUtility multipartUtility = new MultipartUtility(request, boundary);
                // Percentages reported by the multipart writer are forwarded to the task with
                // publishProgress.
                multipartUtility.setUploadListener(new MultipartUtility.UploadListener() {

                    @Override
                    public void onFileUploadProgress(int percentage) {
                        L.v("<< onFileUploadProgress in doUpload", percentage);
                        publishProgress(percentage);
                    }
                });
                // The file part is written before the filename field, and finish ends the
                // multipart body; the response code can be read only after that.
                multipartUtility.addFileBody("attachment", mFile);
                multipartUtility.addStringBody("filename", mFile.getName());
                multipartUtility.finish();

                // 200 and 201 both count as success and leave result null; the response JSON is
                // only logged.
                int rspCode = connection.getResponseCode();
                switch (rspCode) {
                    case 200:
                    case 201: {
                        L.i("doUpload rspCode", rspCode, "OK");
                        final JSONObject jsonObject = JsonHelper.fromStream(connection.getInputStream(), true);
                        L.d("doUpload ========");
                        L.d(jsonObject);
                        L.d("doUpload ========");
                        break;
                    }
                    default:
                        // Any other code becomes an error that carries the code and the server's
                        // message.
                        final String rspMsg = connection.getResponseMessage();
                        L.e("doUpload rspCode", rspCode, "FAILED", rspMsg);
                        result = new ShareSiteUploadError(rspCode, rspMsg);
                        break;
                }

            } catch (MalformedURLException e) {
                L.e("doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                // A malformed URL or an I/O failure maps to a typed error instead of an HTTP code.
                result = new ShareSiteUploadError(UploadErrorType.URL_ERROR);

            } catch (IOException e) {
                L.e("doUpload IOException", e.getMessage());
                e.printStackTrace();
                result = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
            }

            return result;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RequestAccessTokenTask extends AsyncTask<String, Integer, String> {

        final Logger L = new Logger("TodaysPlanClient-RequestAccessTokenTask");
        @NonNull
        final AuthorizeListener mListener;

        public RequestAccessTokenTask(@NonNull AuthorizeListener listener) {
            mListener = listener;
        }

        @Override
        @Nullable
        protected String doInBackground(@NonNull String... params) {
            L.i("doInBackground");

            String result = null;
            HttpURLConnection connection = null;

            try {
                String accessTokenUrl = getHost() + "/rest/oauth/access_token";

                URL url = new URL(accessTokenUrl);
                connection = HttpURLConnectionFactory.create(url, "POST");

                // Uri.Builder assembles the form fields; only its query string is used, and it
                // goes in the POST body, not the URL.
                Uri.Builder queryUrlBuilder = Uri.parse(accessTokenUrl).buildUpon();
                queryUrlBuilder.appendQueryParameter("client_secret", CLIENT_SECRET);
                queryUrlBuilder.appendQueryParameter("grant_type", "authorization_code");
                queryUrlBuilder.appendQueryParameter("redirect_uri", getRedirectUrl());
                queryUrlBuilder.appendQueryParameter("client_id", CLIENT_ID);
                queryUrlBuilder.appendQueryParameter("code", params[0]);
                String urlParameters = queryUrlBuilder.build().getQuery();

                connection.setRequestProperty("Api-Key", CLIENT_ID);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the byte count of that same body, so a 120-character ASCII body is
                // sent as "120".
                connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                connection.setRequestProperty("Content-Language", "en-US");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body is written and closed before getResponseCode, which is where the
                // response is awaited.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                int rspCode = connection.getResponseCode();
                // Only 200 is accepted; result stays null for any other code, a body that isn't
                // JSON, or a missing access_token field.
                if (rspCode == 200) {
                    L.i("doInBackground ok rspCode", rspCode);
                    final JSONObject jsonObject = JsonHelper.fromStream(connection.getInputStream(), true);
                    if (jsonObject != null) {
                        result = (String) JsonHelper.query(jsonObject, "access_token");
                        if (result != null) {
                            L.i("doInBackground accessToken found");
                        } else {
                            L.e("doInBackground accessToken not found in json response");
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
                // The connection is released on every path, including failures.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(@Nullable String accessToken) {
            // On the main thread, a null token clears stored authorization through deauthorize and
            // a non-null one is saved; only then is the listener told, so it sees the updated
            // state.
            boolean authorized = accessToken != null;
            L.ie(authorized, "onPostExecute authorized=", authorized);
            if (authorized) {
                setAccessToken(accessToken);
            } else {
                deauthorize();
            }
            mListener.onAuthorize(authorized);
        }
    }
}
