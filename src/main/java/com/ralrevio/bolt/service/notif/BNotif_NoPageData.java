/*
 * Shows a persistent two-line message about missing screen configuration, with the PAGE action as
 * the only footer action, on the third slot.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;

/**
 * Extends BNotif rather than BNotif_Dismiss and overrides no footer handler here, so this class
 * adds no dismiss path of its own.
 */
class BNotif_NoPageData extends BNotif {

    private final View view;

    final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NONE, BFooterView.FooterAction.PAGE);

    BNotif_NoPageData(@NonNull Context context) {
        // The second line is multi-line so the longer configuration hint can wrap.
        this.view = new BNotifView_2Line(context, R.string.ba_notif_no_screen_cfg_1, R.string.ba_notif_no_screen_cfg_2)
                .setLine2_Multiline();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Override
    public String toString() {
        return "BNotif_NoPageData";
    }

    @Override
    long getLifeTimeMs() {
        // No finite lifetime is returned.
        return Long.MAX_VALUE;
    }

}
