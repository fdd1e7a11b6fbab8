/*
 * Connects the app to a Dropbox account and uploads workout FIT files to the account's root
 * folder. An OAuth2Client, wired to this class's token getters and setters, builds the authorize
 * URL and trades the returned code for tokens, which ShareSiteFit stores. uploadFitFile wraps the
 * file in an UploadTask. Its doUpload first rejects empty or oversized files, then asks Dropbox
 * for the file's metadata and skips the upload when the file is already there. Otherwise it posts
 * the raw bytes with a bearer token. Both requests read the current access token at the moment
 * they are sent.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class DropboxClient extends ShareSiteFit {

    @NonNull
    private static final String CLIENT_ID = "YOUR_DROPBOX_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_DROPBOX_CLIENT_SECRET";

    @NonNull
    private static final String AUTHORIZE_URL = "https://www.dropbox.com/oauth2/authorize";

    @NonNull
    private static final String REDIRECT_URL = "https://www.sample-app.example/dropbox/";

    @NonNull
    private static final String TOKEN_URL = "https://api.dropboxapi.com/oauth2/token";

    @NonNull
    private final Logger L = new Logger("DropboxClient");

    /**
     * Runs the OAuth2 flow against the fixed Dropbox endpoints and redirect. Its overrides below
     * keep no tokens of their own: every read and write is forwarded to the outer class's
     * ShareSiteFit storage, so both sides see the same tokens.
     */
    @NonNull
    private final OAuth2Client mOAuth2Client = new OAuth2Client(
            CLIENT_ID, CLIENT_SECRET,
            AUTHORIZE_URL,
            REDIRECT_URL,
            TOKEN_URL,
            false,
            "Dropbox"

    ){

        @Nullable
        @Override
        protected String getAccessToken() {
            return DropboxClient.this.getAccessToken();
        }

        @Nullable
        @Override
        protected String getRefreshToken() {
            return DropboxClient.this.getRefreshToken();
        }

        @Override
        protected void setAccessToken(@NonNull String accessToken, @Nullable String refreshToken, @NonNull JSONObject extras) {
            // When the token reply carried no refresh token, only the access token is stored,
            // through the one-argument overload. The extras object is not used here.
            if (refreshToken == null) {
                DropboxClient.this.setAccessToken(accessToken);
            } else {
                DropboxClient.this.setAccessToken(accessToken, refreshToken);
            }
        }
    };

    //
    // Constructor
    //

    public DropboxClient(@NonNull Context appContext) {
        super(appContext);
    }

    //
    // ShareSite
    //

    @Override
    public void authorize(@NonNull final AuthorizeListener listener, @NonNull String code) {
        // Trades the authorization code from the redirect for tokens and passes the resulting
        // boolean to the listener unchanged.
        mOAuth2Client.authorize(code, new OAuth2Client.Listener() {

            @Override
            public void onCompleted(boolean success) {
                listener.onAuthorize(success);
            }
        });
    }

    @NonNull
    @Override
    public String getAuthorizeUrl() {
        // The URL is built from the same REDIRECT_URL that getRedirectUrl returns, so both report
        // one redirect.
        return mOAuth2Client.buildAuthorizeUrl();
    }

    @NonNull
    @Override
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.DROPBOX;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @UiThread
    protected void uploadFitFile(@NonNull StdFitFile stdFitFile, @Nullable UploadListener uploadListener) {
        // Only the file and its workout id are taken; the id goes to UploadTaskBase together with
        // the listener, which may be null.
        File fitFile = stdFitFile.getFile();
        StdWorkoutId stdWorkoutId = stdFitFile.getStdWorkoutId();
        UploadTask uploadTask = new UploadTask(fitFile, stdWorkoutId, uploadListener);
        // Starts the task; doUpload below does the network work, and the error it returns, or null
        // for success, is what UploadTaskBase receives.
        uploadTask.execute();
    }

    @NonNull
    @Override
    public String getRedirectUrl() {
        return REDIRECT_URL;
    }

    //
    // Upload
    //

    /**
     * Task to upload the FIT file to Dropbox.
     */
    private class UploadTask extends UploadTaskBase {

        @NonNull
        private static final String UPLOAD_URL = "https://content.dropboxapi.com/2/files/upload";

        @NonNull
        private static final String CONNECTION_METHOD = "POST";

        @NonNull
        private static final String WRITE_MODE = "add";

        @NonNull
        private static final String ALLOW_RENAME = "false";

        @NonNull
        private static final String ALLOW_MUTE = "true";

        /**
         * Files over 150,000,000 bytes are refused in doUpload before any request is made.
         */
        private static final long MAX_FILE_SIZE = 150000000L;

        /**
         * Ten seconds, used as both the connect and the read timeout of the metadata and upload
         * requests.
         */
        private static final int TIMEOUT = 10000;

        @NonNull
        private final Logger L = new Logger("DropboxClient-UploadTask");

        @NonNull
        private final File mFitFile;

        @NonNull
        private final String mDropboxUploadPath;

        @NonNull
        private final String mDropboxSearchPath;

        //
        // Constructor
        //

        UploadTask(@NonNull File fitFile,
                   @NonNull StdWorkoutId stdWorkoutId,
                   @Nullable UploadListener uploadListener) {
            super(DropboxClient.this.getShareSiteType(), stdWorkoutId, uploadListener);
            mFitFile = fitFile;
            // Both argument strings are built once from the bare file name, which places the file
            // in the root folder. For a file named ride.fit, the upload argument becomes
            // {"path":"/ride.fit","mode": "add","autorename":false, "mute":true}.
            mDropboxUploadPath = "{\"path\":\"/" + mFitFile.getName() + "\",\"mode\": \"" + WRITE_MODE + "\",\"autorename\":"
                    + ALLOW_RENAME + ", \"mute\":" + ALLOW_MUTE + "}";
            // The same path goes into the get_metadata body with the optional lookups switched
            // off, since only the reply code is used.
            mDropboxSearchPath = "{\"path\":\"/" + mFitFile.getName() + "\",\"include_media_info\": false,\"include_deleted\": false," +
                    "\"include_has_explicit_shared_members\": false}";
        }

        //
        // UploadTaskBase
        //

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError doUpload() {
            // Returns null for success, including when the file is already on Dropbox; any other
            // result is an error for UploadTaskBase to report.
            ShareSiteUploadError error = null;
            // An empty file is reported as an IO error without contacting the server.
            if (mFitFile.length() == 0) {
                L.e("doUpload, FIT file empty");
                error = new ShareSiteUploadError(ShareSite.UploadErrorType.IO_ERROR);
                return error;
            }
            if (mFitFile.length() > MAX_FILE_SIZE) {
                L.e("doUpload, FIT file too large");
                error = new ShareSiteUploadError(ShareSite.UploadErrorType.IO_ERROR);
                return error;
            }
            // The existence check is a separate request. If it fails for any reason it answers
            // false, so a failed check still leads to an upload attempt.
            boolean checkFileExists = dropboxFileAlreadyExists();
            if (checkFileExists) {
                L.i("doUpload, FIT file already exists");
                return null;
            }
            HttpURLConnection connection = null;
            try {
                URL url = new URL(UPLOAD_URL);
                connection = HttpURLConnectionFactory.create(url, CONNECTION_METHOD);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // The access token is read at send time, so a token stored by a recent authorize
                // is used without rebuilding the task.
                connection.addRequestProperty("Authorization", "Bearer " + DropboxClient.this.getAccessToken());

                // The upload's arguments travel as JSON in this header, while the request body
                // carries only the raw file bytes.
                connection.addRequestProperty("Dropbox-API-Arg", mDropboxUploadPath);
                connection.addRequestProperty("Content-Type", "application/octet-stream");
                OutputStream os = connection.getOutputStream();

                // A failed copy into the request body maps to SERVER_ERROR, unlike the IO_ERROR
                // used for the size checks above.
                if (!StreamHelper.writeFile(mFitFile, os)) {
                    L.e("doUpload, write file failed");
                    connection.disconnect();
                    error = new ShareSiteUploadError(ShareSite.UploadErrorType.SERVER_ERROR);
                    return error;
                }

                // getResponseCode waits for the reply. A 200 logs the returned JSON and leaves
                // error null. A 401 becomes an AUTH_ERROR asking the user to sign in again. Every
                // other code keeps the server's own code and message.
                int responseCode = connection.getResponseCode();
                switch (responseCode) {
                    default: {
                        String responseMessage = connection.getResponseMessage();
                        L.e("doUpload rspCode", responseCode, "FAILED", responseMessage);
                        error = new ShareSiteUploadError(responseCode, responseMessage);
                        break;
                    }

                    case HttpURLConnection.HTTP_OK: {
                        L.i("doUpload rspCode", responseCode, "OK");
                        InputStream inputStream = connection.getInputStream();
                        if (inputStream != null) {
                            JSONObject obj = JsonHelper.fromStream(inputStream, true);
                            L.i("doUpload ========");
                            L.i(obj);
                            L.i("doUpload ========");
                        }
                        break;
                    }

                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        String responseMessage = connection.getResponseMessage();
                        L.e("doUpload rspCode", responseCode, "FAILED", responseMessage);
                        error = new ShareSiteUploadError(ShareSite.UploadErrorType.AUTH_ERROR,
                                "Dropbox Authentication error, please re-authenticate");
                        break;
                    }
                }

            } catch (MalformedURLException e) {
                // A bad URL maps to URL_ERROR; I/O, illegal-state and illegal-argument failures
                // all map to IO_ERROR.
                L.e("doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(ShareSite.UploadErrorType.URL_ERROR);
            } catch (IOException e) {
                L.e("doUpload IOException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(ShareSite.UploadErrorType.IO_ERROR);
            } catch (IllegalStateException e) {
                L.e("doUpload IllegalStateException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(ShareSite.UploadErrorType.IO_ERROR);
            } catch (IllegalArgumentException e) {
                L.e("doUpload IllegalArgumentException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(ShareSite.UploadErrorType.IO_ERROR);
            } finally {
                // Runs on every path out of the try, including the early return after a failed
                // write.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return error;
        }

        /**
         * Asks get_metadata about the target path and treats only HTTP 200 as proof that the file
         * exists. Any other code, or any caught exception, gives false.
         */
        private boolean dropboxFileAlreadyExists() {
            L.i("dropboxFileAlreadyExists");
            boolean exists = false;

            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://api.dropboxapi.com/2/files/get_metadata");
                connection = HttpURLConnectionFactory.create(url, CONNECTION_METHOD);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.addRequestProperty("Authorization", "Bearer " + DropboxClient.this.getAccessToken());

                connection.addRequestProperty("Content-Type", "application/json");

                OutputStream output = connection.getOutputStream();
                // The JSON body is written and the stream closed before the reply code is read.
                output.write(mDropboxSearchPath.getBytes(Charset.forName("ISO-8859-1")));
                output.close();

                int response = connection.getResponseCode();
                if (response == 200) {
                    exists = true;
                } else {
                    exists = false;
                }
            } catch (MalformedURLException e) {
                L.e("dropboxFileAlreadyExists MalformedURLException", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                L.e("dropboxFileAlreadyExists IOException", e.getMessage());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                L.e("dropboxFileAlreadyExists IllegalStateException", e.getMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                L.e("dropboxFileAlreadyExists IllegalArgumentException", e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            L.v("dropboxFileAlreadyExists result ", exists);
            return exists;
        }
    }
}
