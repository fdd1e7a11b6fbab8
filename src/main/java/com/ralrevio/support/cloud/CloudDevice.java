/*
 * A device record on the server, held as JSON with a uuid, a numeric product type code and a
 * paired flag. The getters read those fields back. sendPost wraps the JSON under a "device" key
 * and POSTs it to the devices URL of the app id given at creation. matches compares two records
 * key by key.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a <em>Device</em> on the Cloud server.
 */
public class CloudDevice extends CloudObject {

    @NonNull
    private static final Logger L = new Logger("CloudDevice");

    /**
     * Selects which app's devices URL sendPost posts to. It is not part of the JSON.
     */
    private final int mAppId;

    private CloudDevice(@NonNull CloudId cloudId, int appId, @NonNull JSONObject json) {
        super(cloudId, json);
        mAppId = appId;
    }

    public @Nullable ProductType getProductType() {
        Integer pt = getInteger("product_type");
        // The JSON stores the product type's numeric code, which is converted back through
        // ProductType.fromCode.
        return pt == null ? null : ProductType.fromCode(pt);
    }

    public @Nullable String getSerialNumber() {
        return getString("serial_number");
    }

    public @Nullable String getUuid() {
        return getString("uuid");
    }

    public @Nullable Boolean isPaired() {
        return getBoolean("paired");
    }

    /**
     * Only keys of this record are checked. When a key is missing from the other record, get
     * throws, the exception is printed, and the key counts as matching, so a record with fewer
     * keys still matches.
     */
    public boolean matches(@NonNull CloudDevice other) {
        final JSONObject json = getJson();
        final JSONObject otherJson = other.getJson();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                Object obj = json.get(key);
                Object otherObj = otherJson.get(key);
                if ((obj != null && otherObj != null) && (!obj.equals(otherObj))) {
                    L.v("matches", key, "does not match");
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void sendPost(@Nullable NetResult.NetResultCallback callback) {
        L.v("sendPost");

        CloudServerType stype = getCloudServerType();
        CloudRequest request = new CloudRequest(stype.getDevicesUrl(mAppId),
                NetRequestMethod.POST, getCloudId().getAccessToken());

        // The server receives the record nested as {"device": {...}} rather than as the top-level
        // body.
        request.set("device", getJson());

        request.async(callback);
    }

    public static @Nullable CloudDevice create(@NonNull CloudId cloudId, int appId,
            @NonNull String uuid, @NonNull ProductType productType, boolean paired) {
        try {
            JSONObject json = new JSONObject();
            // Concatenating with an empty string turns the uuid into a plain String value.
            json.put("uuid", "" + uuid);
            json.put("product_type", productType.getCode());
            json.put("paired", paired);

            CloudDevice cloudDevice = new CloudDevice(cloudId, appId, json);

            return cloudDevice;
        } catch (JSONException e) {
            L.e("create JSONException", e);
            e.printStackTrace();
            return null;
        }
    }
}
