/*
 * Each call builds a CloudRequest to the URL that the chosen CloudServerType gives, adds form
 * fields and sends it asynchronously. Each request's callback works in two steps. onPreComplete
 * parses the reply into a CloudUser and keeps it in the callback's own cloudUser field. onComplete
 * then stores the CloudId, plus the credentials when a password was used, and notifies the caller.
 * That second step relies on onPreComplete having run first. Password recovery stores nothing, and
 * uploads are refused with SITE_NOT_SUPPORT_UPLOADS.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetResult.NetResultCallback;
import com.ralrevio.support.cloud.CloudRequest;
import com.ralrevio.support.cloud.CloudServerType;
import com.ralrevio.support.cloud.CloudUser;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;

import org.json.JSONObject;

/**
 * The vendor cloud account: sign in (e-mail and password, or a Facebook token), account creation
 * and password reset. A successful sign-in stores the CloudId, which the cloud manager picks up
 * from the data store. Workouts are not uploaded through this site.
 */
public class WahooCloudClient extends ShareSite {

    @NonNull
    private static final Logger L = new Logger("WahooCloudClient");

    /**
     * Gets both the plain outcome and, on success, the signed-in user.
     */
    public interface AuthorizeCloudListener extends AuthorizeListener {
        /**
         * Called before the plain boolean onAuthorize. cloudUser is null whenever sign-in failed.
         */
        void onAuthorize(@NonNull NetResult netResult, @Nullable CloudUser cloudUser);
    }

    public WahooCloudClient(@NonNull Context context) {
        super(context);
    }

    /**
     * Signs in with e-mail and password.
     */
    public void authorize(@NonNull String email, @NonNull String password, @NonNull CloudServerType serverType,
                          @NonNull AuthorizeListener listener) {
        // No Facebook token is passed, so this always signs in with e-mail and password, and
        // stores them on success.
        authorize(email, password, serverType, null, listener);
    }

    /**
     * Signs in with the Facebook token when there is one, else with e-mail and password. The
     * listener is called on the UI thread; an AuthorizeCloudListener first gets the NetResult and
     * the user.
     */
    public void authorize(@NonNull final String email, @NonNull final String password,
                          @NonNull final CloudServerType serverType, @Nullable String facebookToken,
                          @NonNull final AuthorizeListener listener) {
        final CloudRequest request;
        // With a token, neither e-mail nor password is sent; only access_token goes to the server
        // type's Facebook login URL.
        if (facebookToken != null) {
            L.i("authorize facebook", serverType);
            request = new CloudRequest(serverType.getFacebookLoginUrl(), NetRequestMethod.POST, null);
            request.add("access_token", facebookToken);
        } else {
            L.i("authorize email", serverType);
            request = new CloudRequest(serverType.getSessionUrl(), NetRequestMethod.POST, null);
            request.add("email", email);
            request.add("password", password);
        }
        // Credentials are stored only after a password sign-in; a Facebook sign-in stores just the
        // CloudId.
        final boolean withPassword = facebookToken == null;

        request.async(new NetResultCallback() {
            @Nullable
            CloudUser cloudUser;

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                // A user is created only when the request succeeded and the reply has a JSON body.
                // A success without JSON counts as a failed sign-in.
                cloudUser = (result.success() && json != null) ? CloudUser.create(json, serverType) : null;
                L.ie(cloudUser != null, "authorize onPreComplete", result);
            }

            @Override
            public void onComplete(@NonNull NetResult result) {
                // Storing happens here, after parsing, so the stored CloudId belongs to the same
                // user that the listener receives.
                if (cloudUser != null) {
                    setCloudId(cloudUser.getCloudId());
                    if (withPassword) {
                        setUsernamePassword(email, password);
                    }
                }
                // An AuthorizeCloudListener gets both calls, the detailed one first. A plain
                // listener gets only the boolean.
                if (listener instanceof AuthorizeCloudListener) {
                    ((AuthorizeCloudListener) listener).onAuthorize(result, cloudUser);
                }
                listener.onAuthorize(cloudUser != null);
            }
        });
    }

    /**
     * Creates the account and signs in with it.
     */
    public void createAccount(@NonNull final String email, @NonNull final String password, @NonNull String first,
                              @NonNull String last, @NonNull final CloudServerType serverType,
                              @NonNull final CloudUser.CloudUserCallback callback) {
        L.i("createAccount", serverType);
        CloudRequest request = new CloudRequest(serverType.getUsersUrl(), NetRequestMethod.POST, null);
        // These fields go under a "user" group, unlike the flat fields that sign-in sends.
        request.add("user", "email", email);
        request.add("user", "password", password);
        request.add("user", "first", first);
        request.add("user", "last", last);

        request.async(new NetResultCallback() {
            @Nullable
            CloudUser cloudUser;

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                cloudUser = (result.success() && json != null) ? CloudUser.create(json, serverType) : null;
                L.ie(cloudUser != null, "createAccount onPreComplete", result);
                // The caller sees the parsed user, or null, in its own onPreComplete, before
                // anything is stored.
                callback.onPreComplete(result, cloudUser);
            }

            @Override
            public void onComplete(@NonNull NetResult result) {
                if (cloudUser != null) {
                    setCloudId(cloudUser.getCloudId());
                    // Stores the same values as a password sign-in, so later code finds the
                    // account already signed in.
                    setUsernamePassword(email, password);
                }
                callback.onComplete(result, cloudUser);
            }
        });
    }

    /**
     * Asks the cloud to e-mail a password reset link.
     */
    public void sendRequestToRecoverPassword(@NonNull String email, @NonNull CloudServerType serverType,
                                             @NonNull NetResultCallback callback) {
        L.i("sendRequestToRecoverPassword", serverType);
        CloudRequest request = new CloudRequest(serverType.getRecoverPasswordUrl(), NetRequestMethod.POST, null);
        request.add("email", email);
        // The caller's callback gets the raw result directly, and nothing is stored.
        request.async(callback);
    }

    @Override
    @UiThread
    public void checkExportAndUpload(@NonNull StdWorkout std, @NonNull File exportFolder, @Nullable UploadListener listener) {
        L.e("checkExportAndUpload uploads not supported");
        if (listener != null) {
            // The listener is told at once, on the calling thread, and no export happens.
            listener.onUploadFailed(std.getStdWorkoutId(), getShareSiteType(), ShareSiteUploadError.SITE_NOT_SUPPORT_UPLOADS);
        }
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.WAHOOCLOUD;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
