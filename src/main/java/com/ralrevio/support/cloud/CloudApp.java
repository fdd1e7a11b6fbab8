/*
 * Builds a JSON record describing this installed app: its device token from the Android id,
 * product name, app name, version name and platform. save then POSTs that record to the server's
 * apps URL using the CloudId's access token. The reply JSON is wrapped in a new CloudApp with the
 * same CloudId, and that object is passed to both phases of the caller's callback.
 */
package com.ralrevio.support.cloud;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdWahooProductType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an <em>App</em> on the Cloud server.
 */
public class CloudApp extends CloudObject {

    @NonNull
    private static final Logger L = new Logger("CloudApp");

    private CloudApp(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(cloudId, json);
    }

    /**
     * The callback may be null, in which case the request is still sent and the result is only
     * logged.
     */
    public void save(@Nullable final CloudObjectCallback<CloudApp> callback) {
        final CloudId cloudId = getCloudId();
        CloudServerType stype = getCloudServerType();
        CloudRequest request = new CloudRequest(stype.getAppsUrl(), NetRequestMethod.POST,
                cloudId.getAccessToken());
        request.set(getJson());

        L.v(">> CloudRequest POST in save");
        request.async(new NetResult.NetResultCallback() {

            // Holds the object built in onPreComplete so that onComplete can pass it on. It stays
            // null if the reply failed or had no JSON body.
            CloudApp cloudApp;

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                // A successful status alone is not enough: there must also be a JSON object to
                // build the returned CloudApp from.
                boolean success = result.success() && json != null;
                L.ve(success, "<< CloudRequest POST onPreComplete in save", result);

                if (success) {
                    // The callback receives a new object built from the server's reply, not this
                    // one.
                    cloudApp = CloudApp.create(cloudId, json);

                    if (callback != null) {
                        callback.onPreComplete(result, cloudApp);
                    }
                } else {
                    if (callback != null) {
                        callback.onPreComplete(result, null);
                    }
                }
            }

            @Override
            public void onComplete(@NonNull NetResult result) {
                L.ve(result.success(), "<< CloudRequest POST onComplete in save", result);

                if (callback != null) {
                    callback.onComplete(result, cloudApp);
                }
            }
        });
    }

    /**
     * @return a new CloudApp, or null if the JSON could not be built
     */
    public static @Nullable CloudApp create(@NonNull Context ctx, @NonNull CloudId cloudId) {
        // The product type is read outside the try block, so only JSON put errors lead to the null
        // return.
        StdWahooProductType stdWahooProductType = StdDeviceIdManager.get().getStdWahooProductType();
        try {
            JSONObject metadata = new JSONObject();

            metadata.put("device_token", AppEnv.getAndroidId(ctx));
            metadata.put("product_name", stdWahooProductType.getProductName());
            metadata.put("name", stdWahooProductType.getAppName());
            metadata.put("version", AppEnv.getVersionName(ctx));
            metadata.put("platform", "Android");

            CloudApp cloudApp = new CloudApp(cloudId, metadata);

            return cloudApp;
        } catch (JSONException e) {
            L.e("create JSONException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps JSON received from the server as it is, without adding any of the local metadata.
     */
    private static @Nullable CloudApp create(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        return new CloudApp(cloudId, json);
    }

}
