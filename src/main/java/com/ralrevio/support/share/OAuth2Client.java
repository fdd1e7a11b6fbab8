/*
 * Runs the OAuth2 authorization-code exchange, token refresh and Bearer-authorized requests for
 * one share site, with no token state of its own. authorize and refreshSynchronously both end in
 * requestToken, which POSTs a form to the token endpoint and passes any tokens it gets to
 * setAccessToken. requestSynchronously and uploadFileSynchronously read the current token through
 * getAccessToken at the moment the request is built. requestSynchronously therefore repeats a
 * request with a fresh token after refreshSynchronously has stored one. Every connection, token
 * requests included, passes through onCustomizeConnection after the standard headers are set and
 * before the body is written.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.net.MultipartUtility;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

/**
 * OAuth2 authorization-code flow and token refresh for a share site. The client keeps no tokens:
 * it reads and stores them through the abstract accessors, which the owning ShareSite forwards to
 * its data store.
 */
public abstract class OAuth2Client {

    /**
     * Receives the outcome of authorize on the UI thread. success is true only when the token
     * endpoint answered 200 with an access_token and the tokens were already stored.
     */
    public interface Listener {
        void onCompleted(boolean success);
    }

    /**
     * The outcome of a request: the HTTP response code (0 when no response arrived) and the body
     * as JSON, or null when the body was missing or not a JSON object.
     */
    public static class OAuth2ClientResult {

        /**
         * 0 marks a request that got no response at all. requestOnce and uploadFileSynchronously
         * return it when an IOException ends the request.
         */
        private final int mRspCode;

        @Nullable
        private final JSONObject mJSONObjectResult;

        OAuth2ClientResult(int rspCode, @Nullable JSONObject jsonObjectResult) {
            mRspCode = rspCode;
            mJSONObjectResult = jsonObjectResult;
        }

        public int getRspCode() {
            return mRspCode;
        }

        @Nullable
        public JSONObject getJSONObjectResult() {
            return mJSONObjectResult;
        }

        /**
         * Any 2xx code counts, so a 201 from a create is ok, while a 304 or a 401 is not.
         */
        public boolean isOk() {
            return mRspCode >= 200 && mRspCode < 300;
        }

        @Override
        public String toString() {
            return "OAuth2ClientResult [" + mRspCode + "]";
        }
    }

    /**
     * Connect and read timeout for token requests and requestOnce. File uploads use their own 30 s
     * timeouts.
     */
    private static final int TIMEOUT_MS = 20000;

    @NonNull
    private final Logger L;

    @NonNull
    private final String mClientId;

    @NonNull
    private final String mClientSecret;

    @NonNull
    private final String mAuthorizeUrl;

    @NonNull
    private final String mRedirectUrl;

    @NonNull
    private final String mTokenUrl;

    /**
     * True when the token endpoint wants the client credentials as an HTTP Basic Authorization
     * header; false sends them as client_id and client_secret in the form body.
     */
    private final boolean mBasicAuth;

    public OAuth2Client(@NonNull String clientId, @NonNull String clientSecret,
                        @NonNull String authorizeUrl, @NonNull String redirectUrl,
                        @NonNull String tokenUrl, boolean basicAuth, @NonNull String siteName) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mAuthorizeUrl = authorizeUrl;
        mRedirectUrl = redirectUrl;
        mTokenUrl = tokenUrl;
        mBasicAuth = basicAuth;
        // Each site gets its own log tag: a siteName of "Strava" logs as OAuth2Client-Strava.
        L = new Logger("OAuth2Client-" + siteName);
    }

    //
    // Token storage, provided by the owning share site
    //

    @Nullable
    protected abstract String getAccessToken();

    @Nullable
    protected abstract String getRefreshToken();

    /**
     * Called with the tokens of a successful token response. rsp is the whole response, for sites
     * that return more (a user name, an athlete).
     */
    protected abstract void setAccessToken(@NonNull String accessToken, @Nullable String refreshToken,
                                           @NonNull JSONObject rsp);

    /**
     * Called for every connection this client opens, token requests included, before anything is
     * sent.
     */
    protected void onCustomizeConnection(@NonNull HttpURLConnection urlConnection) {
    }

    //
    // Authorization
    //

    /**
     * The page the user signs in on. The site redirects to the redirect URL with ?code=...
     */
    @NonNull
    public String buildAuthorizeUrl() {
        // Uri.Builder percent-encodes each query value, so a redirect URL containing colons and
        // slashes arrives intact as one parameter.
        return Uri.parse(mAuthorizeUrl).buildUpon()
                .appendQueryParameter("client_id", mClientId)
                .appendQueryParameter("redirect_uri", mRedirectUrl)
                .appendQueryParameter("response_type", "code")
                .build().toString();
    }

    /**
     * Exchanges the authorization code for tokens off the UI thread. The listener is called on the
     * UI thread, after the tokens have been stored.
     */
    @SuppressLint("StaticFieldLeak")
    public void authorize(@NonNull final String code, @NonNull final Listener listener) {
        L.i("authorize");
        // doInBackground runs on a worker thread because requestToken blocks on network I/O, and
        // onPostExecute then runs back on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                Uri.Builder form = new Uri.Builder()
                        .appendQueryParameter("grant_type", "authorization_code")
                        .appendQueryParameter("code", code)
                        .appendQueryParameter("redirect_uri", mRedirectUrl);
                // requestToken adds the client credentials and calls setAccessToken before it
                // returns, so the tokens are stored before the listener runs.
                return requestToken(form);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                L.ie(success, "authorize onPostExecute", success);
                listener.onCompleted(success);
            }
        }.execute();
    }

    /**
     * Renews the access token with the stored refresh token, on the calling thread. A site that
     * gave no refresh token issues tokens that do not expire, so the stored access token stands.
     *
     * @return true if a usable access token is stored afterwards
     */
    @WorkerThread
    public boolean refreshSynchronously() {
        String refreshToken = getRefreshToken();
        // With no refresh token there is nothing to renew. The result then depends only on whether
        // an access token is already stored, and no request is sent.
        if (refreshToken == null) {
            boolean hasAccessToken = getAccessToken() != null;
            L.ie(hasAccessToken, "refreshSynchronously no refresh token, access token", hasAccessToken);
            return hasAccessToken;
        }
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("refresh_token", refreshToken);
        // With a refresh token this always contacts the token endpoint, even while the current
        // access token is still valid.
        return requestToken(form);
    }

    @WorkerThread
    private boolean requestToken(@NonNull Uri.Builder form) {
        // The credentials go either into the form body or into the Basic header further down,
        // never into both.
        if (!mBasicAuth) {
            form.appendQueryParameter("client_id", mClientId);
            form.appendQueryParameter("client_secret", mClientSecret);
        }
        // getEncodedQuery yields the form as key=value pairs joined by &, with the values
        // percent-encoded. That is the application/x-www-form-urlencoded body named by the
        // Content-Type header below.
        String body = form.build().getEncodedQuery();

        HttpURLConnection connection = null;
        try {
            connection = HttpURLConnectionFactory.create(new URL(mTokenUrl), "POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            if (mBasicAuth) {
                String credentials = mClientId + ":" + mClientSecret;
                // NO_WRAP keeps the Base64 text on one line, because a line break inside a header
                // value would corrupt the request.
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
            }
            // This is called after the standard headers are set, so an override can replace any of
            // them.
            onCustomizeConnection(connection);

            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes(Charset.forName("UTF-8")));
            // Closing the stream completes the body before getResponseCode waits for the reply.
            os.close();

            int rspCode = connection.getResponseCode();
            // Only exactly 200 is accepted here, which is stricter than isOk: a 201 from the token
            // endpoint counts as a failure.
            if (rspCode != HttpURLConnection.HTTP_OK) {
                L.e("requestToken rspCode", rspCode, "FAILED", connection.getResponseMessage());
                return false;
            }

            JSONObject rsp = JsonHelper.fromStream(connection.getInputStream(), true);
            // A body that is not a JSON object, or that lacks access_token, fails the whole
            // exchange, and nothing is stored.
            String accessToken = rsp == null ? null : JsonHelper.queryString(rsp, "access_token");
            if (accessToken == null) {
                L.e("requestToken no access_token in response");
                return false;
            }
            String refreshToken = JsonHelper.queryString(rsp, "refresh_token");
            if (refreshToken == null) {
                // A refresh may leave the refresh token out: the stored one stays valid.
                refreshToken = getRefreshToken();
            }
            // refreshToken is null here only when neither the response nor the storage had one.
            setAccessToken(accessToken, refreshToken, rsp);
            L.i("requestToken OK");
            return true;

        } catch (MalformedURLException e) {
            L.e("requestToken MalformedURLException", e.getMessage());
            return false;
        } catch (IOException e) {
            L.e("requestToken IOException", e.getMessage());
            return false;
        } finally {
            // disconnect runs on every path, including the early returns for a bad status or a
            // missing token.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //
    // Requests
    //

    /**
     * Sends a request with the stored access token as Bearer token, on the calling thread. When
     * the site answers 401 the token is refreshed once and the request repeated.
     *
     * @param body sent as JSON for POST and PUT, may be null
     */
    @NonNull
    @WorkerThread
    public OAuth2ClientResult requestSynchronously(@NonNull String method, @NonNull String url,
                                                   @Nullable JSONObject body) {
        // The retry happens at most once. After a successful refresh, the second result is
        // returned whatever its code, even another 401. Without a stored refresh token, a 401 is
        // returned as it came.
        OAuth2ClientResult result = requestOnce(method, url, body);
        if (result.getRspCode() == HttpURLConnection.HTTP_UNAUTHORIZED && getRefreshToken() != null) {
            L.w("requestSynchronously 401, refreshing token", url);
            if (refreshSynchronously()) {
                result = requestOnce(method, url, body);
            }
        }
        return result;
    }

    @NonNull
    @WorkerThread
    private OAuth2ClientResult requestOnce(@NonNull String method, @NonNull String url,
                                           @Nullable JSONObject body) {
        L.v("requestOnce", method, url);
        HttpURLConnection connection = null;
        try {
            connection = HttpURLConnectionFactory.create(new URL(url), method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // The token is read when the request is built, so the repeat after a refresh carries
            // the new token.
            connection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
            onCustomizeConnection(connection);

            // With no body, nothing is written, and the request is sent when the response code is
            // read.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream os = connection.getOutputStream();
                os.write(body.toString().getBytes(Charset.forName("UTF-8")));
                os.close();
            }

            int rspCode = connection.getResponseCode();
            boolean ok = rspCode >= 200 && rspCode < 300;
            // For a non-2xx response the body is on the error stream; getInputStream would throw
            // an IOException instead.
            InputStream is = ok ? connection.getInputStream() : connection.getErrorStream();
            String rsp = StreamHelper.fromStream(is, true);
            // An empty body, such as the one a 204 returns, gives null JSON without a parse
            // attempt.
            JSONObject json = (rsp == null || rsp.isEmpty()) ? null : JsonHelper.newJSONObject(rsp);
            L.ie(ok, "requestOnce rspCode", rspCode, url);
            // The JSON is kept only for 2xx responses, so a caller of a failed request gets the
            // code alone.
            return new OAuth2ClientResult(rspCode, ok ? json : null);

        } catch (IOException e) {
            L.e("requestOnce IOException", url, e.getMessage());
            // uploadError in ShareSiteOAuth2Client turns this code 0 into IO_ERROR.
            return new OAuth2ClientResult(0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs a file as multipart/form-data with the stored access token as Bearer token, on the
     * calling thread.
     *
     * @param fields further form fields, sent before the file
     */
    @NonNull
    @WorkerThread
    public OAuth2ClientResult uploadFileSynchronously(@NonNull String url, @NonNull String fileField,
                                                      @NonNull File file, @NonNull Map<String, String> fields) {
        L.i("uploadFileSynchronously", url, file.getName());
        // The boundary is five asterisks followed by the current time in milliseconds, so it
        // differs between uploads. The same string goes into the Content-Type header and into
        // MultipartUtility.
        final String boundary = "*****" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = HttpURLConnectionFactory.create(new URL(url), "POST");
            // Uploads get 30 s timeouts, longer than TIMEOUT_MS, because the whole file has to be
            // sent.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            onCustomizeConnection(connection);

            MultipartUtility multipart = new MultipartUtility(new DataOutputStream(connection.getOutputStream()), boundary);
            // The plain fields are written first and the file part after them, then finish closes
            // the multipart body, as the fields parameter promises.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                multipart.addStringBody(field.getKey(), field.getValue());
            }
            multipart.addFileBody(fileField, file);
            multipart.finish();

            // No 401 retry happens here, so callers refresh the token beforehand, as StravaClient
            // does.
            int rspCode = connection.getResponseCode();
            boolean ok = rspCode >= 200 && rspCode < 300;
            InputStream is = ok ? connection.getInputStream() : connection.getErrorStream();
            String rsp = StreamHelper.fromStream(is, true);
            JSONObject json = (rsp == null || rsp.isEmpty()) ? null : JsonHelper.newJSONObject(rsp);
            L.ie(ok, "uploadFileSynchronously rspCode", rspCode, rsp);
            // Unlike requestOnce, this returns the JSON even for an error status, so a caller can
            // read the site's error text from it.
            return new OAuth2ClientResult(rspCode, json);

        } catch (IOException e) {
            L.e("uploadFileSynchronously IOException", e.getMessage());
            return new OAuth2ClientResult(0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
