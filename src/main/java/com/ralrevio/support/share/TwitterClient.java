/*
 * Signs a user in to Twitter with OAuth 1.0a and posts tweets. getTwitterAuthenticationUrl fetches
 * a request token, stores it and its secret in the data store, and returns the authorization page.
 * After the user approves, authorize reads that token pair back and trades the verifier for an
 * access token, storing the token and its secret. sendTweet then signs a status update with the
 * access pair. Each network step runs in an AsyncTask through post, which builds the HMAC-SHA1
 * signature and the Authorization header. Uploads are refused with SITE_NOT_SUPPORT_UPLOADS.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Twitter, signed in with OAuth 1.0a (HMAC-SHA1): a request token, the user's authorization in
 * the login WebView, then the verifier exchanged for an access token. Used to tweet live-track
 * links; the site takes no workout uploads.
 */
public class TwitterClient extends ShareSite {

    @NonNull
    private static final Logger L = new Logger("TwitterClient");

    /**
     * Called from onPostExecute, so it always runs on the UI thread.
     */
    public interface AuthenticationUrlCallback {
        /**
         * @param authUrl the page the user authorizes on, or null on failure
         */
        void onComplete(@Nullable String authUrl);
    }

    @NonNull
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY",
            CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * ShareSiteTwitterLoginActivity recognises the redirect by this prefix.
     */
    @NonNull
    private static final String CALLBACK_URL = "https://www.callback.example";

    /**
     * post signs the exact URL string it sends to, so each of these strings is used both as the
     * request target and inside the signature base string.
     */
    @NonNull
    private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token",
            AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize",
            ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token",
            STATUS_UPDATE_URL = "https://api.twitter.com/1.1/statuses/update.json";

    /**
     * The login activity makes its own instance, so the request token is kept in the data store
     * between getting it and exchanging the verifier.
     */
    @NonNull
    private static final String KEY_REQUEST_TOKEN = "request_token", KEY_REQUEST_TOKEN_SECRET = "request_token_secret",
            KEY_ACCESS_TOKEN_SECRET = "access_token_secret";

    /**
     * The same charset is used for the signing key, the base string and the body bytes, so the
     * signed text and the sent bytes agree.
     */
    @NonNull
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public TwitterClient(@NonNull Context context) {
        super(context);
    }

    /**
     * Gets a request token off the UI thread and reports the authorization page on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    public void getTwitterAuthenticationUrl(@NonNull final AuthenticationUrlCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // This is a TreeMap, so the Authorization header lists its parameters sorted by
                // name. post adds the remaining oauth_ fields into this same map.
                Map<String, String> oauthParams = new TreeMap<>();
                oauthParams.put("oauth_callback", CALLBACK_URL);
                // There is no token and no token secret at this step, so the signing key is the
                // encoded consumer secret followed by "&" alone. The body is empty.
                String rsp = post(REQUEST_TOKEN_URL, oauthParams, null, null, new TreeMap<String, String>());
                // The reply is form-encoded, like oauth_token=a&oauth_token_secret=b. Prefixing
                // "?" lets Uri parse it as a query string and read each field by name.
                Uri values = rsp != null ? Uri.parse("?" + rsp) : null;
                String token = values != null ? values.getQueryParameter("oauth_token") : null;
                String secret = values != null ? values.getQueryParameter("oauth_token_secret") : null;
                if (token == null || secret == null) {
                    L.e("getTwitterAuthenticationUrl no request token");
                    return null;
                }
                // Both values must be stored before the URL is returned, because authorize stops
                // early with false if either one is missing.
                setCustom(KEY_REQUEST_TOKEN, token);
                setCustom(KEY_REQUEST_TOKEN_SECRET, secret);
                // The token is percent-encoded into the authorize page's query string.
                return AUTHORIZE_URL + "?oauth_token=" + encode(token);
            }

            @Override
            protected void onPostExecute(String authUrl) {
                callback.onComplete(authUrl);
            }
        }.execute();
    }

    /**
     * Exchanges the verifier from the callback URL for an access token.
     *
     * @param verifier the oauth_verifier of the callback URL
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void authorize(@NonNull final AuthorizeListener listener, @NonNull final String verifier) {
        final String requestToken = getCustom(KEY_REQUEST_TOKEN);
        final String requestTokenSecret = getCustom(KEY_REQUEST_TOKEN_SECRET);
        // If the user never went through getTwitterAuthenticationUrl, the listener gets false
        // right away and no request is sent.
        if (requestToken == null || requestTokenSecret == null) {
            L.e("authorize no request token");
            listener.onAuthorize(false);
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, String> oauthParams = new TreeMap<>();
                oauthParams.put("oauth_verifier", verifier);
                // This request is signed with the request token and its secret as the token pair,
                // and carries the verifier as an oauth parameter.
                String rsp = post(ACCESS_TOKEN_URL, oauthParams, requestToken, requestTokenSecret, new TreeMap<String, String>());
                Uri values = rsp != null ? Uri.parse("?" + rsp) : null;
                String token = values != null ? values.getQueryParameter("oauth_token") : null;
                String secret = values != null ? values.getQueryParameter("oauth_token_secret") : null;
                if (token == null || secret == null) {
                    L.e("authorize no access token");
                    return false;
                }
                // The access token goes to the base class's store and its secret to a custom key.
                // sendTweet needs both before it will send anything.
                setCustom(KEY_ACCESS_TOKEN_SECRET, secret);
                setAccessToken(token);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                listener.onAuthorize(success);
            }
        }.execute();
    }

    /**
     * Posts the message as a tweet off the UI thread. The outcome is only logged.
     */
    @SuppressLint("StaticFieldLeak")
    public void sendTweet(@NonNull final String message) {
        final String accessToken = getAccessToken();
        final String accessTokenSecret = getCustom(KEY_ACCESS_TOKEN_SECRET);
        // Both values are read on the calling thread before the task starts. If either is missing,
        // nothing is sent, and the only trace is the log entry.
        if (accessToken == null || accessTokenSecret == null) {
            L.e("sendTweet not authorized");
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, String> bodyParams = new TreeMap<>();
                // The status is sent in the form body. Because post signs body parameters together
                // with the oauth ones, the message text is also part of the signature.
                bodyParams.put("status", message);
                // An empty oauth map is passed, and post fills in every oauth_ field. The tweet
                // counts as sent whenever post returns a body, which it does only for a 200 reply.
                return post(STATUS_UPDATE_URL, new TreeMap<String, String>(), accessToken, accessTokenSecret, bodyParams) != null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                L.ie(success, "sendTweet", success);
            }
        }.execute();
    }

    @Override
    @UiThread
    public void checkExportAndUpload(@NonNull StdWorkout std, @NonNull File exportFolder, @Nullable UploadListener listener) {
        L.e("checkExportAndUpload uploads not supported");
        // The listener is told at once, on the calling thread, and no export happens.
        if (listener != null) {
            listener.onUploadFailed(std.getStdWorkoutId(), getShareSiteType(), ShareSiteUploadError.SITE_NOT_SUPPORT_UPLOADS);
        }
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.TWITTER;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    //
    // OAuth 1.0a
    //

    /**
     * Signs and sends a form POST.
     *
     * @return the response body, or null unless the site answered 200
     */
    @Nullable
    @WorkerThread
    private String post(@NonNull String url, @NonNull Map<String, String> oauthParams, @Nullable String token,
                        @Nullable String tokenSecret, @NonNull Map<String, String> bodyParams) {
        // The fixed oauth fields are written into the caller's map, so the call changes that map;
        // every caller passes a fresh one. The nonce is a random 64-bit value in hex, so no two
        // requests repeat it. The timestamp is in whole seconds, so 1234567890123 ms becomes
        // 1234567890.
        oauthParams.put("oauth_consumer_key", CONSUMER_KEY);
        oauthParams.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        oauthParams.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_version", "1.0");
        if (token != null) {
            // For the request-token step the token is null, so oauth_token is left out of both the
            // signature and the header.
            oauthParams.put("oauth_token", token);
        }

        // The signature covers the oauth and body parameters, sorted by name.
        Map<String, String> signed = new TreeMap<>(oauthParams);
        // The body parameters join the signed set. A name present in both maps would be signed
        // with its body value.
        signed.putAll(bodyParams);
        StringBuilder paramStr = new StringBuilder();
        // Each name and value is encoded, then joined as name=value pairs separated by &, in name
        // order. For example, a status of "hi there" gives status=hi%20there.
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (paramStr.length() > 0) paramStr.append('&');
            paramStr.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // The base string joins the method, the encoded URL and the encoded parameter string with
        // &. Because the parameter string is encoded a second time, "=" becomes %3D and "%20"
        // becomes %2520.
        String baseString = "POST&" + encode(url) + "&" + encode(paramStr.toString());
        // The signing key is the encoded consumer secret, "&", and the encoded token secret. With
        // no token secret, the key ends in "&".
        String key = encode(CONSUMER_SECRET) + "&" + (tokenSecret != null ? encode(tokenSecret) : "");
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1"));
            // The HMAC-SHA1 digest is base64 encoded without line breaks so that it fits on one
            // header line.
            signature = Base64.encodeToString(mac.doFinal(baseString.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            L.e("post GeneralSecurityException", e);
            return null;
        }
        // The signature is added only after it is computed, so it never signs itself, and it
        // appears in the header with the other oauth fields.
        oauthParams.put("oauth_signature", signature);

        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            if (!first) header.append(", ");
            first = false;
            // Builds a header such as OAuth oauth_consumer_key="k", oauth_nonce="n": each value is
            // encoded and quoted, and pairs are separated by a comma and a space.
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
        }
        StringBuilder body = new StringBuilder();
        // The body uses the same encoding as the signed parameter string, so the bytes sent match
        // the values that were signed.
        for (Map.Entry<String, String> e : bodyParams.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }

        HttpURLConnection connection = null;
        try {
            connection = HttpURLConnectionFactory.create(new URL(url), "POST");
            // Both the connect and read timeouts are twenty seconds.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", header.toString());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes(UTF8));
            // The body is written and the stream closed before the response code is read.
            os.close();

            int rspCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as failure, and the
            // error body is logged.
            if (rspCode != HttpURLConnection.HTTP_OK) {
                L.e("post rspCode", rspCode, "FAILED", url, StreamHelper.fromStream(connection.getErrorStream(), true));
                return null;
            }
            return StreamHelper.fromStream(connection.getInputStream(), true);
        } catch (IOException e) {
            L.e("post IOException", url, e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on every path, including failures.
                connection.disconnect();
            }
        }
    }

    /**
     * Percent-encoding as OAuth 1.0a wants it (RFC 3986 unreserved characters kept).
     */
    @NonNull
    private static String encode(@NonNull String s) {
        try {
            // URLEncoder does form encoding, turning spaces into "+", keeping "*" and encoding
            // "~". These replacements turn that into RFC 3986 encoding: "a b*~" becomes "a+b*%7E"
            // and then "a%20b%2A~". A literal "+" in the input is already %2B, so only spaces are
            // affected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this exception is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
