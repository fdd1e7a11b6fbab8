/*
 * Reuses the parent client's authorization and upload flow unchanged, switching only the
 * share-site type and the host from which every authorize, token and upload URL is built.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;

public class TodaysPlanSkyClient extends TodaysPlanClient {
    public TodaysPlanSkyClient(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.TODAYSPLANSKY;
    }

    @NonNull
    @Override
    public String getHost() {
        return "https://teamsky.todaysplan.com.au";
    }
}
