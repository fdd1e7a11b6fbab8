/*
 * Binds site type WEB4TRAINER to ShareSiteUnavailable, which supplies all of this site's
 * behaviour. Only the site type and the logger tag are set here.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Share site WEB4TRAINER. Its service interface is not known to this app (see ShareSiteUnavailable).
 */
public class Web4TrainerClient extends ShareSiteUnavailable {

    @NonNull
    private static final Logger L = new Logger("Web4TrainerClient");

    public Web4TrainerClient(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.WEB4TRAINER;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
