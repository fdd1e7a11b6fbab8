/*
 * Connects Strava to the app. Sign-in and token refresh go through a ShareSiteOAuth2Client that
 * writes to the ShareSite's token store. The route and segment calls use the stored access token
 * on the calling thread. For a FIT upload, UploadTask posts the file to the uploads endpoint and
 * then polls it, because Strava first answers with an upload id and reports the activity id only
 * after processing. The first activity id found is recorded with setSiteWorkoutId. A processing
 * error, a failed poll or running out of polls ends the upload with an error instead.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.JsonObjectOrArray;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdFitFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Strava: OAuth2 sign-in, FIT uploads, and the athlete's routes and starred segments. Tokens are
 * stored by the ShareSite base class; StravaObject and its subclasses read the access token from
 * here.
 */
public class StravaClient extends ShareSiteFit {

    @NonNull
    private static final Logger L = new Logger("StravaClient");

    /**
     * Every endpoint here is built by appending a path to this base, so it must keep its trailing
     * slash.
     */
    @NonNull
    public static final String BASE_URL_API = "https://www.strava.com/api/v3/";

    @NonNull
    private static final String CLIENT_ID = "YOUR_STRAVA_CLIENT_ID", CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET",
            AUTHORIZE_URL = "https://www.strava.com/oauth/authorize", REDIRECT_URL = "https://www.app.example/strava",
            TOKEN_URL = "https://www.strava.com/oauth/token";

    /**
     * Strava processes an upload after accepting it; its state is polled this often, this many
     * times, for the activity id.
     */
    private static final long UPLOAD_POLL_INTERVAL_MS = 2000;
    /**
     * With polls 2000 ms apart, 30 polls spend about 60 s in sleeps alone, plus the time of each
     * poll request.
     */
    private static final int UPLOAD_POLL_COUNT = 30;

    /**
     * false puts client_id and client_secret in the token form body rather than in a Basic header.
     */
    @NonNull
    private final ShareSiteOAuth2Client mOAuth2Client = new ShareSiteOAuth2Client(this, CLIENT_ID, CLIENT_SECRET,
            AUTHORIZE_URL, REDIRECT_URL, TOKEN_URL, false, "Strava");

    public StravaClient(@NonNull Context context) {
        super(context);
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
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.STRAVA;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    //
    // Routes and segments
    //

    /**
     * One page of the athlete's route summaries, page numbers from 1.
     *
     * @return the routes, or null on any failure
     */
    @Nullable
    @WorkerThread
    public JSONArray fetchRoutes(int page, int perPage) {
        String accessToken = getAccessToken();
        // A missing token fails the call before any network request, and no sign-in is attempted.
        if (accessToken == null) {
            L.e("fetchRoutes not authorized");
            return null;
        }
        // The athlete is needed only for its id in the routes URL, so failing to get it fails the
        // whole call.
        StravaAthlete athlete = StravaAthlete.fetchSync(getContext(), accessToken, Long.MAX_VALUE);
        if (athlete == null) {
            L.e("fetchRoutes no athlete");
            return null;
        }
        // For example, athlete 42 with page 2 and perPage 30 gives
        // athletes/42/routes?page=2&per_page=30 after BASE_URL_API.
        String url = BASE_URL_API + "athletes/" + athlete.getId() + "/routes?page=" + page + "&per_page=" + perPage;
        JsonObjectOrArray json = new StravaGetJSONTask(url, accessToken).executeSynchronously().second;
        return json != null ? json.getJSONArray() : null;
    }

    /**
     * A route with its location, altitude and distance streams, as StravaFactory reads it: the
     * route object with the streams added under "streams".
     *
     * @return the route, or null on any failure
     */
    @Nullable
    @WorkerThread
    public JSONObject fetchRoute(long id) {
        String accessToken = getAccessToken();
        if (accessToken == null) {
            L.e("fetchRoute not authorized");
            return null;
        }
        // The route and its streams take two requests, and both must succeed, so a route without
        // streams is never returned.
        JSONObject route = StravaObject.fetchJSONObjectSync(BASE_URL_API + "routes/" + id, accessToken);
        if (route == null) {
            L.e("fetchRoute route FAILED", id);
            return null;
        }
        // The stream types are listed comma-separated in the path, so one request returns all
        // three.
        String streamsUrl = BASE_URL_API + "routes/" + id + "/streams/latlng,altitude,distance";
        JsonObjectOrArray streams = new StravaGetJSONTask(streamsUrl, accessToken).executeSynchronously().second;
        JSONArray streamsArray = streams != null ? streams.getJSONArray() : null;
        if (streamsArray == null) {
            L.e("fetchRoute streams FAILED", id);
            return null;
        }
        // The streams array is added to the fetched route object itself, under the key
        // StravaFactory reads.
        JsonHelper.put(route, "streams", streamsArray);
        return route;
    }

    /**
     * One page of the athlete's starred segments, page numbers from 1. Entries that do not parse
     * are left out.
     *
     * @return the segments, or null on any failure
     */
    @Nullable
    @WorkerThread
    public List<StravaSegment> fetchStarredSegments(int page, int perPage) {
        String accessToken = getAccessToken();
        if (accessToken == null) {
            L.e("fetchStarredSegments not authorized");
            return null;
        }
        String url = BASE_URL_API + "segments/starred?page=" + page + "&per_page=" + perPage;
        JsonObjectOrArray json = new StravaGetJSONTask(url, accessToken).executeSynchronously().second;
        JSONArray array = json != null ? json.getJSONArray() : null;
        if (array == null) {
            L.e("fetchStarredSegments FAILED");
            return null;
        }
        // An empty page gives an empty list, not null, so a caller can tell the end of the list
        // from a failure.
        List<StravaSegment> segments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            // Entries that are not objects, or that StravaSegment.create rejects, are skipped with
            // a warning, so the list can be shorter than the page.
            StravaSegment segment = jsonObject != null ? StravaSegment.create(jsonObject) : null;
            if (segment != null) {
                segments.add(segment);
            } else {
                L.w("fetchStarredSegments invalid segment at", i);
            }
        }
        return segments;
    }

    //
    // Upload
    //

    @Override
    @UiThread
    protected void uploadFitFile(@NonNull StdFitFile stdFitFile, @Nullable UploadListener listener) {
        // This only starts the background task; the token check happens in doUpload.
        new UploadTask(stdFitFile, listener).execute();
    }

    @SuppressLint("StaticFieldLeak")
    private final class UploadTask extends UploadTaskBase {

        @NonNull
        private final Logger L = new Logger("StravaClient-UploadTask");

        @NonNull
        private final StdFitFile mStdFitFile;

        UploadTask(@NonNull StdFitFile stdFitFile, @Nullable UploadListener listener) {
            super(StravaClient.this.getShareSiteType(), stdFitFile.getStdWorkoutId(), listener);
            mStdFitFile = stdFitFile;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError doUpload() {
            // The token is renewed before uploading. A site that gave no refresh token passes here
            // as long as an access token is stored.
            if (!mOAuth2Client.refreshSynchronously()) {
                L.e("doUpload refreshSynchronously FAILED");
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Authentication Failed, please re-authorise Strava");
            }

            Map<String, String> fields = new HashMap<>();
            // data_type names the file format, and external_id is set to the FIT file's name.
            fields.put("data_type", "fit");
            fields.put("external_id", mStdFitFile.getFile().getName());
            OAuth2Client.OAuth2ClientResult result = mOAuth2Client.uploadFileSynchronously(
                    BASE_URL_API + "uploads", "file", mStdFitFile.getFile(), fields);

            JSONObject rsp = result.getJSONObjectResult();
            // uploadFileSynchronously keeps the body even for an error status, so Strava's error
            // text can become the message. A 2xx response without a JSON body also lands here and
            // is reported with its status code.
            if (!result.isOk() || rsp == null) {
                String error = rsp != null ? JsonHelper.queryString(rsp, "error") : null;
                return ShareSiteOAuth2Client.uploadError(result, error);
            }

            // Without an upload id there is nothing to poll, so this counts as a server error.
            Long uploadId = JsonHelper.queryLong(rsp, "id");
            if (uploadId == null) {
                L.e("doUpload no upload id");
                return new ShareSiteUploadError(UploadErrorType.SERVER_ERROR);
            }

            // The upload is processed by Strava; the activity id appears once it is done, or an
            // error (a duplicate, a malformed file) is reported.
            for (int i = 0; i < UPLOAD_POLL_COUNT; i++) {
                // The upload response itself is checked before any sleep, so an upload that is
                // already processed finishes without polling.
                Long activityId = JsonHelper.queryLong(rsp, "activity_id");
                if (activityId != null) {
                    setSiteWorkoutId(String.valueOf(activityId));
                    return null;
                }
                // error is checked only after activity_id, so a response carrying both counts as
                // success.
                String error = JsonHelper.queryString(rsp, "error");
                if (error != null) {
                    L.e("doUpload processing error", error);
                    return new ShareSiteUploadError(UploadErrorType.SERVER_ERROR, error);
                }
                try {
                    Thread.sleep(UPLOAD_POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the upload as an IO error.
                    return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                }
                // requestSynchronously refreshes the token and retries once if the token expires
                // during polling.
                OAuth2Client.OAuth2ClientResult poll = mOAuth2Client.requestSynchronously("GET",
                        BASE_URL_API + "uploads/" + uploadId, null);
                // requestOnce keeps JSON only for 2xx responses, so any failed poll, a lost
                // connection included, ends here as IO_ERROR.
                if (poll.getJSONObjectResult() == null) {
                    L.e("doUpload poll FAILED", poll);
                    return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                }
                rsp = poll.getJSONObjectResult();
            }
            L.e("doUpload still processing, giving up");
            // Reached when 30 polls have passed without an activity id or an error.
            return new ShareSiteUploadError(UploadErrorType.SERVER_ERROR, "Strava is still processing the upload");
        }
    }
}
