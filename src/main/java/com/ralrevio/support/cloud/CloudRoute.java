/*
 * Represents a route in the cloud service as JSON and uploads it with a route file as a multipart
 * POST to the routes URL. A CloudRoute comes either from a server response or from a local Route
 * through create, which maps the provider type and copies name, start point, distance, polyline
 * and ascent into JSON keys. uploadAsync runs uploadSync on the AsyncTask thread pool. uploadSync
 * reads those keys back with defaults, streams them as form fields plus the file, and turns the
 * HTTP outcome into a NetResult; on success its JSON becomes a new CloudRoute handed to the
 * callback.
 */
package com.ralrevio.support.cloud;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.io.JsonObjectOrArray;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.net.MultipartUtility;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.Route;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class CloudRoute extends CloudObject {
    @NonNull
    private static final Logger L = new Logger("CloudRoute");

    protected CloudRoute(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(cloudId, json);
    }

    // -----------------------------------------------------------------------------
    //
    // Async file upload

    @SuppressLint("StaticFieldLeak")
    public void uploadAsync(@NonNull final File fitFile, @Nullable final CloudObjectCallback<CloudRoute> callback) {
        L.v(">> AsyncTask executeOnExecutor in uploadAsync");

        // The route built in doInBackground is kept in a field so that onPostExecute, which runs
        // after it on the main thread, passes the same object to onComplete. onPreComplete is
        // therefore called on the background thread, and both callbacks receive null when the
        // upload failed or returned no JSON object.
        final AsyncTask<Void, Void, NetResult> asyncTask = new AsyncTask<Void, Void, NetResult>() {

            @Nullable
            CloudRoute cloudRoute;

            @Override
            protected @NonNull
            NetResult doInBackground(Void... params) {
                L.v("<< AsyncTask doInBackground in uploadAsync");

                NetResult result = uploadSync(fitFile);

                JSONObject json = result.getJSONObject();

                if (result.success() && (json != null)) {
                    // The new route keeps this object's CloudId but holds only the server's JSON,
                    // not the fields that were sent.
                    cloudRoute = create(getCloudId(), json);
                }
                if (callback != null) {
                    callback.onPreComplete(result, cloudRoute);
                }
                return result;
            }

            @Override
            protected void onPostExecute(@NonNull NetResult result) {
                L.ve(result.success(), "<< AsyncTask onPostExecute in uploadAsync", result);
                if (callback != null) {
                    callback.onComplete(result, cloudRoute);
                }
            }
        };

        // The thread-pool executor lets several uploads run at once instead of waiting in line on
        // AsyncTask's serial default executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR /* real parallel execution! */);
    }

    // -----------------------------------------------------------------------------
    //
    // CloudRouteProviderType

    @Nullable
    private CloudRouteProviderType getCloudRouteProviderType() {
        // A missing provider_type reads as -1, which matches no code, so fromCode returns null.
        return CloudRouteProviderType.fromCode(getStdRouteProviderTypeCode(-1));
    }

    @Nullable
    private Integer getCloudRouteProviderTypeCode() {
        return getInteger("provider_type");
    }

    // -----------------------------------------------------------------------------
    //
    // getters

    @Nullable
    private String getName() {
        return getString("name");
    }

    @NonNull
    private String getName(@NonNull String defaultValue) {
        return getString("name", defaultValue);
    }

    /**
     * Distance and start coordinates default to 0 when absent. For example, a route created from a
     * Route without a start location uploads start_lat and start_lng as "0.0".
     */
    private double getDistanceM() {
        return getDouble("distance", 0);
    }

    @Nullable
    private String getPolyLine() {
        return getString("polyline");
    }

    @NonNull
    private String getPolyLine(@NonNull String defaultValue) {
        return getString("polyline", defaultValue);
    }

    @Nullable
    private String getProviderId() {
        return getString("provider_id");
    }

    @NonNull
    private String getProviderId(@NonNull String defaultValue) {
        return getString("provider_id", defaultValue);
    }

    private double getStartLatDeg() {
        return getDouble("start_lat", 0);
    }

    private double getStartLonDeg() {
        return getDouble("start_lng", 0);
    }

    private int getStdRouteProviderTypeCode(int defaultValue) {
        return getInteger("provider_type", defaultValue);
    }

    // -----------------------------------------------------------------------------
    //
    // Implementation

    @NonNull
    private NetResult uploadSync(@NonNull File fitFile) {
        // Blocks on network I/O, so it runs inside the background task. Missing string fields are
        // sent as empty strings, and a missing provider type falls back to the code of the
        // StdRouteProviderType constant passed as the default.
        NetResult netResult;

        try {
            String name = getName("");
            int stdRouteProviderTypeCode = getStdRouteProviderTypeCode(StdRouteProviderType.WAHOO.getCode());
            String providerId = getProviderId("");
            double startLatDeg = getStartLatDeg();
            double startLonDeg = getStartLonDeg();
            double distanceM = getDistanceM();
            String polyLine = getPolyLine("");

            CloudId cloudId = getCloudId();
            String urlStr = cloudId.getCloudServerType().getRoutesUrl();
            URL url = new URL(urlStr);

            HttpURLConnection uc = HttpURLConnectionFactory.create(url, "POST");
            uc.setDoOutput(true);
            uc.setDoInput(true);

            // The token header is set by hand here because this upload drives HttpURLConnection
            // directly instead of going through CloudRequest.
            uc.setRequestProperty("WF-USER-TOKEN", cloudId.getAccessToken());
            uc.setRequestProperty("Connection", "Keep-Alive");
            uc.setRequestProperty("Accept", "application/json");

            // The same boundary string has to appear in the Content-Type header and be given to
            // MultipartUtility, or the parts of the body cannot be told apart.
            final String BOUNDARY = "*****";

            uc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            DataOutputStream dataOutputStream = new DataOutputStream(uc.getOutputStream());
            MultipartUtility multipartUtility = new MultipartUtility(dataOutputStream, BOUNDARY);
            multipartUtility.setUploadListener(new MultipartUtility.UploadListener() {
                @Override
                public void onFileUploadProgress(int progress) {
                    L.v("<< onFileUploadProgress in uploadSync", progress);
                }
            });

            multipartUtility.addStringBody("route[name]", name);
            // Numbers are sent in their Java string form: an int code 0 becomes "0", and a
            // distance of 1234.5 becomes "1234.5".
            multipartUtility.addStringBody("route[provider_type]", "" + stdRouteProviderTypeCode);
            multipartUtility.addStringBody("route[provider_id]", providerId);
            multipartUtility.addStringBody("route[start_lat]", "" + startLatDeg);
            multipartUtility.addStringBody("route[start_lng]", "" + startLonDeg);
            multipartUtility.addStringBody("route[distance]", "" + distanceM);
            multipartUtility.addStringBody("route[polyline]", polyLine);
            multipartUtility.addFileBody("route[file]", fitFile);

            // The body is completed by finish before getResponseCode reads the server's answer.
            multipartUtility.finish();

            int responseCode = uc.getResponseCode();
            String responseMessage = uc.getResponseMessage();

            // Only 200 counts as success, so any other code takes the error branch. The first
            // NetResult argument is 0 when the body parses to a JSON object and 6 when a 200 body
            // does not.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                L.i("uploadSync rspCode", responseCode, "OK");

                InputStream content = uc.getInputStream();
                JSONObject response = JsonHelper.fromStream(content, true);
                L.v("========");
                L.v(response);
                L.v("========");
                if (response != null) {
                    netResult = new NetResult(0, response, responseCode, responseMessage);
                } else {
                    netResult = new NetResult(6, null, responseCode, responseMessage);
                }
            } else // Error
            {
                L.e("uploadSync rspCode", responseCode, "FAILED", responseMessage);

                // The error body is parsed only for logging. The result, built with 5, carries no
                // JSON, so callers see just the HTTP code and message.
                InputStream errorContent = uc.getErrorStream();
                JsonObjectOrArray errResponse = JsonHelper.jsonFromStream(errorContent, true);
                JsonObject jObject = errResponse != null ? errResponse.getJsonObject() : null;
                L.v("========");
                L.v(jObject);
                L.v("========");

                netResult = new NetResult(5, null, responseCode, responseMessage);
            }
        } catch (MalformedURLException e) {
            L.e("uploadSync MalformedURLException", e);
            e.printStackTrace();
            netResult = new NetResult(2, null, null, null);

        } catch (IOException e) {
            L.e("uploadSync IOException", e);
            e.printStackTrace();
            netResult = new NetResult(4, null, null, null);
        }
        return netResult;
    }

    // -----------------------------------------------------------------------------
    //
    // STATIC

    @NonNull
    public static CloudRoute create(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        return new CloudRoute(cloudId, json);
    }

    /**
     * Builds the JSON that uploadSync later reads back. Provider type, provider id, name and
     * distance are always written, while start coordinates, polyline and ascent are written only
     * when the Route has them.
     */
    @NonNull
    public static CloudRoute create(@NonNull CloudId cloudId, @NonNull Route route) {
        JSONObject json = new JSONObject();

        {

            StdRouteId stdRouteId = route.getStdRouteId();

            // The stored provider_type is a CloudRouteProviderType code, converted from the
            // route's StdRouteProviderType by the switch below.
            JsonHelper.put(json, "provider_type", getCloudRouteProviderType(stdRouteId.getStdRouteProviderType()).getCode());
            JsonHelper.put(json, "provider_id", stdRouteId.getProviderId());
        }
        {
            JsonHelper.put(json, "name", route.getName());
        }
        {
            GeoLocation startLocation = route.getStartLocation();
            if (startLocation != null) {
                JsonHelper.put(json, "start_lat", startLocation.getLatDeg());
                JsonHelper.put(json, "start_lng", startLocation.getLonDeg());
            }
        }
        {
            JsonHelper.put(json, "distance", route.getDistance().asM());
        }
        {
            String summaryPolyline = route.getSummaryPolyline();
            if (summaryPolyline != null) {
                JsonHelper.put(json, "polyline", summaryPolyline);
            }
        }
        {
            Distance elevationGain = route.getElevationGain();
            if (elevationGain != null) {
                JsonHelper.put(json, "ascent", elevationGain.asM());
            }
        }

        return new CloudRoute(cloudId, json);
    }

    @NonNull
    private static CloudRouteProviderType getCloudRouteProviderType(@NonNull StdRouteProviderType stdRouteProviderType) {
        // ASSET, EXT_FOLDER and the same-named local type all map to the cloud constant with code
        // 0. Any unlisted type is passed to Logger.assert_ and also falls back to that constant.
        switch (stdRouteProviderType) {
        case ASSET:
            return CloudRouteProviderType.WAHOO;
        case BBSCOURSE:
            return CloudRouteProviderType.BEST_BIKE_SPLIT_COURSE;
        case BBSRACE:
            return CloudRouteProviderType.BEST_BIKE_SPLIT_RACE;
        case EXT_FOLDER:
            return CloudRouteProviderType.WAHOO;
        case KOMOOT:
            return CloudRouteProviderType.KOMOOT;
        case RIDEWITHGPS:
            return CloudRouteProviderType.RIDE_WITH_GPS;
        case WAHOO:
            return CloudRouteProviderType.WAHOO;
        case STRAVA:
            return CloudRouteProviderType.STRAVA;
        default:
            Logger.assert_(stdRouteProviderType);
            return CloudRouteProviderType.WAHOO;
        }
    }

}
