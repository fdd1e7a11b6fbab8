/*
 * Chooses between the production and staging back ends and builds the service URLs for the chosen
 * one. Most endpoint getters append a path to getBaseUrl through getUrl, while the live-track page
 * and the getPubSubUrl socket have their own hosts per constant. Each switch on this calls
 * Hockey.assert_ and falls back to the production address if no case matched, which only a
 * constant added without a case could reach. The integer code lets the choice be stored and
 * restored through fromCode.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.app.Hockey;

public enum CloudServerType {

    PRODUCTION(0),
    STAGING(1);

    @NonNull
    public static final CloudServerType[] VALUES = CloudServerType.values();

    private final int code;

    private CloudServerType(int code) {
        this.code = code;
    }

    @NonNull
    public String getAppsUrl() {
        return getUrl("/api/v1/apps/");
    }

    @NonNull
    public String getBaseUrl() {
        switch (this) {
        case PRODUCTION:
            return "https://www.cloud-service.example/";
        case STAGING:
            return "https://staging.cloud-service.example/";
        }
        Hockey.assert_(this);
        return "https://www.cloud-service.example/";
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getDevicesUrl(int appId) {
        return getUrl("/api/v1/apps/" + appId + "/devices "); /* note the trailing space */
    }

    @NonNull
    public String getFacebookLoginUrl() {
        return getUrl("/api/v1/sessions/facebook/");
    }

    @NonNull
    public String getHrZonesUrl(int userId) {
        return getUrl("/api/v1/users/" + userId + "/heart_rate_zones/");
    }

    @NonNull
    public String getLiveTrackBaseUrl() {
        switch (this) {
        case PRODUCTION:
            return "http://fitness-site.example/users/livetrack/";
        case STAGING:
            return "http://staging.cloud-service.example/users/livetrack/";
        }
        Hockey.assert_(this);
        return "http://fitness-site.example/users/livetrack/";
    }

    @NonNull
    public String getLiveTrackLinksUrl() {
        return getUrl("/api/v1/livetrack_links");
    }

    @NonNull
    public String getLiveTrackLinksUrl(int linkId) {
        // Appends the id after a slash; for example, id 42 gives the links URL followed by /42.
        return getLiveTrackLinksUrl() + "/" + linkId;
    }

    @NonNull
    public String getLiveTrackNearbyRidersUrl() {
        return getUrl("/api/v1/livetrack_searches");
    }

    @NonNull
    public String getLiveTrackSessionUrl() {
        return getUrl("/api/v1/livetrack");
    }

    @NonNull
    public String getLogUploadUrl(int tag, @NonNull CloudId cloudId) {
        // Tag 0 selects the crash-log path. Tags 1 and 2 select the application-log path, and so
        // does any other value, which is first passed to Logger.assert_.
        switch (tag) {
        case 0:
            return getUrl("api/v1/users/" + cloudId.getUserId() + "/crash_logs");
        case 1:
            return getUrl("api/v1/users/" + cloudId.getUserId() + "/application_logs");
        case 2:
            return getUrl("api/v1/users/" + cloudId.getUserId() + "/application_logs");
        }
        Logger.assert_(tag);
        return getUrl("api/v1/users/" + cloudId.getUserId() + "/application_logs");
    }

    @NonNull
    @SuppressWarnings("unused")
    public String getPubSubUrl() {
        switch (this) {
        case PRODUCTION:
            return "wss://mb.cloud-service.example/faye";
        case STAGING:
            return "wss://mb.staging.cloud-service.example/faye";
        }
        Hockey.assert_(this);
        return "wss://mb.cloud-service.example/faye";
    }

    @NonNull
    public String getPwrZonesUrl(int userId) {
        return getUrl("/api/v1/users/" + userId + "/power_zones/");
    }

    @NonNull
    public String getRecoverPasswordUrl() {
        return getUrl("/api/v1/password_resets/");
    }

    @NonNull
    public String getRoutesUrl() {
        return getUrl("/api/v1/routes/");
    }

    @NonNull
    public String getSessionUrl() {
        return getUrl("/api/v1/sessions/");
    }

    @NonNull
    public String getShareSettingsUrl(int userId) {
        return getUrl("/api/v1/users/" + userId + "/share_settings "); /* note the trailing space */
    }

    @NonNull
    public String getUserUrl(int userId) {
        return getUrl("/api/v1/users/" + userId);
    }

    @NonNull
    public String getUsersUrl() {
        return getUrl("/api/v1/users/");
    }

    public boolean isProduction() {
        return this == PRODUCTION;
    }

    /**
     * Joins by plain concatenation, adding or removing no slash, so the path follows the base
     * exactly as given.
     */
    @NonNull
    private String getUrl(@NonNull String path) {
        return getBaseUrl() + path;
    }

    /**
     * An unknown code, such as 2, yields the given default instead of null.
     */
    @NonNull
    public static CloudServerType fromCode(int code, @NonNull CloudServerType defaultCloudServerType) {
        CloudServerType serverType = fromCode(code);
        return serverType == null ? defaultCloudServerType : serverType;
    }

    @Nullable
    public static CloudServerType fromCode(int code) {
        for (CloudServerType aValue : VALUES) {
            if (aValue.code == code) {
                return aValue;
            }
        }
        return null;
    }

}
