/*
 * Binds site type TWOPEAK to ShareSiteUnavailable, which supplies all of this site's behaviour.
 * Only the site type and the logger tag are set here.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Share site TWOPEAK. Its service interface is not known to this app (see ShareSiteUnavailable).
 */
public class TwoPeakClient extends ShareSiteUnavailable {

    @NonNull
    private static final Logger L = new Logger("TwoPeakClient");

    public TwoPeakClient(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.TWOPEAK;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
