/*
 * Wraps one shareable live-track link from the cloud server and sends the requests that list,
 * create and delete such links. Each instance keeps the server JSON through CloudObject and also
 * holds the token and url strings, which create requires before it builds any instance. sendGetAll
 * and sendCreate both turn response JSON into instances through create inside onPreComplete. They
 * keep that outcome in the anonymous callback and hand the same outcome to the caller again from
 * onComplete. sendDelete acts on an existing instance and needs its server id to build the URL.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.util.Array;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudLiveTrackLink extends CloudObject {
    @NonNull
    private static final Logger L = new Logger("CloudLiveTrackLink");

    /**
     * Copied out of the JSON by create, and never null because create rejects a response that
     * lacks it.
     */
    @NonNull
    private final String mToken;

    @NonNull
    private final String mUrl;

    /**
     * Takes token and url separately and does not check them against the json fields, so only
     * create guarantees they match the server data.
     */
    public CloudLiveTrackLink(@NonNull CloudId cloudId, @NonNull JSONObject json,
                              @NonNull String token, @NonNull String url) {
        super(cloudId, json);
        mToken = token;
        mUrl = url;
    }

    /**
     * Parsed from the "expires_at" string with the shared GMT format; null when the key is missing
     * or the text fails to parse.
     */
    @Nullable
    public TimeInstant getExpiresAt() {
        return getTimeInstant("expires_at");
    }

    @NonNull
    public String getToken() {
        return mToken;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    public void sendDelete(@Nullable NetResult.NetResultCallback callback) {
        L.v("sendDelete");

        // Without a server id there is no URL to delete. The caller still gets INVALID_JSON
        // through both stages, pre then final, so code waiting on either stage still finishes.
        Integer id = getId();
        if (id == null) {
            L.e("sendDelete no id");
            if (callback != null) {
                callback.onPreComplete(NetResult.INVALID_JSON);
                callback.onComplete(NetResult.INVALID_JSON);
            }
            return;
        }

        String url = getCloudServerType().getLiveTrackLinksUrl(id);
        // Authorised with the access token of the CloudId this link was loaded with.
        CloudRequest request = new CloudRequest(url, NetRequestMethod.DELETE, getAccessToken());

        request.async(callback);
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudLiveTrackLink ["
                + getToken() + " " + getExpiresAt() + "]";
    }

    public static void sendGetAll(@NonNull final CloudId cloudId,
                                  @NonNull final CloudObjectsCallback<CloudLiveTrackLink> callback) {
        String url = cloudId.getCloudServerType().getLiveTrackLinksUrl();

        CloudRequest get = new CloudRequest(url, NetRequestMethod.GET, cloudId.getAccessToken());

        L.v(">> CloudRequest GET in sendGetAll");
        get.async(new NetResult.NetResultCallback() {
            // One list per request, filled in onPreComplete and passed again to onComplete, so
            // onComplete sees only what onPreComplete added, or an empty list if parsing never
            // ran.
            final Array<CloudLiveTrackLink> cloudLiveTrackLinks = new Array<>();

            @Override
            public void onComplete(@NonNull NetResult result) {
                L.ve(result.success(), "<< CloudRequest GET onComplete in sendGetAll", result);
                callback.onComplete(result, cloudLiveTrackLinks);
            }

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                final JSONArray jsonArray = result.getJSONArray();

                // A missing array counts as failure even when the request itself succeeded, so the
                // caller gets the empty list together with the raw result.
                final boolean success = result.success() && jsonArray != null;
                L.ve(success, "<< CloudRequest GET onPreComplete in sendGetAll", result);
                if (!success) {
                    callback.onPreComplete(result, cloudLiveTrackLinks);
                    return;
                }

                if (success) {
                    final int len = jsonArray.length();
                    for (int ii = 0; ii < len; ii++) {
                        // Errors are caught per element, so one bad entry is logged and skipped
                        // while the rest is still parsed. For example, of five entries with one
                        // lacking a url, four links are returned.
                        try {
                            final JSONObject json = jsonArray.getJSONObject(ii);
                            if (json == null) {
                                L.e("sendGetAll no json at", ii);
                                continue;
                            }

                            CloudLiveTrackLink cloudLiveTrackLink = create(cloudId, json);
                            if (cloudLiveTrackLink == null) {
                                L.e("onPreComplete create FAILED");
                                continue;
                            }

                            cloudLiveTrackLinks.add(cloudLiveTrackLink);
                        } catch (Exception e) {
                            L.e("sendGetAll Exception", e);
                            e.printStackTrace();
                        }
                    }
                }

                callback.onPreComplete(result, cloudLiveTrackLinks);
            }

        });
    }

    public static void sendCreate(@NonNull final CloudId cloudId,
                                  @Nullable TimeInstant expiresAtTimeInstant,
                                  @Nullable final CloudObjectCallback<CloudLiveTrackLink> callback) {
        String url = cloudId.getCloudServerType().getLiveTrackLinksUrl();

        CloudRequest post = new CloudRequest(url, NetRequestMethod.POST, cloudId.getAccessToken());

        // A null expiry is sent as an explicit JSON null rather than leaving the key out, so the
        // body always carries "expires_at". A given instant is sent as GMT text from getTimeStr.
        JSONObject json = new JSONObject();
        if (expiresAtTimeInstant != null) {
            JsonHelper.put(json, "expires_at", getTimeStr(expiresAtTimeInstant));
        } else {
            JsonHelper.put(json, "expires_at", JSONObject.NULL);
        }

        post.set(json);

        L.v(">> CloudRequest POST in sendCreate");
        post.async(new NetResult.NetResultCallback() {

            // Set only when onPreComplete succeeds and stays null otherwise; onComplete passes
            // whatever it holds.
            CloudLiveTrackLink cloudLiveTrackLink;

            @Override
            public void onComplete(@NonNull NetResult result) {
                L.ve(result.success(), "<< CloudRequest POST onComplete in sendCreate", result);
                if (callback != null) {
                    callback.onComplete(result, cloudLiveTrackLink);
                }
            }

            @Override
            public void onPreComplete(@NonNull NetResult result) {

                JSONObject json = result.getJSONObject();

                final boolean success = result.success() && json != null;

                L.ve(success, "<< CloudRequest POST onPreComplete in sendCreate", result);

                if (success) {
                    // create returns null for a response lacking token or url, so the caller can
                    // get a successful result with a null link.
                    cloudLiveTrackLink = create(cloudId, json);

                    if (callback != null) {
                        callback.onPreComplete(result, cloudLiveTrackLink);
                    }
                } else {
                    if (callback != null) {
                        callback.onPreComplete(result, null);
                    }
                }
            }

        });
    }

    @Nullable
    private static CloudLiveTrackLink create(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        String token = JsonHelper.optString(json, "token");
        if (token == null) {
            L.e("create no token");
            return null;
        }

        String url = JsonHelper.optString(json, "url");
        if (url == null) {
            L.e("create no url");
            return null;
        }

        return new CloudLiveTrackLink(cloudId, json, token, url);
    }

}
