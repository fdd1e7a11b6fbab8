/*
 * Adapts OAuth2Client to a ShareSite in three ways. Token reads and writes are forwarded to the
 * site. The boolean Listener is turned into the site's AuthorizeListener. uploadError turns a
 * failed OAuth2ClientResult into a ShareSiteUploadError. Each OAuth2 site client builds one,
 * passing itself as the site.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.share.ShareSite.UploadErrorType;

import org.json.JSONObject;

/**
 * An OAuth2Client whose tokens live with a share site: every token read and write goes through the
 * site's accessors, so they end up in its data store.
 */
class ShareSiteOAuth2Client extends OAuth2Client {

    @NonNull
    private final ShareSite mShareSite;

    ShareSiteOAuth2Client(@NonNull ShareSite shareSite, @NonNull String clientId, @NonNull String clientSecret,
                          @NonNull String authorizeUrl, @NonNull String redirectUrl,
                          @NonNull String tokenUrl, boolean basicAuth, @NonNull String siteName) {
        super(clientId, clientSecret, authorizeUrl, redirectUrl, tokenUrl, basicAuth, siteName);
        mShareSite = shareSite;
    }

    @Override
    @Nullable
    protected String getAccessToken() {
        return mShareSite.getAccessToken();
    }

    @Override
    @Nullable
    protected String getRefreshToken() {
        return mShareSite.getRefreshToken();
    }

    @Override
    protected void setAccessToken(@NonNull String accessToken, @Nullable String refreshToken,
                                  @NonNull JSONObject rsp) {
        // A null refresh token means neither the response nor the storage had one, so only the
        // access token is stored; otherwise both tokens are.
        if (refreshToken == null) {
            mShareSite.setAccessToken(accessToken);
        } else {
            mShareSite.setAccessToken(accessToken, refreshToken);
        }
    }

    /**
     * Exchanges the authorization code for tokens and reports the outcome to the share site's
     * listener, on the UI thread.
     */
    public void authorize(@NonNull String code, @NonNull final ShareSite.AuthorizeListener listener) {
        // This wraps the site's listener, which still runs on the UI thread, called from
        // OAuth2Client's onPostExecute.
        authorize(code, new Listener() {
            @Override
            public void onCompleted(boolean success) {
                listener.onAuthorize(success);
            }
        });
    }

    /**
     * The upload error for a failed request: IO_ERROR when no response arrived, AUTH_ERROR on 401,
     * else the HTTP status.
     */
    @NonNull
    static ShareSiteUploadError uploadError(@NonNull OAuth2ClientResult result, @Nullable String msg) {
        // Some examples: code 0 gives IO_ERROR and drops msg; 401 gives AUTH_ERROR with msg; 422
        // gives a ShareSiteUploadError that carries 422 and msg.
        int rspCode = result.getRspCode();
        if (rspCode == 0) {
            return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
        } else if (rspCode == 401) {
            return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, msg);
        }
        return new ShareSiteUploadError(rspCode, msg);
    }
}
