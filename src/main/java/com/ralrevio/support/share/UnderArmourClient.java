/*
 * Binds site type MAPMYFITNESS2 to ShareSiteUnavailable, which supplies all of this site's
 * behaviour. Only the site type and the logger tag are set here.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Share site MAPMYFITNESS2. Its service interface is not known to this app (see ShareSiteUnavailable).
 */
public class UnderArmourClient extends ShareSiteUnavailable {

    @NonNull
    private static final Logger L = new Logger("UnderArmourClient");

    public UnderArmourClient(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.MAPMYFITNESS2;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
