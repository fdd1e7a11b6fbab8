/*
 * Shows a two-line please/wait message whose three footer slots are all NONE. Its lifetime is
 * Long.MAX_VALUE and onFooterAction returns false for every action, so no footer press closes it.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;

class BNotif_PleaseWait extends BNotif {

    final BNotifView_2Line       view;
    final BFooterView.FooterInfo footerInfo;

    BNotif_PleaseWait(@NonNull Context context) {
        view       = new BNotifView_2Line(context, R.string.ba_notif_please, R.string.ba_notif_wait);
        // Unlike the other footers here, this one passes a fourth argument, false; it is built
        // once and returned unchanged.
        footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, false);
    }

    @Override
    public BNotifView_2Line getView() {
        return view;
    }

    @Override
    BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        // Every action is reported as unhandled, whichever button is pressed.
        return false;
    }

    @Override
    public String toString() {
        return "BNotif_PleaseWait";
    }
}
