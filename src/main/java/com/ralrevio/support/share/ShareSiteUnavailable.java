/*
 * Shared base for the site types whose sign-in and upload cannot be carried out. Both authorize
 * forms log an error and report failure at once, on the calling thread, and FIT uploads report
 * SITE_NOT_SUPPORT_UPLOADS. Subclasses supply only the site type and the logger.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdFitFile;

/**
 * A share site whose service interface is not known to this app: nothing here names its sign-in
 * or upload endpoints. Sign-in shows the site's home page and never succeeds, and uploads fail
 * with SITE_NOT_SUPPORT_UPLOADS.
 */
abstract class ShareSiteUnavailable extends ShareSiteFit {

    ShareSiteUnavailable(@NonNull Context context) {
        super(context);
    }

    @Override
    public void authorize(@NonNull AuthorizeListener listener, @NonNull String authorizationCode) {
        L().e("authorize not available");
        // The listener is called synchronously, before authorize returns, unlike the OAuth2 sites,
        // which call it later from a background task.
        listener.onAuthorize(false);
    }

    @Override
    public void authorize(@NonNull String username, @NonNull String password,
                          @Nullable String trainingGroup, @NonNull AuthorizeListener listener) {
        L().e("authorize not available");
        listener.onAuthorize(false);
    }

    @Override
    @NonNull
    public String getAuthorizeUrl() {
        return getShareSiteType().getHomePageUrl();
    }

    /**
     * A page the site never redirects to, so the login screen never takes a page for the
     * redirect.
     */
    @Override
    @NonNull
    public String getRedirectUrl() {
        // For example, POWERTRAXX gives a path ending in /unavailable/powertraxx, because the enum
        // name is lowercased.
        return "https://www.app.example/unavailable/" + getShareSiteType().name().toLowerCase();
    }

    @Override
    @UiThread
    protected void uploadFitFile(@NonNull StdFitFile fitFile, @Nullable UploadListener listener) {
        L().e("uploadFitFile not available");
        // With a null listener, the failure is only logged.
        if (listener != null) {
            listener.onUploadFailed(fitFile.getStdWorkoutId(), getShareSiteType(), ShareSiteUploadError.SITE_NOT_SUPPORT_UPLOADS);
        }
    }
}
