/*
 * Holds a live-track session as a raw JSON body and sends it to the server's session URL with POST
 * or PUT. The body is built by create, with or without a route, or changed by setCloudRouteId, and
 * send posts the whole JSON unchanged. On success the response is wrapped as a new session object
 * for the caller; this instance is not updated from the reply.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;

import org.json.JSONObject;

public class CloudLiveTrackSession extends CloudObject {
    @NonNull
    private static final Logger L = new Logger("CloudLiveTrackSession");

    private CloudLiveTrackSession(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(cloudId, json);
    }

    public void sendPost(@Nullable CloudObjectCallback<CloudLiveTrackSession> callback) {
        send(NetRequestMethod.POST, callback);
    }

    public void sendPut(@Nullable CloudObjectCallback<CloudLiveTrackSession> callback) {
        send(NetRequestMethod.PUT, callback);
    }

    /**
     * -1 stores an explicit JSON null, so the key is still sent and clears the route, while 42
     * stores 42. Unlike create, this leaves "reverse" untouched.
     */
    public void setCloudRouteId(int cloudRouteId) {
        if (cloudRouteId == -1) {
            put("route_id", JSONObject.NULL);
        } else {
            put("route_id", cloudRouteId);
        }
    }

    private void send(final int method,
                      @Nullable final CloudObjectCallback<CloudLiveTrackSession> callback) {
        String url = getCloudServerType().getLiveTrackSessionUrl();

        CloudRequest req = new CloudRequest(url, method, getAccessToken());
        req.set(getJson());

        L.v(">> CloudRequest", method, "in save");
        req.async(new NetResult.NetResultCallback() {

            // Stays null when the request fails or returns no object, so both stages then pass
            // null.
            CloudLiveTrackSession cloudLiveTrackSession;

            @Override
            public void onComplete(@NonNull NetResult result) {
                L.ve(result.success(), "<< CloudRequest", method, "onComplete in save", result);
                if (callback != null) {
                    callback.onComplete(result, cloudLiveTrackSession);
                }
            }

            @Override
            public void onPreComplete(@NonNull NetResult result) {

                JSONObject json = result.getJSONObject();

                final boolean success = result.success() && json != null;

                L.ve(success, "<< CloudRequest", method, "onPreComplete in save", result);

                if (success) {
                    cloudLiveTrackSession = create(getCloudId(), json);
                }

                if (callback != null) {
                    callback.onPreComplete(result, cloudLiveTrackSession);
                }
            }

        });
    }

    @Nullable
    public static CloudLiveTrackSession create(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        return new CloudLiveTrackSession(cloudId, json);
    }

    /**
     * @param cloudRouteId -1 for no route
     */
    @NonNull
    public static CloudLiveTrackSession create(@NonNull CloudId cloudId,
                                               int cloudRouteId) {
        // With -1 the body stays {} and no route_id key is sent at all, while 7 gives
        // {"route_id":7,"reverse":false}.
        JSONObject json = new JSONObject();
        if (cloudRouteId != -1) {
            JsonHelper.put(json, "route_id", cloudRouteId);
            JsonHelper.put(json, "reverse", false);
        }
        return new CloudLiveTrackSession(cloudId, json);
    }

}
