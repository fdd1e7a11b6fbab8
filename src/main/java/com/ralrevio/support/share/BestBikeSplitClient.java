/*
 * Connects to Best Bike Split through OAuth2 to read the account's races and courses, with every
 * request going through one ShareSiteOAuth2Client built from the site's fixed endpoints. The fetch
 * methods block and must run off the UI thread. authorize hands the code from the redirect to the
 * OAuth2 client, which answers through the listener. Upload requests are refused at once.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;

import org.json.JSONObject;

/**
 * Best Bike Split: OAuth2 sign-in and the races and courses that BBSRaceProvider and
 * BBSCourseProvider turn into routes. The site takes no uploads.
 */
public class BestBikeSplitClient extends ShareSite {

    @NonNull
    private static final Logger L = new Logger("BestBikeSplitClient");

    @NonNull
    private static final String BASE_URL_API = "https://www.bestbikesplit.com/api/v1/";

    @NonNull
    private static final String CLIENT_ID = "YOUR_BBS_CLIENT_ID", CLIENT_SECRET = "YOUR_BBS_CLIENT_SECRET",
            AUTHORIZE_URL = "https://www.bestbikesplit.com/oauth/authorize",
            REDIRECT_URL = "https://www.app.example/bestbikesplit",
            TOKEN_URL = "https://www.bestbikesplit.com/oauth/token";

    @NonNull
    private final ShareSiteOAuth2Client mOAuth2Client = new ShareSiteOAuth2Client(this, CLIENT_ID, CLIENT_SECRET,
            AUTHORIZE_URL, REDIRECT_URL, TOKEN_URL, false, "BestBikeSplit");

    public BestBikeSplitClient(@NonNull Context context) {
        super(context);
    }

    /**
     * @return {"races":[...]}; 404 with no body when the account has none
     */
    @NonNull
    @WorkerThread
    public OAuth2Client.OAuth2ClientResult fetchRaces() {
        // The whole result is returned rather than parsed JSON, so a caller can tell the 404 of an
        // empty account from other failures.
        return mOAuth2Client.requestSynchronously("GET", BASE_URL_API + "races", null);
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchRace(long id) {
        // Only the parsed body is returned and the request status is dropped; id 42, for example,
        // requests races/42 under the API base.
        return mOAuth2Client.requestSynchronously("GET", BASE_URL_API + "races/" + id, null).getJSONObjectResult();
    }

    /**
     * @return {"courses":[...]}; 404 with no body when the account has none
     */
    @NonNull
    @WorkerThread
    public OAuth2Client.OAuth2ClientResult fetchCourses() {
        return mOAuth2Client.requestSynchronously("GET", BASE_URL_API + "courses", null);
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchCourse(long id) {
        // Same shape as fetchRace, against courses/{id}.
        return mOAuth2Client.requestSynchronously("GET", BASE_URL_API + "courses/" + id, null).getJSONObjectResult();
    }

    @Override
    public void authorize(@NonNull AuthorizeListener listener, @NonNull String code) {
        mOAuth2Client.authorize(code, listener);
    }

    @Override
    @NonNull
    public String getAuthorizeUrl() {
        return mOAuth2Client.buildAuthorizeUrl();
    }

    @Override
    @NonNull
    public String getRedirectUrl() {
        return REDIRECT_URL;
    }

    @Override
    @UiThread
    public void checkExportAndUpload(@NonNull StdWorkout std, @NonNull File exportFolder, @Nullable UploadListener listener) {
        // Failure is reported at once on the calling thread with SITE_NOT_SUPPORT_UPLOADS; when
        // the listener is null, only the log records it.
        L.e("checkExportAndUpload uploads not supported");
        if (listener != null) {
            listener.onUploadFailed(std.getStdWorkoutId(), getShareSiteType(), ShareSiteUploadError.SITE_NOT_SUPPORT_UPLOADS);
        }
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.BESTBIKESPLIT;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
