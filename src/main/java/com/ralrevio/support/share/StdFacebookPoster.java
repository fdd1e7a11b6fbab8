/*
 * Posts a text message to Facebook through the SDK's ShareApi from an AsyncTask. The
 * ShareLinkContent is built with no fields set, so the message given to the constructor is the
 * only content sent. The outcome is only logged by the callback and is never returned to the
 * caller.
 */
package com.ralrevio.support.share;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.ralrevio.common.log.Logger;

public class StdFacebookPoster extends AsyncTask<Object, Void, Void> {

    @NonNull
    private static final Logger L = new Logger("StdFacebookPoster");

    @NonNull
    private String mShareMessage;

    public StdFacebookPoster(@NonNull String shareMessage) {
        this.mShareMessage = shareMessage;
    }

    /**
     * Ignores its arguments, so execute can be called with none.
     */
    @Override
    protected Void doInBackground(Object... arg0) {
        ShareLinkContent linkContent = new ShareLinkContent.Builder().build();
        ShareApi shareApi = new ShareApi(linkContent);

        shareApi.setMessage(mShareMessage);

        L.i(">> ShareApi share in doInBackground");

        shareApi.share(new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                L.w("<< ShareApi onCancel in doInBackground");
            }

            @Override
            public void onError(FacebookException exception) {
                L.e("<< ShareApi onError in doInBackground", exception);
            }

            @Override
            public void onSuccess(Sharer.Result sharerResult) {
                L.i("<< ShareApi onSuccess in doInBackground", sharerResult);
            }
        });

        // The task's result is always null, whether the share succeeds, fails or is cancelled.
        return null;
    }
}
