/*
 * Shows a dismissable two-line banner naming a share site and the "authenticated" text, with a
 * fixed buzzer pattern and a ten-second lifetime.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.support.share.ShareSiteType;

class BNotif_NewShareSiteNotif extends BNotif_Dismiss {

    /**
     * Kept only so toString can name the site.
     */
    final ShareSiteType shareSiteType;

    final BNotifView_2Line view;

    BNotif_NewShareSiteNotif(@NonNull Context context, @NonNull ShareSiteType shareSiteType) {
        this.shareSiteType = shareSiteType;
        // The first line uses the site's display name and the second the authenticated string
        // resource.
        this.view = new BNotifView_2Line(context, shareSiteType.getName(context), context.getString(R.string.ba_notif_authenticated));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String toString() {
        return "BNotif_NewShareSiteNotif [" + shareSiteType + "]";
    }

    @Override
    String getBuzzerPattern() {
        return "B#1046 S#50 B#0 S#1 B#1318 S#50 B#0 S#1 B#1567 S#50 B#0 S#1 B#2093 S#80 B#0 S#1";
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }

}
