/*
 * Wraps NetRequestJson so that each request supplies the given access token, which may be null,
 * under the name WF-USER-TOKEN through getRequestProperties, returned as a name-then-value array.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.net.NetRequestJson;

public final class CloudRequest extends NetRequestJson {

    @Nullable
    private final String mAccessToken;

    public CloudRequest(@NonNull String url, int method, @Nullable String accessToken) {
        super(method, url);

        mAccessToken = accessToken;
    }

    @Override
    @NonNull
    protected String[] getRequestProperties() {
        return new String[] { "WF-USER-TOKEN", mAccessToken };
    }
}
