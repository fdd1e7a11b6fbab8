/*
 * Binds the MAGELLANACTIVE site type to the unavailable-site behaviour. Sign-in always reports
 * failure, and FIT uploads fail with SITE_NOT_SUPPORT_UPLOADS.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Share site MAGELLANACTIVE. Its service interface is not known to this app (see ShareSiteUnavailable).
 */
public class MagellanActiveClient extends ShareSiteUnavailable {

    /**
     * One logger is shared by every instance, and L() hands it to the base class for its messages.
     */
    @NonNull
    private static final Logger L = new Logger("MagellanActiveClient");

    public MagellanActiveClient(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.MAGELLANACTIVE;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
