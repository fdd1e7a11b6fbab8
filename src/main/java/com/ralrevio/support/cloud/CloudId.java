/*
 * Identifies one signed-in cloud account by its user id, access token and server type. Requests
 * use these values to build URLs and authorize calls. Two instances are equal only when all three
 * fields match, and getCurrent loads the stored identity from ShareSiteDataStore.
 */
package com.ralrevio.support.cloud;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.share.ShareSiteDataStore;

public class CloudId {

    private final int userId;

    @NonNull
    private final String accessToken;

    @NonNull
    private final CloudServerType cloudServerType;

    public CloudId(int userId, @NonNull String accessToken, @NonNull CloudServerType st) {
        this.userId = userId;
        this.accessToken = accessToken;
        cloudServerType = st;
    }

    @NonNull
    public String getAccessToken() {
        return accessToken;
    }

    @NonNull
    public CloudServerType getCloudServerType() {
        return cloudServerType;
    }

    public int getUserId() {
        return userId;
    }
    
    @Override
    public String toString() {
        return "CloudId [" + userId + " " + cloudServerType + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudId cloudId = (CloudId) o;

        if (userId != cloudId.userId) return false;
        if (!accessToken.equals(cloudId.accessToken)) return false;
        // The server type is compared by reference.
        return cloudServerType == cloudId.cloudServerType;

    }

    @Override
    public int hashCode() {
        int result = userId;
        result = 31 * result + accessToken.hashCode();
        result = 31 * result + cloudServerType.hashCode();
        return result;
    }

    /**
     * @return the CloudId for the current user of the app, or null if there is no current user.
     */
    public static @Nullable CloudId getCurrent(@NonNull Context ctx) {
        // A new store is created on each call, so the result always reflects what is currently
        // saved.
        ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(ctx);
        return shareSiteDataStore.getCloudId();
    }
}
