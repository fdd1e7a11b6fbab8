/*
 * Connects the app's sharing framework to the Ride with GPS web API: it checks a user's
 * credentials, downloads route JSON into files and uploads workout FIT files. Authorization and
 * upload run as tasks that report to listeners. The fetch methods block and must run on a worker
 * thread. Every authenticated call goes through checkUpdateCachedAuthData, which posts the stored
 * email and password to the current-user endpoint and keeps the returned user id and auth token in
 * one shared field. fetchJsonSync adds the key, version and token to the query and writes the
 * reply to a file; on a 401 it clears that cache and retries once.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Pair;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.JsonObjectOrArray;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.net.MultipartUtility;
import com.ralrevio.common.net.NetRequest;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.connector.util.net.UrlBuilder;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdWorkoutFit;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getUsername, getPassword and setUsernamePassword are inherited from ShareSiteFit. The only
 * mutable state declared here is mCachedAuthData.
 */
public class RideWithGPSClient extends ShareSiteFit {

    @NonNull
    private final static Logger L = new Logger("RideWithGPSClient");

    /**
     * Every endpoint is built by appending a path to this base.
     */
    private final static String BASE_URL_API = "https://ridewithgps.com/";

    /**
     * Sent as apikey in the JSON login body, the fetchJsonSync query, the trip form and the
     * multipart upload.
     */
    private final static String API_KEY = "YOUR_RIDEWITHGPS_API_KEY";

    /**
     * Sent as the version field in the login body and in the fetchJsonSync query. The multipart
     * upload writes the same value as a literal, and the trip form sends no version.
     */
    private final static String API_VERSION = "2";

    public RideWithGPSClient(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.RIDEWITHGPS;
    }

    /**
     * trainingGroup is ignored. The login check runs in AuthorizeTask, and the credentials are
     * stored only if that check succeeds.
     */
    @Override
    public void authorize(@NonNull String username, @NonNull String password, @Nullable String trainingGroup,
            @NonNull AuthorizeListener listener) {
        AuthorizeTask task = new AuthorizeTask(username, password, listener);
        task.execute();
    }

    /**
     * execute() starts UploadTask, which does the network work in doUpload. The listener may be
     * null and is passed on to the task's base.
     */
    @Override
    protected void uploadFitFile(@NonNull StdFitFile fitFile, @Nullable UploadListener listener) {
        UploadTask task = new UploadTask(fitFile.getFile(), fitFile.getStdWorkoutId(), listener);
        task.execute();
    }

    @WorkerThread
    public boolean fetchRoute(long routeId, @NonNull File outputJsonFile) {
        L.i("fetchRoute requesting route", routeId);

        String url = BASE_URL_API + "routes/" + routeId + ".json";

        return fetchJsonSync(url, null, outputJsonFile);
    }

    @WorkerThread
    public boolean fetchRoutes(int offset, int limit, boolean onlyPinned, @NonNull File outputJsonFile) {
        CachedAuthData cachedAuthData = checkUpdateCachedAuthData();
        if (cachedAuthData == null) {
            L.e("fetchRoutes checkUpdateCachedAuthData FAILED");
            return false;
        }

        String url;
        if (onlyPinned) {
            url = BASE_URL_API + "users/" + cachedAuthData.userId + "/favorites.json";
        } else {
            url = BASE_URL_API + "users/" + cachedAuthData.userId + "/routes.json";
        }

        L.i("fetchRoutes requesting routes", offset, limit, "onlyPinned=" + onlyPinned);
        HashMap<String, String> additionalParams = new HashMap<>();
        additionalParams.put("offset", Integer.toString(offset));
        additionalParams.put("limit", Integer.toString(limit));

        return fetchJsonSync(url, additionalParams, outputJsonFile);
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchUserSync() {
        ThreadChecker.assertWorker();

        String username = getUsername();
        String password = getPassword();

        if (username != null && password != null) {
            return fetchUserSync(username, password);
        } else {
            L.e("fetchUserSync invalid username/password");
            return null;
        }
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchUserSync(@NonNull String username, @NonNull String password) {
        ThreadChecker.assertWorker();

        byte[] jsonBytes;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apikey", API_KEY);
            jsonObject.put("version", API_VERSION);
            jsonObject.put("email", username);
            jsonObject.put("password", password);
            jsonBytes = jsonObject.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            jsonBytes = null;
        }

        if (jsonBytes == null) {
            L.e("fetchUserSync failed create url body");
            return null;
        }

        UrlBuilder urlBuilder = new UrlBuilder();

        urlBuilder.setUrl(BASE_URL_API + "users/current.json");
        final String url = urlBuilder.buildUrl();

        // jsonBytes is assigned in two places, so it is not effectively final. The anonymous
        // subclass below needs this final copy.
        final byte[] finalJsonBytes = jsonBytes;
        // The override turns the task's request into a POST. setDoOutput(true) must come before
        // getOutputStream, which HttpURLConnection otherwise refuses. An IOException while writing
        // is only printed, and the task carries on.
        GetJSONTask task = new GetJSONTask(url) {
            @Override
            protected void onCustomizeConnection(@NonNull HttpURLConnection connection) {
                super.onCustomizeConnection(connection);
                try {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();
                    if (os != null) {
                        os.write(finalJsonBytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        // Only the parsed JSON in result.second is used. A null there becomes a null return.
        Pair<?, JsonObjectOrArray> result = task.executeSynchronously();

        if (result.second == null) {
            return null;
        } else {
            return result.second.getJSONObject();
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    // ================================================================================================
    // HELPERS
    // ================================================================================================

    @SuppressLint("StaticFieldLeak")
    private class AuthorizeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * AuthorizeTask holds the candidate credentials until the server accepts them, so a failed
         * check never overwrites stored ones.
         */
        final Logger L = new Logger("RideWithGPSClient-AuthorizeTask");

        @NonNull
        final AuthorizeListener mListener;

        @NonNull
        final String mUsername;

        @NonNull
        final String mPassword;

        AuthorizeTask(@NonNull String username, @NonNull String password, @NonNull AuthorizeListener listener) {
            mListener = listener;
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Success needs a reply that holds a value at the path user:id. Any other JSON counts
            // as a failed login.
            JSONObject user = fetchUserSync(mUsername, mPassword);
            return (user != null && JsonHelper.query(user, "user:id") != null);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A null result is treated as failure. On success the credentials are saved before the
            // listener is told, so code reacting to onAuthorize(true) already sees them.
            if (success != null && success) {
                setUsernamePassword(mUsername, mPassword);
                mListener.onAuthorize(true);
            } else {
                L.e("onPostExecute failed");
                mListener.onAuthorize(false);
            }
        }
    }

    /**
     * CachedAuthData is an immutable snapshot of one login. username records which account the
     * token belongs to, so a change of stored username makes the snapshot stale.
     */
    private static class CachedAuthData {

        private CachedAuthData(@Nullable String username, int userId, @NonNull String authToken) {
            this.username = username;
            this.userId = userId;
            this.authToken = authToken;
        }

        @Nullable
        final String username;

        final int userId;

        @NonNull
        final String authToken;
    }

    /**
     * Shared by the fetch methods and UploadTask. It is set only by checkUpdateCachedAuthData and
     * cleared only by the 401 path in fetchJsonSync.
     */
    @Nullable
    private CachedAuthData mCachedAuthData;

    @Nullable
    @WorkerThread
    private CachedAuthData checkUpdateCachedAuthData() {
        ThreadChecker.assertWorker();
        // A cached token is returned without any network call while the stored username is the
        // one it was fetched for; the 401 path in fetchJsonSync also clears it.
        String username = getUsername();
        if (mCachedAuthData != null && TextUtils.equals(mCachedAuthData.username, username)) return mCachedAuthData;

        L.i("checkUpdateCachedAuthData updating");

        // fetchUserSync reads the stored credentials itself. If they are missing, null comes back
        // and any older cache entry is left as it was.
        JSONObject jsonUser = fetchUserSync();

        if (jsonUser == null) {
            L.e("checkUpdateCachedAuthData fetchUserSync FAILED");
            return null;
        }

        // Both values must be present. Otherwise nothing is cached and null is returned, so the
        // next call tries the login again.
        Integer userId = JsonHelper.queryInt(jsonUser, "user:id");
        String authToken = JsonHelper.queryString(jsonUser, "user:auth_token");

        if (userId == null || authToken == null) {
            L.e("checkUpdateCachedAuthData invalid user JSON");
            return null;
        }

        // The entry is tagged with the username read at the start of this call.
        mCachedAuthData = new CachedAuthData(username, userId, authToken);
        return mCachedAuthData;
    }

    /**
     * Public callers always get one token-refresh retry.
     */
    @WorkerThread
    private boolean fetchJsonSync(@NonNull String url, @Nullable Map<String, String> additionalParams,
            @NonNull File outputJsonFile) {
        return fetchJsonSync(url, additionalParams, outputJsonFile, true);
    }

    /**
     * Stored credentials are checked even though only the token is sent, so a signed-out user
     * fails here before any request.
     */
    @WorkerThread
    private boolean fetchJsonSync(@NonNull String url, @Nullable Map<String, String> additionalParams,
            @NonNull File outputJsonFile, boolean allowRetry) {

        String username = getUsername();
        String password = getPassword();

        if (username == null || password == null) {
            L.e("fetchJsonSync invalid username/password");
            return false;
        }

        CachedAuthData cachedAuthData = checkUpdateCachedAuthData();
        if (cachedAuthData == null) {
            L.e("fetchJsonSync checkUpdateCachedAuthData FAILED");
            return false;
        }

        UrlBuilder urlBuilder = new UrlBuilder().setUrl(url);
        urlBuilder.addQuery("apikey", API_KEY);
        urlBuilder.addQuery("version", API_VERSION);
        urlBuilder.addQuery("auth_token", cachedAuthData.authToken);

        // Entries with null values are skipped. Keys are added in HashMap iteration order, which
        // is unspecified.
        if (additionalParams != null) {
            for (String key : additionalParams.keySet()) {
                Object value = additionalParams.get(key);
                if (value == null) continue;
                urlBuilder.addQuery(key, value.toString());
            }
        }

        final String fullUrl = urlBuilder.buildUrl();

        // With REQ_JSON_FILE and this getOutputFile override, the reply body is written to
        // outputJsonFile instead of being returned.
        NetRequest netRequest = new NetRequest(NetRequest.NetRequestMethod.GET, fullUrl, NetRequest.NetRequestType.REQ_JSON_FILE) {
            @Override
            protected File getOutputFile() {
                return outputJsonFile;
            }
        };

        NetResult netResult = netRequest.sync();

        boolean success = netResult.success();

        L.ve(success, "fetchJsonSync", netResult);

        // A 401 means the cached token was rejected. Clearing mCachedAuthData makes
        // checkUpdateCachedAuthData log in again. The retry passes allowRetry false, so a second
        // 401 returns false instead of looping. Other failures return false without any retry.
        if (!success && netResult.getHttpRspCode(0) == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (allowRetry) {
                L.w("fetchJsonSync auth error, refresh auth token");
                mCachedAuthData = null;
                return fetchJsonSync(url, additionalParams, outputJsonFile, false);
            }
        }

        return success;
    }

    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends UploadTaskBase {

        @NonNull
        final Logger L = new Logger("RideWithGPSClient-UploadTask");

        @NonNull
        final File mFitFile;

        UploadTask(@NonNull File fitFile, @NonNull StdWorkoutId stdWorkoutId, @Nullable UploadListener listener) {
            super(RideWithGPSClient.this.getShareSiteType(), stdWorkoutId, listener);
            mFitFile = fitFile;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError doUpload() {
            // An empty file is rejected before any decode or network work.
            if (mFitFile.length() == 0) {
                L.e("doUpload FIT file empty");
                return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
            }

            final String username = getUsername();
            final String password = getPassword();

            if (username == null || password == null) {
                L.e("doUpload username/password null");
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Problem accessing username/password");
            }

            final StdWorkoutFit stdWorkoutFit;

            // Only an app token starting with "ELEMNT MINI" takes the decode path, and a failed
            // decode is reported as IO_ERROR. Every other token uploads the raw file.
            String appToken = getStdWorkoutId().getAppToken();
            if (appToken.startsWith("ELEMNT MINI")) {
                L.i("doUpload ELEMNT MINI FIT file detected");

                stdWorkoutFit = StdWorkoutFit.decodeSync(mFitFile);

                if (stdWorkoutFit == null) {
                    L.e("doUpload StdWorkoutFit.decodeSync FAILED");
                    return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                }
            } else {
                stdWorkoutFit = null;
            }

            // The token is only used by the form path, but it is fetched for both paths. Failure
            // gives AUTH_ERROR before any connection is opened.
            CachedAuthData cachedAuthData = checkUpdateCachedAuthData();
            if (cachedAuthData == null) {
                L.e("doUpload checkUpdateCachedAuthData FAILED");
                return new ShareSiteUploadError(UploadErrorType.AUTH_ERROR, "Authentication error");
            }

            // Decoded workouts are sent as a trip summary form, others as a raw FIT file upload
            final boolean createActivity = stdWorkoutFit != null;

            HttpURLConnection connection = null;

            try {
                if (createActivity) {
                    L.v("doUpload creating raw activity");
                    // SimpleDateFormat uses the default time zone and a 12-hour clock with an
                    // AM/PM marker, so 14:05 local time is written as 02:05 PM after the date.
                    Date startTime = stdWorkoutFit.getStartTime().asDate();
                    SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
                    String startTimeStr = dtFmt.format(startTime);

                    StdPeriod stdPeriodAll = stdWorkoutFit.getStdPeriodWorkout();
                    // Duration comes from the active duration, and moving time is that value minus
                    // the paused duration. For example, 3,600,000 ms active and 600,000 ms paused
                    // give "01:00:00" and "00:50:00".
                    long durationMs = stdPeriodAll.getActiveDurationMs();
                    String durationStr = formatDuration(durationMs);
                    durationMs -= stdPeriodAll.getPausedDurationMs();
                    String movingTimeStr = formatDuration(durationMs);

                    connection = HttpURLConnectionFactory.create(new URL(BASE_URL_API + "/trips.json"));
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.setDoOutput(true);

                    // getOutputStream opens the connection, so the body is sent before connect()
                    // below, and that later call has no further effect.
                    OutputStream outputStream = connection.getOutputStream();

                    if (outputStream == null) {
                        return new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                    }

                    // The workout name fills both name and description. The empty route_id encodes
                    // as "trip[route_id]=".
                    HashMap<String, String> parametersMap = new HashMap<>();
                    parametersMap.put("utf8", "\u2713");
                    parametersMap.put("auth_token", cachedAuthData.authToken);
                    parametersMap.put("apikey", API_KEY);
                    parametersMap.put("from_route", "true");
                    parametersMap.put("trip_riders_on_trip", "on");
                    parametersMap.put("trip[route_id]", "");
                    parametersMap.put("trip[name]", stdWorkoutFit.getName());
                    parametersMap.put("trip[description]", stdWorkoutFit.getName());
                    parametersMap.put("trip[departed_at]", startTimeStr);
                    parametersMap.put("trip[is_stationary]", "0");
                    parametersMap.put("trip[duration]", durationStr);
                    parametersMap.put("trip[moving_time]", movingTimeStr);

                    // putParameter leaves out any metric the summary lacks, so a missing sensor
                    // sends no field instead of "null". Distance and power are sent unconverted.
                    putParameter(parametersMap, "trip[distance]",
                            stdPeriodAll.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM));

                    // Heart rate and cadence are converted from per-second values to whole
                    // per-minute numbers; speed is converted from m/s to km/h.
                    putParameter(parametersMap, "trip[max_hr]",
                            toUnitsPerMinute(stdPeriodAll.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX)));
                    putParameter(parametersMap, "trip[min_hr]",
                            toUnitsPerMinute(stdPeriodAll.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN)));
                    putParameter(parametersMap, "trip[avg_hr]",
                            toUnitsPerMinute(stdPeriodAll.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG)));

                    putParameter(parametersMap, "trip[max_cad]",
                            toUnitsPerMinute(stdPeriodAll.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX)));
                    putParameter(parametersMap, "trip[min_cad]",
                            toUnitsPerMinute(stdPeriodAll.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.MIN)));
                    putParameter(parametersMap, "trip[avg_cad]",
                            toUnitsPerMinute(stdPeriodAll.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.AVG)));

                    putParameter(parametersMap, "trip[max_watts]",
                            stdPeriodAll.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX));
                    putParameter(parametersMap, "trip[min_watts]",
                            stdPeriodAll.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MIN));
                    putParameter(parametersMap, "trip[avg_watts]",
                            stdPeriodAll.getValue(CruxDataType.POWER_BIKE, CruxAvgType.AVG));

                    putParameter(parametersMap, "trip[max_speed]",
                            toKMH(stdPeriodAll.getValue(CruxDataType.SPEED, CruxAvgType.MAX)));
                    putParameter(parametersMap, "trip[avg_speed]",
                            toKMH(stdPeriodAll.getValue(CruxDataType.SPEED, CruxAvgType.AVG)));

                    // Closing the writer flushes its buffered UTF-8 bytes into the stream before
                    // the stream itself is closed.
                    String postData = urlEncodeParameters(parametersMap);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(postData);
                    writer.close();
                    outputStream.close();

                } else {
                    L.v("doUpload uploading FIT file");
                    // This path sends email and password in the multipart body instead of the auth
                    // token. The "*****" boundary in the header must match the one given to
                    // MultipartUtility.
                    connection = HttpURLConnectionFactory.create(new URL(BASE_URL_API + "/trips"), "POST");

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                    DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                    MultipartUtility multipart = new MultipartUtility(request, "*****");

                    // Each progress value from the multipart writer is reported through
                    // publishProgress.
                    multipart.setUploadListener(new MultipartUtility.UploadListener() {
                        @Override
                        public void onFileUploadProgress(int progress) {
                            L.v("<< onFileUploadProgress in doUpload", progress);
                            publishProgress(progress);
                        }
                    });

                    multipart.addStringBody("apikey", API_KEY);
                    multipart.addStringBody("email", username);
                    multipart.addStringBody("password", password);
                    multipart.addStringBody("version", "2");
                    multipart.addFileBody("file", mFitFile);
                    multipart.finish();
                }

                connection.connect();

                final int responseCode = connection.getResponseCode();
                // Only 200 counts as accepted. Any other code becomes an error that carries the
                // HTTP code and message.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String msg = connection.getResponseMessage();
                    L.e("doUpload rspCode", responseCode, "FAILED", msg);
                    return new ShareSiteUploadError(responseCode, msg);
                }

                L.i("doUpload rspCode", responseCode, "OK");

                JSONObject json = JsonHelper.fromStream(connection.getInputStream(), true);

                L.i("========");
                L.i(json);
                L.i("========");

                // A body that does not parse as a JSON object is a server error.
                if (json == null) {
                    return new ShareSiteUploadError(UploadErrorType.SERVER_ERROR, "RWGPS returned an invalid JSON response");
                }

                // The form path needs a positive trip id, and the file path needs success equal to
                // 1. Returning null tells the base that the upload succeeded.
                if (createActivity) {
                    Integer tripId = JsonHelper.queryInt(json, "id");
                    if (tripId == null || tripId <= 0) {
                        return new ShareSiteUploadError(UploadErrorType.SERVER_ERROR, "RWGPS returned an unexpected error");
                    }

                } else {
                    Integer success = JsonHelper.queryInt(json, "success");
                    if (success == null || success != 1) {
                        return new ShareSiteUploadError(UploadErrorType.SERVER_ERROR, "RWGPS returned an unexpected error");
                    }
                }

                return null;

            } catch (MalformedURLException e) {
                L.e("doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                return new ShareSiteUploadError(UploadErrorType.URL_ERROR);

            } catch (IOException e) {
                L.e("doUpload IOException", e.getMessage());
                e.printStackTrace();
                return new ShareSiteUploadError(UploadErrorType.IO_ERROR);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * String.valueOf turns a Double 36.0 into "36.0" and an Integer 90 into "90". A null value
         * adds nothing.
         */
        private <ValueType> void putParameter(@NonNull HashMap<String, String> map, @NonNull String key, @Nullable ValueType value) {
            if (value == null) return;
            map.put(key, String.valueOf(value));
        }

        @Nullable
        private Double toKMH(@Nullable Double mps) {
            if (mps == null) return null;
            return mps * 3.6d;
        }

        @Nullable
        private Integer toUnitsPerMinute(@Nullable Double unitsPerSecond) {
            if (unitsPerSecond == null) return null;
            return (int) Math.round(unitsPerSecond * 60d);
        }

        @NonNull
        private String formatDuration(final long durationMs) {
            int totalSeconds = Math.round(durationMs / 1000f);
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds / 60) % 60;
            int seconds = totalSeconds % 60;
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }

        @NonNull
        private String urlEncodeParameters(@NonNull HashMap<String, String> parameters) {
            StringBuilder result = new StringBuilder();

            try {
                for (Map.Entry<String, String> param : parameters.entrySet()) {
                    String encodedName = URLEncoder.encode(param.getKey(), "UTF-8");
                    String encodedValue = URLEncoder.encode(param.getValue(), "UTF-8");
                    result.append(String.format(Locale.getDefault(), "%s=%s&", encodedName, encodedValue));
                }
            } catch (UnsupportedEncodingException e) {
                L.e("urlEncodedParameters", e.getMessage());
            }

            if (result.length() != 0) {
                result.deleteCharAt(result.length() - 1);
            }

            return result.toString();
        }
    }
}
