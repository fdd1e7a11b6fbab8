/*
 * Represents another rider seen through live tracking, with a server user id and a position, and
 * fetches the riders near a point. sendGetNearby posts the search point and radius, then in
 * onPreComplete turns each array element into a rider through create. It drops elements without a
 * user id or location, and the entry whose user id equals the signed-in CloudId's, and onComplete
 * hands the same list on. Each rider can be placed on a Mapbox map through getMarker. The local
 * rider id is not server data: it starts at zero and only setLocalRiderId changes it.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.database.StdCfgManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudLiveTrackRider extends CloudObject {
    @NonNull
    private static final Logger L = new Logger("CloudLiveTrackRider");

    /**
     * Taken from "user_id" at creation and fixed afterwards. getUserId reads the same key from the
     * JSON but returns -1 if it is absent.
     */
    private final int mCloudRiderId;

    private final double mLatDeg;

    private final double mLonDeg;

    /**
     * Not final and not stored in the JSON; holds 0 until setLocalRiderId is called.
     */
    private int mLocalRiderId;

    private CloudLiveTrackRider(@NonNull CloudId cloudId, @NonNull JSONObject json,
                                int cloudRiderId, double latDeg, double lonDeg) {
        super(cloudId, json);
        mCloudRiderId = cloudRiderId;
        mLatDeg = latDeg;
        mLonDeg = lonDeg;
    }

    public int getCloudRiderId() {
        return mCloudRiderId;
    }

    @NonNull
    public String getDisplayName() {
        // Either name part may be null, since both come from optional JSON strings; combining them
        // is left to StdCfgManager.
        return StdCfgManager.getUserDisplayName(getFirstName(), getLastName(), false, "Rider");
    }

    @Nullable
    public String getFirstName() {
        return getString("first");
    }

    @Nullable
    public String getLastName() {
        return getString("last");
    }

    public double getLatDeg() {
        return mLatDeg;
    }

    public int getLocalRiderId() {
        return mLocalRiderId;
    }

    public void setLocalRiderId(int localRiderId) {
        mLocalRiderId = localRiderId;
    }

    public double getLonDeg() {
        return mLonDeg;
    }

    @NonNull
    public MarkerOptions getMarker() {
        // A new MarkerOptions is built on each call from the stored position, so changing the
        // returned marker does not affect this rider.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(getLatDeg(), getLonDeg()));
        markerOptions.title(getDisplayName());
        return markerOptions;
    }

    public int getUserId() {
        return getInteger("user_id", -1);
    }

    public static void sendGetNearby(@NonNull final CloudId cloudId, double latDeg, double lonDeg,
                                     double radiusMetres,
                                     @NonNull final CloudObjectsCallback<CloudLiveTrackRider> callback) {
        //
        // search_token
        // latitude
        // longitude
        // radius
        //
        JSONObject details = new JSONObject();
        JsonHelper.put(details, "search_token", "YOUR_SEARCH_TOKEN");
        // Latitude and longitude are sent as decimal strings, so 51.5 becomes "51.5", while the
        // radius stays a number in metres.
        JsonHelper.put(details, "latitude", latDeg + "");
        JsonHelper.put(details, "longitude", lonDeg + "");
        JsonHelper.put(details, "radius", radiusMetres);

        String url = cloudId.getCloudServerType().getLiveTrackNearbyRidersUrl();
        CloudRequest post = new CloudRequest(url, NetRequestMethod.POST, cloudId.getAccessToken());
        post.set(details);

        L.v(">> CloudRequest POST in sendGetNearby");
        post.async(new NetResult.NetResultCallback() {
            // Collected in onPreComplete and reused by onComplete, so both stages report the same
            // list, which is empty on failure.
            final Array<CloudLiveTrackRider> riders = new Array<>();

            @Override
            public void onComplete(@NonNull NetResult result) {
                L.ve(result.success(), "<< CloudRequest POST onComplete in sendGetNearby", result);
                callback.onComplete(result, riders);
            }

            @Override
            public void onPreComplete(@NonNull NetResult result) {

                JSONArray jsonArray = result.getJSONArray();

                final boolean success = result.success() && jsonArray != null;

                if (!success) {
                    L.e("<< CloudRequest POST onPreComplete in sendGetNearby", result);
                    callback.onPreComplete(result, riders);
                    return;
                }

                final int len = jsonArray.length();
                L.v("<< CloudRequest POST onPreComplete in sendGetNearby OK", len);

                for (int ii = 0; ii < len; ii++) {
                    try {
                        final JSONObject json = jsonArray.getJSONObject(ii);
                        if (json == null) {
                            L.e("sendGetNearby no json at", ii);
                            continue;
                        }

                        CloudLiveTrackRider rider = create(cloudId, json);
                        if (rider == null) {
                            L.e("sendGetNearby create FAILED");
                            continue;
                        }

                        // The signed-in user is dropped by comparing user ids, so the caller sees
                        // only other riders. For example, if the response holds users 3, 8 and 12
                        // and the CloudId's user is 8, only 3 and 12 are returned.
                        if (rider.getUserId() == cloudId.getUserId()) {
                            L.v("sendGetNearby removing myself from list");
                        } else {
                            riders.add(rider);
                        }
                    } catch (Exception e) {
                        L.e("sendGetNearby Exception", e);
                        e.printStackTrace();
                    }
                }

                callback.onPreComplete(result, riders);
            }

        });
    }

    @Nullable
    private static CloudLiveTrackRider create(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        // All three numbers are required, and any missing one yields null, which sendGetNearby
        // logs and skips. Reading them as Number lets integer and decimal JSON values be handled
        // alike before intValue and doubleValue convert them.
        Number cloudRiderId = JsonHelper.queryNumber(json, "user_id");
        Number latDeg = JsonHelper.queryNumber(json, "location:lat");
        Number lonDeg = JsonHelper.queryNumber(json, "location:lon");

        if (cloudRiderId != null && latDeg != null && lonDeg != null) {
            return new CloudLiveTrackRider(cloudId, json, cloudRiderId.intValue(),
                    latDeg.doubleValue(), lonDeg.doubleValue());
        } else {
            L.e("create missing data", cloudRiderId, latDeg, lonDeg);
            return null;
        }
    }
}
