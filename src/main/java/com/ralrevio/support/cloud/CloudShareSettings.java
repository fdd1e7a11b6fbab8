/*
 * Holds the user's sharing settings as a JSON object and maps four config types onto it. Values
 * are read and written through the inherited JSON getters and put methods, under keys that start
 * with livetrack_. The generic getCfgValue and setCfgValue switch on the config type and delegate
 * to the typed getters and setters. save posts the whole JSON to the user's share settings URL.
 * The static fetch sends a GET to the same URL and builds a new instance from the response inside
 * a two-stage callback.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetResult.NetResultCallback;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Provides {@link StdCfgType} values. This object can be persisted and fetched from the cloud.
 */
public class CloudShareSettings extends CloudObject implements CloudCfgProvider {

    /**
     * The config types this provider answers for; supportsCfgType checks membership here, so a
     * type added to a switch below must also be added to this list.
     */
    @NonNull
    public static final Collection<StdCfgType> CFG_ITEMS = Arrays.asList(
            StdCfgType.AUTO_POST_LT_URL_TO_EMAILS,
            StdCfgType.AUTO_POST_LT_URL_TO_FACEBOOK,
            StdCfgType.AUTO_POST_LT_URL_TO_TWITTER,
            StdCfgType.LIVE_TRACK_SHOW_ON_MAP);

    @NonNull
    private static final Logger L = new Logger("CloudShareSettings");

    private CloudShareSettings(@NonNull CloudId cloudId, @NonNull JSONObject data) {
        super(cloudId, data);
    }

    //****************************************************************************
    // Getters
    //****************************************************************************

    @NonNull
    public Set<String> getAutoPostLtLinkEmails() {
        // Stored as one comma-separated string. A missing key yields "", which splits into a
        // single empty element, so the result is an empty set. Example: " a , ,b" gives {a, b}.
        String[] raw = getString("livetrack_email", "").split(",");

        Set<String> emails = new HashSet<>();

        for (String email : raw) {
            email = email.trim();

            // Blank entries left by doubled or trailing commas are dropped, and the set removes
            // duplicates.
            if (!email.isEmpty()) {
                emails.add(email);
            }
        }

        return emails;
    }

    //****************************************************************************
    // CloudCfgProvider
    //****************************************************************************

    @Override
    @Nullable
    public Object getCfgValue(@NonNull StdCfgType cfgType) {
        // Each case returns the value from the matching typed getter, with booleans boxed.
        switch (cfgType) {
            case AUTO_POST_LT_URL_TO_EMAILS:
                return getAutoPostLtLinkEmails();

            case AUTO_POST_LT_URL_TO_FACEBOOK:
                return isAutoPostLtLinkToFacebook();

            case AUTO_POST_LT_URL_TO_TWITTER:
                return isAutoPostLtLinkToTwitter();

            case LIVE_TRACK_SHOW_ON_MAP:
                return isLiveTrackShowOnMap();
        }

        // Reached only for a type outside the four cases, which supportsCfgType also rejects; the
        // method then returns null.
        Logger.assert_(cfgType);

        return null;
    }

    public boolean isAutoPostLtLinkToFacebook() {
        return getBoolean("livetrack_facebook", false);
    }

    public boolean isAutoPostLtLinkToTwitter() {
        return getBoolean("livetrack_twitter", false);
    }

    public boolean isLiveTrackShowOnMap() {
        // The cloud stores the inverse flag. A missing key counts as not opted out, so by default
        // the value is shown on the map.
        boolean optOut = getBoolean("livetrack_opt_out", false);
        return !optOut;
    }

    //****************************************************************************
    // Persist
    //****************************************************************************

    @Override
    public void save(@NonNull NetResultCallback callback) {
        L.v("save");

        CloudId cloudId = getCloudId();

        // The URL is built from the user id and the request carries the access token; every field
        // of the JSON goes into the POST body.
        String shareSettingsUrl = getCloudServerType().getShareSettingsUrl(cloudId.getUserId());
        CloudRequest request = new CloudRequest(shareSettingsUrl, NetRequestMethod.POST, cloudId.getAccessToken());

        request.set(getJson());
        request.async(callback);
    }

    //****************************************************************************
    // Setters
    //****************************************************************************

    public boolean setAutoPostLtLinkEmails(@NonNull Set<String> email) {
        String cloudEmails = "";

        // Builds "a,b," and the regex below strips the single trailing comma. An empty set leaves
        // "", which clears the stored list; entry order follows the set's iteration order.
        for (String item : email)
            cloudEmails = cloudEmails + item + ",";

        cloudEmails = cloudEmails.replaceAll(",$", "");

        return put("livetrack_email", cloudEmails);
    }

    public boolean setAutoPostLtLinkToFacebook(boolean enable) {
        return put("livetrack_facebook", enable);
    }

    public boolean setAutoPostLtLinkToTwitter(boolean enable) {
        return put("livetrack_twitter", enable);
    }

    @Override
    public boolean setCfgValue(@NonNull StdCfgType cfgType, @NonNull Object value) {
        switch (cfgType) {
            case AUTO_POST_LT_URL_TO_EMAILS:
                // The value must match its case: a Set<String> for emails and a Boolean otherwise,
                // or a ClassCastException is thrown. The Set cast is unchecked, so wrong element
                // types only fail inside the loop in setAutoPostLtLinkEmails.
                return setAutoPostLtLinkEmails((Set<String>) value);

            case AUTO_POST_LT_URL_TO_FACEBOOK:
                return setAutoPostLtLinkToFacebook((Boolean) value);

            case AUTO_POST_LT_URL_TO_TWITTER:
                return setAutoPostLtLinkToTwitter((Boolean) value);

            case LIVE_TRACK_SHOW_ON_MAP:
                return setLiveTrackShowOnMap((Boolean) value);
        }

        Logger.assert_(cfgType);

        return false;
    }

    public boolean setLiveTrackShowOnMap(boolean onMap) {
        // Inverted before storing to match the opt-out key that isLiveTrackShowOnMap reads.
        boolean optOut = !onMap;
        return put("livetrack_opt_out", optOut);
    }

    @Override
    public boolean supportsCfgType(@NonNull StdCfgType cfgType) {
        return CFG_ITEMS.contains(cfgType);
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudShareSettings []";
    }

    //****************************************************************************
    // Create
    //****************************************************************************

    /**
     * Fetches an instance of {@link CloudShareSettings} from the cloud asynchronously.
     *
     * @param cloudId  specifies the cloud user
     * @param callback will execute on success or failure
     */
    public static void fetch(@NonNull CloudId cloudId, @NonNull final CloudObjectCallback<CloudShareSettings> callback) {
        String shareSettingsUrl = cloudId.getCloudServerType().getShareSettingsUrl(cloudId.getUserId());
        CloudRequest request = new CloudRequest(shareSettingsUrl, NetRequestMethod.GET, cloudId.getAccessToken());
        L.v(">> CloudRequest GET in fetch");

        // The anonymous callback keeps the instance it built in onPreComplete so onComplete can
        // pass the same object on. The field stays null if onPreComplete failed or did not run.
        request.async(new NetResultCallback() {
            CloudShareSettings cloudShareSettings;

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();

                // A successful result with no JSON body still counts as a failure, and the caller
                // gets null.
                boolean success = result.success() && (json != null);
                L.ve(success, "<< CloudRequest GET onPreComplete in fetch", result);

                if (success) {
                    cloudShareSettings = create(cloudId, json);
                    callback.onPreComplete(result, cloudShareSettings);
                } else {
                    callback.onPreComplete(result, null);
                }
            }

            @Override
            public void onComplete(@NonNull NetResult result) {
                // Computed only for the log line; the caller's onComplete runs either way.
                boolean success = result.success() && (result.getJSONObject() != null);
                L.ve(success, "<< CloudRequest GET onComplete in fetch", result);
                callback.onComplete(result, cloudShareSettings);
            }
        });
    }

    private static CloudShareSettings create(@NonNull CloudId cloudId, @NonNull JSONObject data) {
        return new CloudShareSettings(cloudId, data);
    }
}
